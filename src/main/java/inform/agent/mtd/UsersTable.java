/*
 * Reads the users-table settings from a server node descriptor's tagged bytes into a table
 * reference and an array of field descriptors indexed by user slot, then builds and runs SQL
 * against that table through SqlCommand. The constructor must run first: table stays null when
 * settings are absent or invalid, and select, selectByRecordId and selectWhere return null while
 * enabled() is false. Values travel as SqlParameter arrays indexed by slot, and getValues reads
 * result columns in the same slot order that selectCommand lists them. Writes go through execute,
 * which opens a connection, commits and closes it.
 */
package inform.agent.mtd;

import inform.adt.InformException;
import inform.adt.collections.DoubleSet;
import inform.adt.collections.IntHashMap;
import inform.adt.taggedio.TaggedReader;
import inform.agent.Core;
import inform.agent.ServerSideHost;
import inform.agent.db.ClosableResult;
import inform.agent.db.FieldDescriptor;
import inform.agent.db.Row;
import inform.agent.db.RowsetAccessor;
import inform.agent.db.TableDescriptor;
import inform.agent.db.connect.DatabaseConnection;
import inform.agent.db.connect.ResultSet;
import inform.agent.db.types.DataType;
import inform.agent.db.utils.SqlCommand;
import inform.agent.db.utils.SqlParameter;
import inform.agent.mtd.nodes.ServerNode;
import inform.agent.scripts.SSContext;

import java.io.IOException;
import java.sql.SQLException;

/**
 * Таблица пользователей (учётные записи вне дерева метаданных). Настраивается в узле "Сервер" (тэг 12):
 * 1 - id узла таблицы, 2 - номер поля пользователя (слот) и 3 - id поля таблицы, 4 - признак использования.
 * Значения пользователя - массив SqlParameter по слотам (id параметра = номер слота, null - поле не настроено).
 */
public class UsersTable extends SystemTable {

    // слоты полей пользователя
    public static final int utfUserId = 0;
    public static final int utfLogin = 1;
    public static final int utfRoleId = 2;
    public static final int utfDeleted = 3;
    public static final int utfBlocked = 4;
    public static final int utfActiveDirectory = 5;
    /**
     * Slots 6 to 19 have no named constant here but still exist, because fields and every value
     * array are sized utfCount.
     */
    public static final int utfServerManaged = 20;
    public static final int utfEndDate = 21;
    /**
     * A slot number read from the settings outside 0..utfCount-1 is ignored by the constructor.
     */
    public static final int utfCount = 22;

    /**
     * Uses the descriptor of the node returned by MtdEngine.getValidNode(2.0), which must be a
     * ServerNode for the cast to succeed, and validates it.
     */
    public UsersTable() throws IOException {
        this(((ServerNode) MtdEngine.getValidNode(2.0)).descriptor(), true);
    }

    public UsersTable(ServerNode.Descriptor dsc) throws IOException {
        this(dsc, true);
    }

