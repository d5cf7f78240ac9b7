package inform.agent.db.schema;

import inform.adt.Strings;
import inform.agent.db.FieldDescriptor;
import inform.agent.db.IndexDescriptor;
import inform.agent.db.connect.DatabaseConnection;
import inform.agent.db.connect.DatabaseDescriptor;
import inform.agent.db.connect.DatabaseType;
import inform.agent.db.connect.postgresql.schema.Index;
import inform.agent.db.types.DataType;
import inform.agent.scripts.SSContext;

import java.sql.DatabaseMetaData;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.util.ArrayList;
import java.util.Collection;

/**
 * Схема БД, открытая на соединении: поиск таблиц и типы колонок для DDL.
 * Базовая реализация работает через метаданные JDBC; наследники для отдельных СУБД
 * уточняют чтение системных таблиц и типы (ct2sql).
 * <p>
 * Если схема с именем name есть в БД, имена объектов уточняются ею; иначе (и при name == null)
 * используется текущая схема соединения, а имена пишутся без схемы.
 */
public class DbScheme
{
    protected final DatabaseConnection connection;
    protected final DatabaseMetaData schemaData;
    protected final String name;
    private String schemaPattern;
    private boolean qualified;
    private boolean resolved;

    public DbScheme(DatabaseConnection connection, DatabaseMetaData schemaData, String name)
    {
        this.connection = connection;
        this.schemaData = schemaData;
        this.name = Strings.isVoid(name) ? null : name;
    }

    public String name()
    {
        return name;
    }

    public DatabaseConnection getConnection()
    {
        return connection;
    }

    public DatabaseDescriptor getDescriptor()
    {
        return connection.getDescriptor();
    }

    public DatabaseType getDatabaseType()
    {
        return connection.getDescriptor().getDatabaseType();
    }

    /**
     * @return схема для поиска в метаданных JDBC (в регистре БД)
     */
    String schemaPattern() throws SQLException
    {
        if (!resolved)
        {
            if (name != null)
            {
                String n = Strings.unquote(toCaseIfNeed(name));
                try (ResultSet rs = schemaData.getSchemas(null, escape(n)))
                {
                    qualified = rs.next();
                }
                schemaPattern = qualified ? n : null;
            }
            if (schemaPattern == null)
                schemaPattern = schemaData.getConnection().getSchema();
            resolved = true;
        }
        return schemaPattern;
    }

    String escape(String pattern) throws SQLException
    {
        String esc = schemaData.getSearchStringEscape();
        if (Strings.isVoid(esc) || pattern == null)
            return pattern;
        return pattern.replace(esc, esc + esc).replace("_", esc + "_").replace("%", esc + "%");
    }

    /**
     * @return имя объекта схемы для SQL (со схемой, если она задана и есть в БД)
     */
    public String fullName(String objectName)
    {
        return qualified ? name + "." + objectName : objectName;
    }

    /**
     * @return таблица (или представление) с именем rawName или null, если ее нет
     */
    public DbTable getTable(SSContext ssContext, String rawName) throws SQLException
    {
        schemaPattern();
        String filter = toCaseIfNeed(rawName);
        for (String n : fetchTablesNames(ssContext, filter))
            if (Strings.unquote(n).equalsIgnoreCase(Strings.unquote(filter)))
                return newTableObject(n);
        for (String n : fetchViewsNames(ssContext, filter))
            if (Strings.unquote(n).equalsIgnoreCase(Strings.unquote(filter)))
                return newTableObject(n);
        return null;
    }

    protected Collection<String> fetchTablesNames(SSContext ssContext, String nameFilter) throws SQLException
    {
        return fetchNames(nameFilter, "TABLE");
    }

    protected Collection<String> fetchViewsNames(SSContext ssContext, String nameFilter) throws SQLException
    {
        return fetchNames(nameFilter, "VIEW");
    }

    private Collection<String> fetchNames(String nameFilter, String type) throws SQLException
    {
        Collection<String> result = new ArrayList<>();
        String pattern = nameFilter == null ? null : escape(Strings.unquote(nameFilter));
        try (ResultSet rs = schemaData.getTables(null, schemaPattern(), pattern, new String[] {type}))
        {
            while (rs.next())
                result.add(nameFromDb(rs.getString("TABLE_NAME")));
        }
        return result;
    }

    protected DbTable newTableObject(String name)
    {
        return new DbTable(name, this);
    }

    /**
     * @param type - TYPE индекса из DatabaseMetaData.getIndexInfo
     */
    protected DbIndex newIndexObject(String name, DbTable table, boolean unique, String condition, short type)
    {
        if (getDatabaseType() == DatabaseType.POSTGRESQL)
            return new Index(name, table, unique, condition,
                type == DatabaseMetaData.tableIndexHashed ? IndexDescriptor.Method.HASH : IndexDescriptor.Method.BTREE);
        DbIndex index = new DbIndex(name, table);
        index.unique = unique;
        return index;
    }

    /**
     * @param keyable - колонка входит в индекс
     * @return тип колонки в SQL для типа поля
     */
    public String ct2sql(DataType type, FieldDescriptor.BlobRawType brt, int size, boolean keyable)
    {
        boolean pg = getDatabaseType() == DatabaseType.POSTGRESQL;
        switch (type)
        {
            case FLOAT: case INTERVAL: case DIRECTORY: case METATREE_NODE: case PRIMARY_KEY: case BIG_NUMBER:
                return "DOUBLE PRECISION";
            case INTEGER:          return "INTEGER";
            case BOOLEAN:          return "BOOLEAN";
            case STRING:
            case UNICODE:
                if (size > 0)
                    return "VARCHAR(" + size + ")";
                return pg || getDatabaseType() == DatabaseType.H2 ? "VARCHAR" : "VARCHAR(" + (keyable ? 255 : 4000) + ")";
            case DATE_TIME:        return "TIMESTAMP";
            case BLOB:
                if (brt == FieldDescriptor.BlobRawType.TEXT)
                    return pg ? "TEXT" : "CLOB";
                return pg ? "BYTEA" : "BLOB";
            case FILE:             return "VARCHAR(256)";
            case GEOMETRY:         return "GEOMETRY";
        }
        throw new IllegalArgumentException("Тип поля " + type + " не хранится в БД");
    }

    /**
     * @return имя объекта из метаданных БД в виде для SQL
     */
    public String nameFromDb(String name)
    {
        return name;
    }

    /**
     * @return имя в регистре, в котором БД хранит имена без кавычек
     */
    public String toCaseIfNeed(String name)
    {
        if (Strings.startsWith(name, '\"'))
            return name;
        try
        {
            if (schemaData.storesUpperCaseIdentifiers())
                return name.toUpperCase();
            if (schemaData.storesLowerCaseIdentifiers())
                return name.toLowerCase();
        }
        catch (SQLException e)
        {
            // регистр неизвестен: имя как есть
        }
        return name;
    }
}
