/*
 * Reads Oracle catalog views to list a scheme's tables, views and columns, and maps the program's
 * column types to Oracle SQL types. When the scheme has no name, the queries use the current
 * user's catalog views (user_tables, user_views, user_tab_columns and the user constraint views).
 * Otherwise they use the all_* views filtered by owner. Catalog view names are added to the SQL
 * through the connection descriptor's appendSystemTable, and names to bind are unquoted first.
 * getColumns works in two passes: one query builds Column objects for every column, and a second
 * query updates the collected columns with foreign-key details.
 */
package inform.agent.db.connect.oracle.schema;

import inform.adt.Strings;
import inform.agent.db.FieldDescriptor;
import inform.agent.db.connect.DatabaseDescriptor;
import inform.agent.db.connect.PreparedStatement;
import inform.agent.db.connect.ResultSet;
import inform.agent.db.connect.oracle.Connection;
import inform.agent.db.schema.DbColumn;
import inform.agent.db.schema.DbColumnable;
import inform.agent.db.schema.DbScheme;
import inform.agent.db.schema.DbTable;
import inform.agent.db.types.DataType;
import inform.agent.scripts.SSContext;

import java.sql.DatabaseMetaData;
import java.sql.SQLException;
import java.util.ArrayList;
import java.util.Collection;
import java.util.LinkedHashMap;
import java.util.Map;

/**
 * Oracle form of DbScheme; the fetch methods switch from the all_* views to the user_* views when
 * the inherited name is null.
 */
public class Scheme extends DbScheme
{

    /**
     * The base constructor takes the name as its last argument, unlike this constructor's order.
     */
    public Scheme(String name, Connection connection, DatabaseMetaData schemaData)
    {
        super(connection, schemaData, name);
    }

    /**
     * Returns this scheme's table names, limited to one exact table name when nameFilter is given.
     * The WHERE/AND choice keeps the SQL valid in both branches. Without a scheme name, the filter
     * opens the WHERE clause; with one, it is joined to the owner test. Example: name HR and
     * filter EMP give SELECT * FROM all_tables WHERE owner=? AND table_name=?, with the view name
     * written by appendSystemTable.
     */
    @Override
    protected Collection<String> fetchTablesNames(SSContext ssContext, String nameFilter) throws SQLException
    {
        Collection<String> result = new ArrayList<>();

        StringBuilder sql = new StringBuilder();
        if(name == null)
        {
            sql.append("SELECT * FROM ");
            connection.getDescriptor().appendSystemTable("user_tables", sql);
        }else
        {
            sql.append("SELECT * FROM ");
            connection.getDescriptor().appendSystemTable("all_tables", sql);
            sql.append(" WHERE owner=?");
        }
        if(nameFilter != null)
        {
            if(name == null)
                sql.append(" WHERE ");
            else
                sql.append(" AND ");
            sql.append("table_name=?");
        }

        PreparedStatement ps = connection.prepareStatement(sql.toString());
        try{

            // Values are bound in the order their placeholders were appended: owner first, then
            // table name. idx always holds the next free position, so either value may be absent.
            int idx = 1;

            if(name != null)
                ps.setString(idx++, Strings.unquote(name));
            if(nameFilter != null)
                ps.setString(idx++, Strings.unquote(nameFilter));

            ResultSet rs = ps.executeQuery(ssContext);
            try{
                // The column index is looked up once, before the loop. Each name goes through
                // nameFromDb, so mixed-case names come back quoted.
                int ci = rs.findColumn("TABLE_NAME");

                while(rs.next())
                    result.add(nameFromDb(rs.getString(ci)));

            }finally{
                // The result set is closed before the statement, and both are closed even when
                // execution or reading throws.
                rs.close();
            }
        }finally{
            ps.close();
        }

        return result;
    }

