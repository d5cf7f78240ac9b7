/*
 * Presents a row of the users table as a user that exists only in memory. The row's values are
 * kept as SqlParameter slots indexed by UsersTable constants, and the role, Active Directory flag,
 * groups and block checks read those slots instead of node content. Lookups by id go through a
 * static map whose entries are reused for up to a minute. Lookups by login always query the table
 * and refresh the map. trySetLock writes the block flag to the table and evicts the map entry.
 */
package inform.agent.mtd.nodes;

import inform.adt.InformException;
import inform.adt.taggedio.ByteArrayOutputStream;
import inform.adt.taggedio.TaggedWriter;
import inform.agent.LogContext;
import inform.agent.db.ClosableResult;
import inform.agent.db.connect.ResultSet;
import inform.agent.db.types.SqlDataType;
import inform.agent.db.utils.SqlParameter;
import inform.agent.mtd.MtdCache;
import inform.agent.mtd.NodeRecord;
import inform.agent.mtd.UsersTable;

import java.io.IOException;
import java.sql.SQLException;
import java.util.concurrent.ConcurrentHashMap;

/**
 * Пользователь из таблицы пользователей (не хранится в дереве метаданных). Свойства берутся из строки таблицы;
 * прочитанные пользователи кэшируются на CACHE_TIME_MSEC.
 */
public class VirtualUser extends UserNode {
    /**
     * One minute, in milliseconds.
     */
    private static final long CACHE_TIME_MSEC = 60000;

    private VirtualUser(NodeRecord record, SqlParameter[] values) {
        super(record);
        this.values = values;
        // The row is already at hand, so the content counts as loaded.
        loaded = true;
    }

    //Пользователь по id или null
    public static VirtualUser getUser(double id) throws IOException, SQLException {
        VirtualUser user = cache.get(id);
        // An entry is reused while it is younger than the limit; e.g. one loaded at t is reused at
        // t+59999 and re-read at t+60000.
        if (user != null && System.currentTimeMillis() - user.loadTime < CACHE_TIME_MSEC)
            return user;
        UsersTable table = new UsersTable();
        // A disabled table is treated like a missing row: the stale entry is evicted and null
        // returned.
        SqlParameter[] values = table.enabled() ? table.select(null, id) : null;
        if (values == null) {
            cache.remove(id);
            return null;
        }
        user = loadTempUser(values);
        cache.put(id, user);
        return user;
    }

    //Действующий пользователь с логином name или null
    public static VirtualUser getUser(String name) throws IOException, SQLException {
        UsersTable table = new UsersTable();
        // No cache lookup by login; the table is always queried.
        if (!table.enabled())
            return null;
        ClosableResult r = table.selectAll(null, name);
        try {
            ResultSet rs = r.getResultSet();
            // Only the first matching row is used.
            if (!rs.next())
                return null;
            VirtualUser user = loadTempUser(table.getValues(rs));
            // The map is keyed by id, so a later getUser(id) can reuse this row.
            cache.put(user.getId(), user);
            return user;
        } finally {
            // The result is closed on every path, including the early null return.
            r.close();
        }
    }

    //Пользователь по значениям строки таблицы (без помещения в кэш)
    public static VirtualUser loadTempUser(SqlParameter[] values) {
        NodeRecord record = new NodeRecord();
        record.setId(values[UsersTable.utfUserId].getDouble());
        record.setType(3);
        record.setParentId(0.0);
        record.setName(values[UsersTable.utfLogin].getString());
        VirtualUser user = new VirtualUser(record, values);
        // The block flag is read once here and changed afterwards only by trySetLock.
        user.blocked = flag(values, UsersTable.utfBlocked);
        user.loadTime = System.currentTimeMillis();
        return user;
    }

    private static boolean flag(SqlParameter[] values, int slot) {
        SqlParameter p = values[slot];
        // A missing slot and an SQL NULL both count as false.
        return p != null && !p.isNull() && p.getBoolean();
    }

    //Свойства пользователя из таблицы
    public Props props() {
        return new Props();
    }

    public class Props {
        //Значения полей потоком тэгов: тэг - номер слота, значение по типу параметра
        public byte[] getVirtualUserProps() throws IOException {
            ByteArrayOutputStream buffer = new ByteArrayOutputStream();
            TaggedWriter out = new TaggedWriter(buffer);
            // The slot index serves as the tag; missing slots are skipped, SQL NULL becomes an
            // empty tag, and other values are written as string, boolean or double by the
            // parameter's type.
            for (int slot = 0; slot < values.length; slot++) {
                SqlParameter p = values[slot];
                if (p == null)
                    continue;
                if (p.isNull())
                    out.putEmpty(slot);
                else if (p.getType() == SqlDataType.STRING || p.getType() == SqlDataType.NSTRING)
                    out.putString(slot, p.getString());
                else if (p.getType() == SqlDataType.BOOLEAN)
                    out.putBool(slot, p.getBoolean());
                else
                    out.putDouble(slot, p.getDouble());
            }
            // The writer is flushed so the buffer holds every tag before it is copied out.
            out.flush();
            return buffer.toByteArray();
        }
    }

    //Учётная запись, управляемая сервером (LDAP)
    public boolean isServerManaged() {
        return flag(values, UsersTable.utfServerManaged);
    }

    @Override
    public UserRole getRole() {
        // Table users are always plain users, whatever the row holds.
        return UserRole.USER;
    }

    @Override
    public boolean isActiveDirectoryAuthorization() {
        return flag(values, UsersTable.utfActiveDirectory);
    }

    //Роль пользователя таблицы - группа (узел роли) в слоте роли
    @Override
    public double[] explicitGroups() {
        SqlParameter role = values[UsersTable.utfRoleId];
        // A missing, NULL or zero role id yields no groups.
        if (role == null || role.isNull() || role.getDouble() == 0)
            return inform.common.Empty.doubleArray;
        return new double[]{role.getDouble()};
    }

    @Override
    protected boolean isBlockedImpl(LogContext.Builder cause) {
        // Checks run in a fixed order (deleted, expired, then the block flag), and only the first
        // reason that applies is appended.
        if (flag(values, UsersTable.utfDeleted)) {
            if (cause != null)
                cause.append("deleted", getId());
            return true;
        }
        SqlParameter end = values[UsersTable.utfEndDate];
        // The end date is compared as a double against the current date-time; a missing or NULL
        // end date never expires.
        if (end != null && !end.isNull() && end.getDouble() < inform.adt.DateTime.currentDateTime()) {
            if (cause != null)
                cause.append("expired", getId());
            return true;
        }
        if (blocked && cause != null)
            cause.append("blocked", getId());
        return blocked;
    }

    @Override
    public boolean isInTrashRecursive() {
        // Table users never sit in the trash, so isAccountBlocked depends on isBlockedImpl and the
        // failed-login count.
        return false;
    }

    //Блокировка хранится в таблице пользователей
    @Override
    public void trySetLock(MtdCache mtdCache, boolean lock) throws InformException, SQLException {
        // Setting the state it already has does nothing and touches no table.
        if (blocked == lock)
            return;
        try {
            new UsersTable().setBlocked(null, getId(), lock);
        } catch (IOException e) {
            throw InformException.wrap(e);
        }
        // The table is updated before the in-memory flag, so a failed update leaves both
        // unchanged; eviction makes the next getUser(id) read the new row.
        cache.remove(getId());
        blocked = lock;
    }

    private static final ConcurrentHashMap<Double, VirtualUser> cache = new ConcurrentHashMap<>();

    private final SqlParameter[] values;
    private long loadTime;
}