    /**
     * With validate true, a missing table, a missing required field or a wrong field type throws
     * InformException; with false the same cases leave table null, so enabled() reports false.
     */
    public UsersTable(ServerNode.Descriptor dsc, boolean validate) throws IOException {
        byte[] bin = dsc.usersTable;
        // Absent or empty settings leave table null without an error, even when validating.
        if (bin == null || bin.length == 0)
            return;
        TaggedReader reader = new TaggedReader(bin);
        // Tags are handled in stream order, so the table id tag must come before field tags: a
        // field tag seen while table is still null ends parsing. Tags not matched by the switch
        // are skipped.
        while (reader.next())
            switch (reader.getCurrentTag()) {
                case ServerNode.Descriptor.TAG_SYSTEM_TABLE_ID: {
                    double id = reader.getNodeID();
                    // A zero id means no table is assigned; parsing stops here, so later tags,
                    // including the use flag, are not read.
                    if (id == 0.0)
                        return;
                    table = TableDescriptor.getIfExists(id);
                    if (table == null) {
                        if (validate)
                            throw new InformException("Таблица пользователей не найдена [" + (long) id + "]");
                        return;
                    }
                    continue;
                }
                case ServerNode.Descriptor.TAG_SYSTEM_TABLE_FIELD:
                    if (table == null)
                        return;
                    int index = reader.getInt();
                    // Out-of-range slots, for example 25 with utfCount 22, are skipped without
                    // reading the field id; a repeated slot overwrites the earlier field.
                    if (index >= 0 && index < fields.length)
                        fields[index] = table.getFieldDescriptor(reader.getInt(ServerNode.Descriptor.TAG_SYSTEM_TABLE_FIELD_ID));
                    continue;
                case ServerNode.Descriptor.TAG_SYSTEM_TABLE_USE:
                    enabled = reader.getBoolean();
                    continue;
            }
        // Without a table the required-field and type checks are not needed.
        if (table == null)
            return;
        // поля пользователя, логина и роли обязательны
        for (int slot : new int[]{utfUserId, utfLogin, utfRoleId}) {
            if (fields[slot] == null) {
                // Table is cleared before throwing so the object is left disabled; t keeps the
                // reference only for the message.
                TableDescriptor t = table;
                table = null;
                if (validate)
                    throw new InformException("В таблице пользователей не настроено обязательное поле " + slot + " (таблица " + t + ")");
                return;
            }
        }
        // The user id field must have one of the keyTypes types and the role field one of the
        // metaTypes types; a STRING user id field, for example, fails. Without validation the
        // table is still cleared.
        if (!USER_ID_DESC.isValid(fields[utfUserId].getType().toInt()) || !ROLE_DESC.isValid(fields[utfRoleId].getType().toInt())) {
            TableDescriptor t = table;
            table = null;
            if (validate)
                throw new InformException("Поля пользователя или роли таблицы пользователей имеют неверный тип (таблица " + t + ")");
        }
    }

    public TableDescriptor table() {
        return table;
    }

    public double getTableID() {
        // Returns 0 when no table is set.
        return table == null ? 0 : table.getNodeId();
    }

    //Значения пользователя userId или null
    public SqlParameter[] select(SSContext ssc, double userId) throws SQLException {
        // A user id of 0.0 is treated as no user and yields null without a query.
        if (!enabled() || userId == 0.0)
            return null;
        return selectOne(ssc, fields[utfUserId], userId);
    }

    //Значения записи таблицы с id записи recordId или null
    public SqlParameter[] selectByRecordId(SSContext ssc, double recordId) throws SQLException {
        // Looks up by the table's record id field, which can differ from the user id slot; returns
        // null when the table has none.
        if (!enabled() || table.getRecordIdField() == null)
            return null;
        return selectOne(ssc, table.getRecordIdField(), recordId);
    }

    //Значения пользователя из текущей строки набора данных таблицы пользователей
    public SqlParameter[] selectFromDatasource(RowsetAccessor ra) {
        // Reads each configured field from the row by the field's own index, not by select order,
        // so it works with any row layout of the table. A set null flag takes precedence over the
        // typed value, and a nonzero numeric becomes true for BOOLEAN fields.
        if (!ra.isCurrentRowAvailable())
            return null;
        Row row = ra.getCurrentRow();
        // Slots without a configured field stay null in the result, so callers must check each
        // slot.
        SqlParameter[] result = new SqlParameter[utfCount];
        for (int slot = 0; slot < utfCount; slot++) {
            FieldDescriptor f = fields[slot];
            if (f == null)
                continue;
            SqlParameter p = new SqlParameter(f.getType().toSqlDataType());
            p.setId(slot);
            int i = f.getIndex();
            if (row.getNullFlag(i))
                p.setNull();
            else if (isString(f))
                p.setString((String) row.getComplex(i));
            else if (f.getType() == DataType.BOOLEAN)
                p.setBoolean(row.getNumeric(i) != 0);
            else if (isDate(f))
                p.setDateTime(row.getNumeric(i));
            else
                p.setDouble(row.getNumeric(i));
            result[slot] = p;
        }
        return result;
    }

