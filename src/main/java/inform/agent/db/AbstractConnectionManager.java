/*
 * Handles a server object's database work. It opens at most one connection per database node, on
 * demand. It collects the rows whose values changed, turns each into an insert, update or delete
 * statement when saving, and ends the transactions of all its connections. Rows register through
 * rowModified when they first change, and save or commit writes them in registration order. Root
 * mode is off until rootConnectionMode(true), and it decides whether commit and rollback reach the
 * database transactions. release rolls back and closes every connection and drops all pending
 * state.
 */
package inform.agent.db;

import inform.agent.Core;
import inform.agent.ServerSideHost;
import inform.agent.db.connect.DatabaseConnection;
import inform.agent.db.connect.DatabaseDescriptor;
import inform.agent.db.connect.PreparedStatement;
import inform.agent.files.BFS;
import inform.agent.scripts.SSContext;

import java.io.IOException;
import java.sql.SQLException;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Map;

/**
 * Менеджер подключений серверного объекта: держит по одному подключению (транзакции) на БД,
 * копит измененные записи наборов данных и сохраняет их в БД (save), фиксирует или
 * откатывает транзакции всех своих подключений.
 */
public abstract class AbstractConnectionManager
{
    /**
     * Default context for save when none is passed, and the context that commit uses.
     */
    protected final SSContext context;
    /**
     * Label passed to newly opened connections and shown by toString.
     */
    protected final String who;
    protected final boolean freshNeed;
    /** хост, работающий с менеджером (задается при захвате менеджера) */
    protected ServerSideHost ssHost;
    /**
     * Off by default, so until rootConnectionMode(true) is called, commit only saves and rollback
     * only discards the pending rows.
     */
    private boolean rootMode;
    /**
     * Open connections keyed by database node id. Each one serves every later getConnection call
     * until overrideDatabase or release removes it.
     */
    private final Map<Double, DatabaseConnection> connections = new HashMap<>();
    /**
     * Descriptors that replace the registered ones for this manager only; releaseHook clears them.
     */
    private final Map<Double, DatabaseDescriptor> overridden = new HashMap<>();
    /**
     * Insertion-ordered and free of duplicates, so each row is saved once, in the order it was
     * first registered.
     */
    private final LinkedHashSet<Row> modifiedRows = new LinkedHashSet<>();

    protected AbstractConnectionManager(SSContext context, String who, boolean freshNeed)
    {
        this.context = context;
        this.who = who;
        this.freshNeed = freshNeed;
    }

    /** @return менеджер - персональная сессия, живущая между запросами */
    public abstract boolean isPersonalSession();

    protected abstract int getPersonalSessionId();

    /** Прерывает сеанс подключения в БД (подключение не отвечает) */
    protected abstract void killSessionHelper(DatabaseConnection c, String cause);

    public ServerSideHost getSSHost()
    {
        return ssHost;
    }

    /**
     * Корневой режим: менеджер принадлежит корневому модулю, и commit()/rollback()
     * фиксируют/откатывают транзакции подключений. Вне него они только сохраняют
     * изменения записей (commit) или отбрасывают их (rollback), оставляя транзакцию корню.
     */
    public void rootConnectionMode(boolean root)
    {
        rootMode = root;
    }

    /**
     * @return подключение к БД dbId (2.0 - БД метаданных) в транзакции менеджера
     */
    public synchronized DatabaseConnection getConnection(double dbId, String who) throws SQLException
    {
        DatabaseConnection c = connections.get(dbId);
        if (c == null)
        {
            // An override takes precedence over the globally registered descriptor. The connection
            // is opened only when the node is first used.
            DatabaseDescriptor dd = overridden.get(dbId);
            if (dd == null)
                dd = DatabaseDescriptor.getDatabase(dbId);
            c = dd.connect(this, who, freshNeed);
            connections.put(dbId, c);
        }
        return c;
    }

    /**
     * Подменяет настройки подключения к БД (узел БД - dd.getNodeId()) для этого менеджера.
     */
    public synchronized void overrideDatabase(DatabaseDescriptor dd)
    {
        // Removing the current connection makes the next getConnection reconnect with the new
        // settings.
        overridden.put(dd.getNodeId(), dd);
        // незафиксированное в прежнем подключении откатывается при его закрытии
        DatabaseConnection c = connections.remove(dd.getNodeId());
        if (c != null)
            c.close();
    }