    /**
     * Same query shape and binding order as fetchTablesNames, but over user_views or all_views,
     * with the filter on view_name.
     */
    @Override
    protected Collection<String> fetchViewsNames(SSContext ssContext, String nameFilter) throws SQLException
    {
        Collection<String> result = new ArrayList<>();

        StringBuilder sql = new StringBuilder();
        if(name == null)
        {
            sql.append("SELECT * FROM ");
            connection.getDescriptor().appendSystemTable("user_views", sql);
        }else
        {
            sql.append("SELECT * FROM ");
            connection.getDescriptor().appendSystemTable("all_views", sql);
            sql.append(" WHERE owner=?");
        }
        if(nameFilter != null)
        {
            if(name == null)
                sql.append(" WHERE ");
            else
                sql.append(" AND ");
            sql.append("view_name=?");
        }

        PreparedStatement ps = connection.prepareStatement(sql.toString());
        try{

            int idx = 1;

            if(name != null)
                ps.setString(idx++, Strings.unquote(name));
            if(nameFilter != null)
                ps.setString(idx++, Strings.unquote(nameFilter));

            ResultSet rs = ps.executeQuery(ssContext);
            try{
                int ci = rs.findColumn("VIEW_NAME");

                while(rs.next())
                    result.add(nameFromDb(rs.getString(ci)));

            }finally{
                rs.close();
            }
        }finally{
            ps.close();
        }


        return result;
    }

    @Override
    protected DbTable newTableObject(String name)
    {
        // Tables created for this scheme are the Oracle Table type, bound to this scheme.
        return new Table(name, this);
    }

    /**
     * Maps a portable column type to an Oracle column type. size is used only for STRING and
     * UNICODE; for example, STRING with size 40 gives VARCHAR2(40). Types not listed here fall
     * through to the base class.
     */
    @Override
    public String ct2sql(DataType type, FieldDescriptor.BlobRawType brt, int size, boolean keyable)
    {
        switch(type)
        {
            case FLOAT:            return "NUMBER";
            case INTEGER:          return "NUMBER(10,0)";
            case BOOLEAN:          return "NUMBER(10,0)";    // boolean types not exists in Oracle
            case INTERVAL:         return "NUMBER";
            case STRING:           return "VARCHAR2("+size+")";
            case UNICODE:          return "NVARCHAR2("+size+")";
            case DATE_TIME:        return "DATE";
            // Only the TEXT raw type gives CLOB; any other value, including null, gives BLOB.
            case BLOB:             if(brt == FieldDescriptor.BlobRawType.TEXT) return "CLOB"; else return "BLOB";
            case DIRECTORY:        return "NUMBER";
            case FILE:             return "VARCHAR2(256)";
            case GEOMETRY:         return "SDO_GEOMETRY";
            case METATREE_NODE:    return "NUMBER";
            case PRIMARY_KEY:      return "NUMBER";
        }

        return super.ct2sql(type, brt, size, keyable);
    }

    /**
     * Brings a name read from the catalog into the form the rest of the code uses. A name already
     * starting with a double quote is kept, a name with lowercase letters is wrapped in quotes,
     * and any other name is returned as is. Example: Orders becomes "Orders", while ORDERS stays
     * ORDERS.
     */
    @Override
    public String nameFromDb(String name)
    {
        if(Strings.startsWith(name, '\"'))
            return name;

        if(Strings.containsLowerCaseLetters(name))
            return "\"" + name + "\"";

        return name;
    }

    /**
     * Uppercases unquoted names, which is the form nameFromDb leaves unquoted names in; a name
     * starting with a double quote keeps its case.
     */
    @Override
    public String toCaseIfNeed(String name)
    {
        if(Strings.startsWith(name, '\"'))
            return name;
        return name.toUpperCase();
    }