    //Значения пользователя из строки выборки selectAll/selectByGroup
    public SqlParameter[] getValues(ResultSet rs) throws SQLException {
        SqlParameter[] result = new SqlParameter[utfCount];
        // The column counter advances only for configured slots, mirroring selectCommand, which
        // skips null fields in the same order; fields in slots 0, 1, 2 and 21 map to columns 1, 2,
        // 3 and 4. Changing either loop's order shifts the values.
        int column = 1;
        for (int slot = 0; slot < utfCount; slot++) {
            FieldDescriptor f = fields[slot];
            if (f == null)
                continue;
            SqlParameter p = new SqlParameter(f.getType().toSqlDataType());
            p.setId(slot);
            if (isString(f))
                p.setString(rs.getString(column));
            else if (f.getType() == DataType.BOOLEAN)
                p.setBoolean(rs.getBoolean(column));
            else if (isDate(f))
                p.setDateTime(rs.getDateTime(column));
            else
                p.setDouble(rs.getAsDouble(column));
            // wasNull is checked after the typed read, so a null column first gets a typed value
            // and is then replaced by null.
            if (rs.wasNull())
                p.setNull();
            column++;
            result[slot] = p;
        }
        return result;
    }

    //Все действующие (не удалённые) пользователи
    public ClosableResult selectAll(SSContext ssc) throws SQLException {
        // The caller must close the returned result, which also closes its connection; the result
        // is null when the table is disabled.
        return selectWhere(ssc, null, null);
    }

    public ClosableResult selectAll(SSContext ssc, String login) throws SQLException {
        SqlParameter p = new SqlParameter();
        p.setString(login);
        // Equality on the login slot; the login field is required, so it is present whenever the
        // table passed the constructor.
        return selectWhere(ssc, fields[utfLogin], p);
    }

    public ClosableResult selectByGroup(SSContext ssc, double roleId) throws SQLException {
        SqlParameter p = new SqlParameter();
        p.setDouble(roleId);
        return selectWhere(ssc, fields[utfRoleId], p);
    }

    //Id пользователей, значения полей которых (id поля таблицы -> значение) совпадают с filter
    public void selectFiltered(SSContext ssc, DoubleSet users, boolean withDeleted, IntHashMap<SqlParameter> filter) throws SQLException {
        // Does not check enabled(), so table must be non-null. Filter keys are table field ids,
        // not user slots; only ids of fields in table.getFields() are used, and other keys are
        // ignored.
        SqlCommand cmd = new SqlCommand();
        cmd.setTableDescriptor(table);
        // The "1=1" condition lets every later condition be appended with " and ".
        cmd.sqlText.append("select ").append(fields[utfUserId]).append(" from ").appendFull(table).append(" where 1=1");
        if (!withDeleted)
            appendNotDeleted(cmd);
        if (filter != null) {
            for (FieldDescriptor f : table.getFields()) {
                if (!filter.contains(f.getId()))
                    continue;
                SqlParameter p = filter.get(f.getId());
                // A null filter value becomes an "is null" condition instead of a bound parameter,
                // since "=?" with null would match no rows.
                if (p.isNull())
                    cmd.sqlText.append(" and ").append(f).append(" is null");
                else {
                    cmd.sqlText.append(" and ").append(f).append("=?");
                    cmd.params.add(p);
                }
            }
        }
        // Connection is opened without a host; it is committed after reading and closed in finally
        // even on failure. Ids go into the caller's set rather than being returned.
        DatabaseConnection c = table.getDatabaseDescriptor().connect(null, "UsersTable.selectFiltered");
        try {
            try (ClosableResult r = cmd.executeQuery(ssc, c)) {
                ResultSet rs = r.getResultSet();
                while (rs.next())
                    users.add(rs.getAsDouble(1));
            }
            c.commit();
        } finally {
            c.close();
        }
    }

    //Отметить пользователя удалённым или снять отметку
    public void markDelete(SSContext ssc, ServerSideHost host, double userId, boolean deleted) throws SQLException {
        setFlag(ssc, host, utfDeleted, "признака удаления", userId, deleted);
    }

