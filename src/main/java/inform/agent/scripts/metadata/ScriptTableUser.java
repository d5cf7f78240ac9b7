/*
 * A new users-table user built by a script: the script sets login, roleId and roles, then calls
 * save(). save inserts the users-table row first. Only when roles are given and a roles table is
 * enabled does it then write one roles-table record per role, over its own connection, and commit.
 * The id is fixed at construction, so each object stands for one user.
 */
package inform.agent.scripts.metadata;

import inform.adt.InformException;
import inform.adt.Strings;
import inform.agent.Core;
import inform.agent.ServerSideHost;
import inform.agent.db.connect.DatabaseConnection;
import inform.agent.mtd.RolesTable;
import inform.agent.mtd.UsersTable;
import inform.common.Empty;
import inform.common.SmartScriptableObject;

import java.sql.SQLException;

import org.mozilla.javascript.Context;
import org.mozilla.javascript.Undefined;

/**
 * Новый пользователь таблицы пользователей (Metadata.createTableUser([userId])): id (заданный или новый),
 * login, roleId (поле роли), roles (роли для таблицы ролей); save() добавляет запись в таблицу пользователей
 * и записи ролей в таблицу ролей.
 */
public class ScriptTableUser extends SmartScriptableObject {
    private final MetadataLibrary lib;
    private final ServerSideHost ssHost;
    private final UsersTable usersTable;
    private final RolesTable rolesTable;
    private final double id;
    private String login = "";
    private double roleId;
    private double[] roles = Empty.doubleArray;

    ScriptTableUser(MetadataLibrary lib, ServerSideHost ssHost, UsersTable usersTable, RolesTable rolesTable, double userId) {
        setParentScope(lib.getParentScope());
        this.lib = lib;
        this.ssHost = ssHost;
        this.usersTable = usersTable;
        this.rolesTable = rolesTable;
        // 0 means no id was given, so a new one is generated.
        this.id = userId != 0.0 ? userId : Core.generateId();
    }

    @PropertyTag
    public double getId() {
        return id;
    }

    @PropertyTag
    public String getLogin() {
        return login;
    }

    public void setLogin(String login) {
        // Null is stored as an empty string, so getLogin never returns null and save() rejects the
        // user as having no login.
        this.login = login == null ? "" : login;
    }

    @PropertyTag
    public double getRoleId() {
        return roleId;
    }

    public void setRoleId(double roleId) {
        this.roleId = roleId;
    }

    @PropertyTag
    public double[] getRoles() {
        return roles;
    }

    public void setRoles(Object value) {
        // Null and undefined clear the roles. Any other value is converted by Rhino, so a JS array
        // [5, 7] gives {5.0, 7.0}, and a value Rhino cannot convert throws.
        roles = value == null || Undefined.isUndefined(value) ? Empty.doubleArray : (double[]) Context.jsToJava(value, double[].class);
    }

    //Добавить пользователя в таблицу пользователей, его роли - в таблицу ролей (если она используется)
    @FunctionTag
    public void save() throws SQLException {
        // Both checks run before any database write, so a rejected save writes nothing.
        if (usersTable == null || !usersTable.enabled())
            throw new InformException("Таблица пользователей не используется");
        if (Strings.isVoid(login))
            throw new InformException("Не задан логин пользователя таблицы пользователей");
        usersTable.insertUserEx(lib.getSsContext(), ssHost, id, login, roleId, null);
        // An absent or disabled roles table makes save skip the roles without an error, whereas an
        // unusable users table throws.
        if (roles.length == 0 || rolesTable == null || !rolesTable.enabled())
            return;
        // One new record id per role, in the same order as roles, passed together with them.
        double[] recordIds = new double[roles.length];
        for (int i = 0; i < roles.length; i++)
            recordIds[i] = Core.generateId();
        // The connection comes from the roles table's own database descriptor and is tagged
        // "js:TableUser.save".
        DatabaseConnection connection = rolesTable.table().getDatabaseDescriptor().connect(ssHost, "js:TableUser.save");
        try {
            rolesTable.update(lib.getSsContext(), ssHost, connection, id, roles, recordIds);
            // Commit runs only when update succeeds; on an exception the finally block closes the
            // connection without committing.
            connection.commit();
        } finally {
            connection.close();
        }
    }
}