    /**
     * Reads every column of columnable into a map keyed by the raw catalog column name, in query
     * order, then marks the foreign-key columns. A void scheme name selects user_tab_columns with
     * one bound value. Otherwise the query runs on all_tab_columns, binding the table name and
     * then the owner.
     */
    public static Map<String, DbColumn> getColumns(SSContext ssContext, DbScheme scheme, DbColumnable columnable) throws SQLException
    {
        Map<String, DbColumn> columns = new LinkedHashMap<>();

        DatabaseDescriptor database = scheme.getDescriptor();
        StringBuilder sql = new StringBuilder();

        boolean hasScheme;
        if(Strings.isVoid(scheme.name()))
        {
            hasScheme = false;
            sql.append("select COLUMN_NAME, DATA_TYPE, NULLABLE, DATA_LENGTH, DATA_PRECISION, DATA_SCALE, DATA_DEFAULT from ");
            database.appendSystemTable("user_tab_columns", sql);
            sql.append(" where table_name=?");
        }else
        {
            hasScheme = true;
            sql.append("select COLUMN_NAME, DATA_TYPE, NULLABLE, DATA_LENGTH, DATA_PRECISION, DATA_SCALE, DATA_DEFAULT from ");
            database.appendSystemTable("all_tab_columns", sql);
            sql.append(" where table_name=?");
            sql.append(" and owner=?");
        }

        PreparedStatement ps = scheme.getConnection().prepareStatement(sql.toString());
        try{

            int idx = 1;

            // Binding order must match the SQL text: table name first, then owner.
            ps.setString(idx++, Strings.unquote(columnable.name()));
            if(hasScheme)
                ps.setString(idx++, Strings.unquote(scheme.name()));

            ResultSet rs = ps.executeQuery(ssContext);
            try{
                int cName      = rs.findColumn("COLUMN_NAME");
                int cType      = rs.findColumn("DATA_TYPE");
                int cLength    = rs.findColumn("DATA_LENGTH");
                int cNull      = rs.findColumn("NULLABLE");
                int cPrecision = rs.findColumn("DATA_PRECISION");
                int cScale     = rs.findColumn("DATA_SCALE");
                int cDefVal    = rs.findColumn("DATA_DEFAULT");


                while(rs.next())
                {
                    String fieldName = rs.getString(cName);
                    String fieldType = rs.getString(cType);
                    // fieldSize stays 0 for every type except the character types, which take
                    // DATA_LENGTH.
                    int fieldSize = 0;
                    String nullable  = rs.getString(cNull);

                    // Types not matched below, such as TIMESTAMP or RAW, keep DataType.NONE with
                    // the BINARY raw type.
                    DataType dataType = DataType.NONE;
                    FieldDescriptor.BlobRawType blobRawType = FieldDescriptor.BlobRawType.BINARY;

                    // identify types

                    if(fieldType.equalsIgnoreCase("BLOB")){
                        dataType = DataType.BLOB;
                    }else if(fieldType.equalsIgnoreCase("CLOB") || fieldType.equalsIgnoreCase("NCLOB")){
                        dataType = DataType.BLOB;
                        blobRawType = FieldDescriptor.BlobRawType.TEXT;
                    }else if(fieldType.equalsIgnoreCase("DATE")){
                        dataType = DataType.DATE_TIME;
                    }else if(fieldType.equalsIgnoreCase("FLOAT")){
                        dataType = DataType.FLOAT;
                    }else if(fieldType.equalsIgnoreCase("NUMBER")){
                        // NUMBER becomes INTEGER only when precision and scale are both present,
                        // precision is at most 10 and scale is 0. The wasNull checks keep a
                        // missing precision or scale from counting as a number. Examples:
                        // NUMBER(10,0) gives INTEGER, while NUMBER(12,0), NUMBER(8,2) and a bare
                        // NUMBER give FLOAT.
                        int precision = rs.getInt(cPrecision);
                        boolean wasNull = rs.wasNull();
                        int scale = rs.getInt(cScale);
                        wasNull = wasNull || rs.wasNull();
                        if(wasNull || precision > 10 || scale != 0)
                            dataType = DataType.FLOAT;
                        else
                            dataType = DataType.INTEGER;
                    }else if(fieldType.equalsIgnoreCase("NVARCHAR") || fieldType.equalsIgnoreCase("NVARCHAR2") || fieldType.equalsIgnoreCase("NCHAR"))
                    {
                        dataType = DataType.UNICODE;
                        fieldSize = rs.getInt(cLength);
                    }else if(fieldType.equalsIgnoreCase("VARCHAR") || fieldType.equalsIgnoreCase("VARCHAR2") || fieldType.equalsIgnoreCase("CHAR"))
                    {
                        dataType = DataType.STRING;
                        fieldSize = rs.getInt(cLength);
                    } else if (fieldType.equalsIgnoreCase("SDO_GEOMETRY")) {
                        dataType = DataType.GEOMETRY;
                    }

                    String defValue = rs.getString(cDefVal);

                    // Only a NULLABLE value of Y, in any case, makes the column nullable. The map
                    // key is the unconverted COLUMN_NAME, which is also what the foreign-key query
                    // returns, so the lookup below can match it.
                    Column column = new Column(columnable, fieldName, dataType, blobRawType, fieldSize, nullable.equalsIgnoreCase("Y"));
                    // DATA_DEFAULT is stored as the text read, which may be null.
                    column.setDefValue(defValue);

                    // add to list of columns
                    columns.put(fieldName, column);
                }

            }finally {
                rs.close();
            }
        }finally{
            ps.close();
        }


        // retrieve foreign key names from the constraint system tables

        sql = new StringBuilder();
        // Second pass: finds referential ('R') constraints on the table's columns. Through the
        // constraint each one references, it also finds the table that owns the referenced key,
        // keeping only primary ('P') or unique ('U') keys. Because D is outer-joined, the
        // referenced table name can be null. In the owner branch, D is matched on R_OWNER, so a
        // key in another owner's scheme still resolves.
        if( ! hasScheme)
        {
            sql.append("select T.COLUMN_NAME, T.CONSTRAINT_NAME, D.TABLE_NAME from ");
            database.appendSystemTable("USER_CONS_COLUMNS", sql);
            sql.append(" T  left outer join USER_CONSTRAINTS TT on (T.CONSTRAINT_NAME = TT.CONSTRAINT_NAME)")
                    .append(" left outer join USER_CONSTRAINTS D on (TT.R_CONSTRAINT_NAME = D.CONSTRAINT_NAME and D.CONSTRAINT_TYPE in ('P', 'U'))")
                    .append(" where TT.CONSTRAINT_TYPE = 'R' and T.TABLE_NAME = ?")
            ;
        }else
        {
            sql.append("select T.COLUMN_NAME, T.CONSTRAINT_NAME, D.TABLE_NAME from ");
            database.appendSystemTable("ALL_CONS_COLUMNS", sql);
            sql.append(" T left outer join ");
            database.appendSystemTable("ALL_CONSTRAINTS", sql);
            sql.append(" TT on (T.CONSTRAINT_NAME = TT.CONSTRAINT_NAME) left outer join ");
            database.appendSystemTable("ALL_CONSTRAINTS", sql);
            sql.append(" D on (TT.R_CONSTRAINT_NAME = D.CONSTRAINT_NAME and TT.R_OWNER = D.OWNER and D.CONSTRAINT_TYPE in ('P', 'U'))")
                    .append(" where TT.CONSTRAINT_TYPE = 'R' and T.TABLE_NAME = ? and T.OWNER = ? and TT.OWNER = ?")
            ;
        }

        ps = scheme.getConnection().prepareStatement(sql.toString());
        try{

            int idx = 1;

            ps.setString(idx++, Strings.unquote(columnable.name()));
            // The scheme name is bound twice, for T.OWNER and then TT.OWNER, after the table name.
            if(hasScheme)
            {
                ps.setString(idx++, Strings.unquote(scheme.name()));
                ps.setString(idx++, Strings.unquote(scheme.name()));
            }

            ResultSet rs = ps.executeQuery(ssContext);
            try{

                // Columns are read by position in select-list order: column name, constraint name,
                // then referenced table.
                final int cColName = 1;
                final int cConsName = 2;
                final int cRefName = 3;

                while(rs.next())
                {
                    String colName = rs.getString(cColName);
                    String consName = rs.getString(cConsName);
                    String refName = rs.getString(cRefName);

                    // Rows for columns not collected in the first pass are ignored. A column that
                    // appears in several rows gets setForeignKey once per row, in result order.
                    DbColumn c = columns.get(colName);
                    if(c != null){
                        c.setForeignKey(consName, refName);
                    }
                }

            }finally {
                rs.close();
            }
        }finally{
            ps.close();
        }

        return columns;
    }
}