    //Записать признак пользователя (слот slot), поле которого настроено
    private void setFlag(SSContext ssc, ServerSideHost host, int slot, String name, double userId, boolean value) throws SQLException {
        // Throws when the slot has no configured field. Parameters are added in placeholder order:
        // the flag value, then the user id.
        if (fields[slot] == null)
            throw new InformException("В таблице пользователей не настроено поле " + name);
        SqlCommand cmd = new SqlCommand();
        cmd.setTableDescriptor(table);
        cmd.sqlText.append("update ").appendFull(table).append(" set ").append(fields[slot]).append("=? where ")
            .append(fields[utfUserId]).append("=?");
        SqlParameter flag = new SqlParameter();
        flag.setBoolean(value);
        cmd.params.add(flag);
        addDouble(cmd, userId);
        execute(ssc, host, cmd);
    }

    //Добавить пользователя: id, логин, роль и прочие настроенные поля из props (по слотам)
    public void insertUserEx(SSContext ssc, ServerSideHost host, double userId, String name, double roleId, SqlParameter[] props) throws SQLException {
        SqlCommand cmd = new SqlCommand();
        cmd.setTableDescriptor(table);
        cmd.sqlText.append("insert into ").appendFull(table).append(" (");
        int count = 0;
        FieldDescriptor recordId = table.getRecordIdField();
        // When the table has a record id field separate from the user id field, it gets a fresh
        // Core.generateId() value as the first column.
        if (recordId != null && recordId != fields[utfUserId]) {
            cmd.sqlText.append(recordId);
            addDouble(cmd, Core.generateId());
            count++;
        }
        for (int slot = 0; slot < utfCount; slot++) {
            FieldDescriptor f = fields[slot];
            // Since && binds tighter than ||, a slot whose field is the record id field is skipped
            // unless it is the user id slot, so that column is not written twice.
            if (f == null || f == recordId && slot != utfUserId)
                continue;
            SqlParameter p;
            // User id, login and role always come from the arguments and override props for those
            // slots; other slots are written only when props has a non-null entry. With only
            // props[4] set, the columns are the record id (if separate), user id, login, role and
            // blocked.
            if (slot == utfUserId || slot == utfRoleId || slot == utfLogin) {
                p = new SqlParameter();
                if (slot == utfLogin)
                    p.setString(name);
                else
                    p.setDouble(slot == utfUserId ? userId : roleId);
            } else if (props != null && props[slot] != null)
                p = props[slot];
            else
                continue;
            // count also includes the record id column, so the separator is added whenever an
            // earlier column exists and the values list gets one placeholder per parameter: a
            // count of 4 gives "?,?,?,?".
            if (count++ != 0)
                cmd.sqlText.append(", ");
            cmd.sqlText.append(f);
            cmd.params.add(p);
        }
        cmd.sqlText.append(") values (");
        for (int i = 0; i < count; i++)
            cmd.sqlText.append(i == 0 ? "?" : ",?");
        cmd.sqlText.append(")");
        execute(ssc, host, cmd);
    }

    //Продлить срок действия пользователя, управляемого сервером (LDAP)
    public void updateServerManagedEndDate(SSContext ssc, ServerSideHost host, double userId, double endDateTime) throws SQLException {
        // Does nothing when no end-date field is configured.
        if (fields[utfEndDate] == null)
            return;
        SqlCommand cmd = new SqlCommand();
        cmd.setTableDescriptor(table);
        cmd.sqlText.append("update ").appendFull(table).append(" set ").append(fields[utfEndDate]).append("=? where ")
            .append(fields[utfUserId]).append("=?");
        SqlParameter date = new SqlParameter();
        date.setDateTime(endDateTime);
        cmd.params.add(date);
        addDouble(cmd, userId);
        // When a server-managed field exists, only rows with that flag true are updated, so end
        // dates of other users stay unchanged; its parameter is added after the user id to match
        // placeholder order.
        if (fields[utfServerManaged] != null)
            cmd.sqlText.append(" and ").append(fields[utfServerManaged]).append("=?");
        if (fields[utfServerManaged] != null) {
            SqlParameter managed = new SqlParameter();
            managed.setBoolean(true);
            cmd.params.add(managed);
        }
        execute(ssc, host, cmd);
    }

    //Установить признак блокировки пользователя
    public void setBlocked(SSContext ssc, double userId, boolean blocked) throws SQLException {
        // A null host is passed through to the connection.
        setFlag(ssc, null, utfBlocked, "блокировки", userId, blocked);
    }

