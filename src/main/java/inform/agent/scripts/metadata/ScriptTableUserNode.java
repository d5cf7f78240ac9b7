/*
 * A user taken from the users table, built from one row of SqlParameter values indexed by
 * UsersTable slot constants. It has no tree content, so init() sets nothing and role stays the
 * ordinary user role. isBlocked checks the deleted and blocked flags and the end date against the
 * current time. getGroups merges the role field with the roles-table entries on its first call and
 * caches the result.
 */
package inform.agent.scripts.metadata;

import inform.adt.DateTime;
import inform.adt.collections.DoubleSet;
import inform.agent.db.utils.SqlParameter;
import inform.agent.mtd.RolesTable;
import inform.agent.mtd.UsersTable;

import java.sql.SQLException;

/**
 * Пользователь из таблицы пользователей (значения полей по слотам UsersTable). Роль обычного пользователя;
 * группы - роль из поля роли и роли пользователя из таблицы ролей; заблокирован, если удалён,
 * заблокирован или истёк срок действия.
 */
public class ScriptTableUserNode extends ScriptUserNode {
    private final SqlParameter[] fields;
    private final RolesTable rolesTable;
    private double[] groups;

    ScriptTableUserNode(MetadataLibrary lib, SqlParameter[] fields, UsersTable usersTable, RolesTable rolesTable) {
        super(lib, fields[UsersTable.utfUserId].getDouble(), fields[UsersTable.utfLogin].getString());
        this.fields = fields;
        this.rolesTable = rolesTable;
    }

    @Override
    public boolean isBlocked() {
        if (flag(UsersTable.utfDeleted) || flag(UsersTable.utfBlocked))
            return true;
        SqlParameter end = fields[UsersTable.utfEndDate];
        // A missing or NULL end date means no expiry; otherwise the user is blocked once the end
        // date is below the current DateTime.
        return end != null && !end.isNull() && end.getDouble() < DateTime.currentDateTime();
    }

    @Override
    public double[] getGroups() throws SQLException {
        // Cached after the first call, so later changes to the roles table are not seen through
        // this object.
        if (groups == null) {
            DoubleSet result = new DoubleSet();
            SqlParameter role = fields[UsersTable.utfRoleId];
            // A role field of 0 means no role and is left out.
            if (role != null && !role.isNull() && role.getDouble() != 0.0)
                result.add(role.getDouble());
            double[] roles = rolesTable == null ? null : rolesTable.select(lib.getSsContext(), getId());
            if (roles != null)
                for (double r : roles)
                    result.add(r);
            groups = result.toArray();
        }
        return groups;
    }

    private boolean flag(int slot) {
        SqlParameter p = fields[slot];
        // A missing slot or an SQL NULL counts as false.
        return p != null && !p.isNull() && p.getBoolean();
    }
}