    /** Регистрирует запись с несохраненными изменениями */
    synchronized void rowModified(Row row)
    {
        modifiedRows.add(row);
    }

    public synchronized boolean hasModifications()
    {
        // Registration alone does not mean a row still has changes, so each row's own flag is
        // checked.
        for (Row r : modifiedRows)
            if (r.isModified())
                return true;
        return false;
    }

    public synchronized Iterable<Row> getModifiedRows()
    {
        // Returns a copy, so callers can iterate over it while the set changes.
        List<Row> result = new ArrayList<>();
        for (Row r : modifiedRows)
            if (r.isModified())
                result.add(r);
        return result;
    }

    /**
     * Сохраняет измененные записи в БД (в транзакциях менеджера, без фиксации).
     */
    public synchronized void save(SSContext ssContext) throws SQLException
    {
        SSContext ctx = ssContext != null ? ssContext : context;
        for (Iterator<Row> it = modifiedRows.iterator(); it.hasNext(); )
        {
            Row r = it.next();
            // A row that was created and then deleted before saving never reached the database, so
            // no statement is issued for it. It is still marked saved and removed.
            if (r.isModified() && !(r.isNew() && r.isMarkDelete()))
                saveRow(ctx, r);
            // If saveRow throws, this row and all later ones stay registered, while the earlier
            // ones have already been removed.
            r.saved();
            it.remove();
        }
    }

    private void saveRow(SSContext ctx, Row r) throws SQLException
    {
        TableDescriptor t = r.getTableDescriptor();
        DatabaseConnection c = getConnection(t.getDbId(), "save");
        FieldDescriptor rid = t.getRecordIdField();
        List<FieldDescriptor> params = new ArrayList<>();
        StringBuilder sql = new StringBuilder();
        // Only existing rows reach this branch, because save skips new rows that are marked for
        // deletion.
        if (r.isToBeDeleted())
        {
            sql.append("delete from ");
            c.getDescriptor().appendTableRawName(t.getRawName(), sql);
        }
        else if (r.isNew())
        {
            // пустые значения не пишутся
            sql.append("insert into ");
            c.getDescriptor().appendTableRawName(t.getRawName(), sql);
            StringBuilder values = new StringBuilder();
            for (FieldDescriptor f : t.getFields())
                if (!f.isVirtual() && !r.getNullFlag(f.getIndex()))
                {
                    // An empty params list means the first column, which opens the column list;
                    // any later column is preceded by a comma.
                    sql.append(params.isEmpty() ? " (" : ", ").append(f.getRawName());
                    values.append(params.isEmpty() ? "" : ", ").append('?');
                    params.add(f);
                }
            // With no non-null, non-virtual column, no insert is issued.
            if (params.isEmpty())
                return;
            sql.append(") values (").append(values).append(')');
        }
        else
        {
            sql.append("update ");
            c.getDescriptor().appendTableRawName(t.getRawName(), sql);
            String comma = " set ";
            for (Iterator<FieldDescriptor> it = r.getChangedFieldsIterator(); it.hasNext(); )
            {
                FieldDescriptor f = it.next();
                if (f.isVirtual())
                    continue;
                sql.append(comma).append(f.getRawName());
                // A null is written as a literal NULL, so it takes no parameter slot and the
                // numbering used for binding skips it.
                if (r.getNullFlag(f.getIndex()))
                    sql.append("=NULL");
                else
                {
                    sql.append("=?");
                    params.add(f);
                }
                comma = ", ";
            }
            // If the text is still the opening " set ", only virtual fields changed, so there is
            // nothing to update.
            if (comma.equals(" set "))
                return;
        }
        // Delete and update both find the row by its key; inserts carry the key among their
        // columns.
        if (!r.isNew())
        {
            if (rid == null)
                throw new SQLException("Таблица " + t + " без первичного ключа: запись не сохранить");
            // Example: changing A to 5 and B to null gives "update <table> set A=?, B=NULL where
            // <key>=?", with A bound at 1 and the id at 2.
            sql.append(" where ").append(rid.getRawName()).append("=?");
        }
        PreparedStatement ps = c.prepareStatement("ConnectionManager.save", sql.toString());
        try
        {
            ps.setQueryTimeout();
            ps.setTableDesc(t);
            int p = 1;
            for (FieldDescriptor f : params)
                bind(ps, p++, r, f);
            // After the loop, p is one past the last field parameter, which is the slot of the
            // where-clause key.
            if (!r.isNew())
                ps.setDouble(p, r.getId());
            ps.executeUpdate(ctx);
        }
        finally
        {
            // The statement is closed in finally so that a failed execution does not leave it
            // open.
            ps.close();
        }
    }