    /**
     * Only the first matching row is used, and deleted rows are not filtered out, so deleted users
     * are still returned.
     */
    private SqlParameter[] selectOne(SSContext ssc, FieldDescriptor keyField, double key) throws SQLException {
        SqlParameter p = new SqlParameter();
        p.setDouble(key);
        SqlCommand cmd = selectCommand(keyField, p);
        DatabaseConnection c = table.getDatabaseDescriptor().connect(null, "UsersTable.select");
        try {
            SqlParameter[] result = null;
            try (ClosableResult r = cmd.executeQuery(ssc, c)) {
                ResultSet rs = r.getResultSet();
                if (rs.next())
                    result = getValues(rs);
            }
            c.commit();
            return result;
        } finally {
            c.close();
        }
    }

    //Выборка остаётся открытой до закрытия результата
    private ClosableResult selectWhere(SSContext ssc, FieldDescriptor keyField, SqlParameter key) throws SQLException {
        if (!enabled())
            return null;
        SqlCommand cmd = selectCommand(keyField, key);
        appendNotDeleted(cmd);
        DatabaseConnection c = table.getDatabaseDescriptor().connect(null, "UsersTable.selectAll");
        try {
            // On success closingConnection hands the connection to the result, which closes it
            // when the result is closed; on failure it is closed here and the exception rethrown.
            return cmd.executeQuery(ssc, c).closingConnection(c);
        } catch (SQLException | RuntimeException e) {
            c.close();
            throw e;
        }
    }

    /**
     * Lists every configured field in slot order. With a null keyField there is no key condition
     * and key is not bound.
     */
    private SqlCommand selectCommand(FieldDescriptor keyField, SqlParameter key) {
        SqlCommand cmd = new SqlCommand();
        cmd.setTableDescriptor(table);
        cmd.sqlText.append("select ");
        int count = 0;
        for (FieldDescriptor f : fields) {
            if (f == null)
                continue;
            if (count++ != 0)
                cmd.sqlText.append(", ");
            cmd.sqlText.append(f);
        }
        cmd.sqlText.append(" from ").appendFull(table).append(" where 1=1");
        if (keyField != null) {
            cmd.sqlText.append(" and ").append(keyField).append("=?");
            cmd.params.add(key);
        }
        return cmd;
    }

    private void appendNotDeleted(SqlCommand cmd) {
        FieldDescriptor deleted = fields[utfDeleted];
        if (deleted != null) {
            // Rows whose deleted flag is null count as not deleted, alongside those bound to
            // false.
            cmd.sqlText.append(" and (").append(deleted).append(" is null or ").append(deleted).append("=?)");
            SqlParameter p = new SqlParameter();
            p.setBoolean(false);
            cmd.params.add(p);
        }
    }

    private void execute(SSContext ssc, ServerSideHost host, SqlCommand cmd) throws SQLException {
        // Write paths pass the caller's host to connect, while the read paths pass null.
        DatabaseConnection c = table.getDatabaseDescriptor().connect(host, "UsersTable.update");
        try {
            cmd.executeUpdate(ssc, c);
            c.commit();
        } finally {
            c.close();
        }
    }

    private static void addDouble(SqlCommand cmd, double value) {
        SqlParameter p = new SqlParameter();
        p.setDouble(value);
        cmd.params.add(p);
    }

    private static boolean isString(FieldDescriptor f) {
        DataType t = f.getType();
        // FILE fields are read and written as strings.
        return t == DataType.STRING || t == DataType.UNICODE || t == DataType.FILE;
    }

    private static boolean isDate(FieldDescriptor f) {
        return f.getType() == DataType.DATE_TIME;
    }

    /**
     * Slot to table field; null means the slot is not configured.
     */
    private final FieldDescriptor[] fields = new FieldDescriptor[utfCount];

    private static final SystemFieldDesc USER_ID_DESC = new SystemFieldDesc("Пользователь", keyTypes);
    private static final SystemFieldDesc ROLE_DESC = new SystemFieldDesc("Роль", metaTypes);
}
