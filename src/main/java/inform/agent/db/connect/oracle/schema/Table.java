/*
 * Oracle table whose columns come from Scheme.getColumns rather than JDBC metadata;
 * DbTable.getColumns caches that map until invalidate is called.
 */
package inform.agent.db.connect.oracle.schema;

import inform.agent.db.schema.DbColumn;
import inform.agent.db.schema.DbTable;
import inform.agent.scripts.SSContext;

import java.sql.SQLException;
import java.util.Map;

/**
 * Таблица Oracle: колонки и внешние ключи читаются из системных представлений словаря.
 */
public class Table extends DbTable
{
    public Table(String name, Scheme scheme)
    {
        super(name, scheme);
    }

    @Override
    protected Map<String, DbColumn> fetchColumns(SSContext ssContext) throws SQLException
    {
        return Scheme.getColumns(ssContext, scheme, this);
    }
}