    private static void bind(PreparedStatement ps, int p, Row r, FieldDescriptor f) throws SQLException
    {
        int i = f.getIndex();
        switch (f.getType())
        {
            case DATE_TIME:
                ps.setDateTime(p, r.getNumeric(i));
                break;
            case INTEGER:
                // The cast truncates toward zero, so 2.9 is bound as 2.
                ps.setInt(p, (int)r.getNumeric(i));
                break;
            case BOOLEAN:
                // Any nonzero value binds as true.
                ps.setBoolean(p, r.getNumeric(i) != 0.0);
                break;
            case UNICODE:
                ps.setNString(p, r.getComplex(i).toString());
                break;
            case FILE:
                try
                {
                    // File fields store the string returned by BFS.storeValue. Its IOException is
                    // rethrown as SQLException, so callers of save see a single failure type.
                    ps.setString(p, BFS.storeValue(r.getTableDescriptor(), f, r.getComplex(i)));
                }
                catch (IOException e)
                {
                    throw new SQLException(e.getMessage(), e);
                }
                break;
            default:
                // Other types follow the descriptor: numeric values bind as double, byte arrays as
                // blobs, and anything else by its string form.
                if (f.isNumeric())
                    ps.setDouble(p, r.getNumeric(i));
                else
                {
                    Object v = r.getComplex(i);
                    if (v instanceof byte[])
                        ps.setBlob(p, (byte[])v);
                    else
                        ps.setString(p, v.toString());
                }
        }
    }

    /**
     * Сохраняет изменения записей и, в корневом режиме, фиксирует транзакции подключений.
     */
    public synchronized void commit() throws SQLException
    {
        // Rows are saved first so the commit below includes them; outside root mode, the
        // transactions are left open for the root.
        save(context);
        if (!rootMode)
            return;
        for (DatabaseConnection c : connections.values())
            c.commit();
    }

    /**
     * Отбрасывает несохраненные изменения записей и, в корневом режиме, откатывает транзакции.
     */
    public synchronized void rollback() throws SQLException
    {
        // Only the pending list is dropped; the rows themselves are not reset here.
        modifiedRows.clear();
        if (!rootMode)
            return;
        for (DatabaseConnection c : connections.values())
            c.rollback();
    }

    /**
     * Завершение работы хоста с менеджером: несохраненные изменения и подмены БД отбрасываются.
     */
    public synchronized void releaseHook()
    {
        modifiedRows.clear();
        overridden.clear();
    }

    /**
     * Освобождает менеджер: незафиксированное откатывается, подключения возвращаются в пул.
     */
    public synchronized void release()
    {
        releaseHook();
        for (DatabaseConnection c : connections.values())
        {
            try
            {
                // Every connection is rolled back, whatever the root mode, so nothing uncommitted
                // outlives release.
                c.rollback();
            }
            catch (SQLException e)
            {
                Core.logger.error("Rollback failed in " + this, e);
                // After a failed rollback the session state is unknown, so the database session is
                // killed before the connection is closed.
                killSessionHelper(c, "rollback failed: " + e.getMessage());
            }
            c.close();
        }
        // With the map emptied, the next getConnection opens new connections.
        connections.clear();
    }

    @Override
    public String toString()
    {
        return (isPersonalSession() ? "personal session " + getPersonalSessionId() : "connection manager") + " (" + who + ")";
    }
}
