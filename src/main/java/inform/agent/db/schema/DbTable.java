/*
 * Reads a table's structure through the scheme's JDBC DatabaseMetaData, using the scheme's
 * resolved schema pattern and the unquoted table name. Columns are fetched once into an ordered
 * map and reused until invalidate is called, while indices are rebuilt on each call. Index rows
 * are grouped by index name and linked to the cached column objects, and the index that matches
 * the primary key is dropped. Subclasses can replace fetchColumns to read their own catalog.
 */
package inform.agent.db.schema;

import inform.adt.Strings;
import inform.agent.db.FieldDescriptor;
import inform.agent.db.types.DataType;
import inform.agent.scripts.SSContext;

import java.sql.DatabaseMetaData;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.sql.Types;
import java.util.ArrayList;
import java.util.HashSet;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;

/**
 * Таблица схемы БД. Колонки и индексы читаются из метаданных JDBC (DatabaseMetaData);
 * наследники для отдельных СУБД могут читать их из системных таблиц (fetchColumns).
 */
public class DbTable implements DbColumnable
{
    public final DbScheme scheme;
    protected final String name;
    /**
     * Null until the first getColumns call and again after invalidate; keys are column names after
     * nameFromDb.
     */
    private Map<String, DbColumn> columns;

    public DbTable(String name, DbScheme scheme)
    {
        this.name = name;
        this.scheme = scheme;
    }

    @Override
    public String name()
    {
        return name;
    }

    /**
     * @return колонки таблицы по их именам в БД (читаются один раз)
     */
    public Map<String, DbColumn> getColumns(SSContext ssContext) throws SQLException
    {
        if (columns == null)
            columns = fetchColumns(ssContext);
        return columns;
    }

    /**
     * @return колонка с именем rawName (без учета регистра) или null
     */
    public DbColumn getColumn(SSContext ssContext, String rawName) throws SQLException
    {
        // Linear scan comparing unquoted names without regard to case, so "Code" in quotes matches
        // CODE.
        for (DbColumn c : getColumns(ssContext).values())
            if (Strings.unquote(c.name()).equalsIgnoreCase(Strings.unquote(rawName)))
                return c;
        return null;
    }

    /** Сбрасывает прочитанные колонки (после изменения таблицы) */
    public void invalidate()
    {
        columns = null;
    }

    protected Map<String, DbColumn> fetchColumns(SSContext ssContext) throws SQLException
    {
        Map<String, DbColumn> result = new LinkedHashMap<>();
        DatabaseMetaData md = scheme.schemaData;
        // The table name is escaped because getColumns treats it as a LIKE pattern; unescaped, A_B
        // would also match AXB.
        try (ResultSet rs = md.getColumns(null, scheme.schemaPattern(), scheme.escape(Strings.unquote(name)), null))
        {
            while (rs.next())
            {
                String columnName = rs.getString("COLUMN_NAME");
                String typeName = rs.getString("TYPE_NAME");
                int sqlType = rs.getInt("DATA_TYPE");
                int size = rs.getInt("COLUMN_SIZE");
                DataType type = DataType.NONE;
                FieldDescriptor.BlobRawType brt = FieldDescriptor.BlobRawType.BINARY;
                // Type codes not listed keep NONE with the BINARY blob kind; BIGINT and NUMERIC
                // map to FLOAT.
                switch (sqlType)
                {
                    case Types.BIT: case Types.BOOLEAN:
                        type = DataType.BOOLEAN; break;
                    case Types.TINYINT: case Types.SMALLINT: case Types.INTEGER:
                        type = DataType.INTEGER; break;
                    case Types.BIGINT: case Types.REAL: case Types.FLOAT: case Types.DOUBLE:
                    case Types.NUMERIC: case Types.DECIMAL:
                        type = DataType.FLOAT; break;
                    case Types.CHAR: case Types.VARCHAR: case Types.LONGVARCHAR:
                        type = DataType.STRING; break;
                    case Types.NCHAR: case Types.NVARCHAR: case Types.LONGNVARCHAR:
                        type = DataType.UNICODE; break;
                    case Types.DATE: case Types.TIME: case Types.TIMESTAMP: case Types.TIMESTAMP_WITH_TIMEZONE:
                        type = DataType.DATE_TIME; break;
                    case Types.CLOB: case Types.NCLOB:
                        type = DataType.BLOB;
                        brt = FieldDescriptor.BlobRawType.TEXT;
                        break;
                    case Types.BLOB: case Types.BINARY: case Types.VARBINARY: case Types.LONGVARBINARY:
                        type = DataType.BLOB; break;
                }
                // This check runs after the switch and overrides it, so a column named as type
                // text becomes a TEXT BLOB whatever its JDBC code.
                if ("text".equalsIgnoreCase(typeName))
                {
                    type = DataType.BLOB;
                    brt = FieldDescriptor.BlobRawType.TEXT;
                }
                else if ("geometry".equalsIgnoreCase(typeName))
                    type = DataType.GEOMETRY;
                // Size is kept only for STRING and UNICODE and is 0 otherwise; any NULLABLE value
                // other than columnNoNulls, including unknown, counts as nullable.
                DbColumn c = new DbColumn(this, scheme.nameFromDb(columnName), type, brt,
                    type == DataType.STRING || type == DataType.UNICODE ? size : 0,
                    rs.getInt("NULLABLE") != DatabaseMetaData.columnNoNulls);
                c.setDefValue(rs.getString("COLUMN_DEF"));
                // A repeated column name replaces the earlier entry but keeps its place in the
                // LinkedHashMap.
                result.put(c.name(), c);
            }
        }
        return result;
    }

    /**
     * @return индексы таблицы, кроме индекса первичного ключа
     */
    public List<DbIndex> getIndices(SSContext ssContext) throws SQLException
    {
        DatabaseMetaData md = scheme.schemaData;
        String schema = scheme.schemaPattern();
        String table = Strings.unquote(name);
        // Key column names are upper-cased so isPrimaryKeyIndex can compare them without regard to
        // case.
        Set<String> pk = new HashSet<>();
        try (ResultSet rs = md.getPrimaryKeys(null, schema, table))
        {
            while (rs.next())
                pk.add(rs.getString("COLUMN_NAME").toUpperCase());
        }
        Map<String, DbIndex> indices = new LinkedHashMap<>();
        try (ResultSet rs = md.getIndexInfo(null, schema, table, false, false))
        {
            while (rs.next())
            {
                String indexName = rs.getString("INDEX_NAME");
                // Rows without an index name and table statistics rows describe no index.
                if (indexName == null || rs.getShort("TYPE") == DatabaseMetaData.tableIndexStatistic)
                    continue;
                // getIndexInfo returns one row per index element, so rows with the same name
                // extend one DbIndex in the order returned; uniqueness, filter and type come from
                // its first row.
                DbIndex index = indices.get(indexName);
                if (index == null)
                {
                    index = scheme.newIndexObject(scheme.nameFromDb(indexName), this, !rs.getBoolean("NON_UNIQUE"),
                        rs.getString("FILTER_CONDITION"), rs.getShort("TYPE"));
                    indices.put(indexName, index);
                }
                String column = rs.getString("COLUMN_NAME");
                // An expression element gets a null column, but its raw text is still kept for
                // matching and display.
                index.addColumn(column, getColumn(ssContext, column));
            }
        }
        List<DbIndex> result = new ArrayList<>();
        for (DbIndex index : indices.values())
            if (!isPrimaryKeyIndex(index, pk))
                result.add(index);
        return result;
    }

    private static boolean isPrimaryKeyIndex(DbIndex index, Set<String> pk)
    {
        // A unique index counts as the key index when it has as many elements as the key has
        // columns and each element, unquoted and upper-cased, is a key column. For example, key
        // (ID) matches a unique index on id, but not an index on (ID, CODE).
        if (!index.unique || pk.isEmpty() || index.raw_columns.size() != pk.size())
            return false;
        for (String c : index.raw_columns)
            if (c == null || !pk.contains(Strings.unquote(c).toUpperCase()))
                return false;
        return true;
    }

    @Override
    public String toString()
    {
        // Qualified with the scheme name only when that schema exists in the database.
        return scheme.fullName(name);
    }
}
