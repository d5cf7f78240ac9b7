/*
 * Keeps the records read for one table in a list, with a cursor made of curRow and curRowIndex
 * that subclasses move through the abstract navigation, filter and sort methods. To read a query,
 * a subclass builds a column map with getColumnsMap and decides hasRecordIdField with
 * determineHasRecordIdField. It then calls createRowFromQueryResult for each result row and stores
 * the row with add. hasRecordIdField must already be set before rows are created, because
 * createRowFromQueryResult reads it. close drops the current row and every stored record.
 */
package inform.agent.db;

import inform.adt.InformException;
import inform.agent.db.connect.ResultSet;
import inform.agent.db.filters.RowFilter;
import inform.agent.db.types.DataType;
import inform.agent.scripts.SSContext;
import inform.agent.scripts.stat.DatasourceProfile;

import java.io.IOException;
import java.sql.ResultSetMetaData;
import java.sql.SQLException;
import java.util.ArrayList;
import java.util.Collection;
import java.util.List;

/**
 * Набор данных (записей) таблицы с текущей записью (курсором).
 * Прочитанные из запроса записи создаются createRowFromQueryResult, изменения записей
 * сохраняет менеджер подключений набора.
 */
public abstract class Rowset
{
    protected final SSContext ssContext;
    protected final AbstractConnectionManager dbManager;
    protected final TableDescriptor table;
    /** способ чтения больших объектов */
    protected final int blobReceiving;
    protected final boolean internStrings;
    protected Row curRow;
    /**
     * -1 means the cursor is before the first record. Rows without a key column take the current
     * value as their id, so it has to be advanced for each row read.
     */
    protected int curRowIndex = -1;
    protected DatasourceProfile profile;
    /** в результатах запроса есть поле идентификатора записи */
    protected boolean hasRecordIdField;
    /**
     * getRecordCount counts only this list, not the rows of the table in the database.
     */
    private final List<Row> rows = new ArrayList<>();

    protected Rowset(SSContext ssContext, AbstractConnectionManager dbManager, TableDescriptor table,
                     int blobReceiving, boolean internStrings)
        throws InformException
    {
        this.ssContext = ssContext;
        this.dbManager = dbManager;
        this.table = table;
        this.blobReceiving = blobReceiving;
        this.internStrings = internStrings;
    }

    public abstract boolean next() throws InformException;

    public abstract boolean prev() throws InformException;

    public abstract void reset();

    public abstract void compact();

    public abstract void appendRow(double rowId) throws InformException;

    public abstract void editRow(double rowId) throws InformException;

    public abstract void reuseRow();

    public abstract void filter(RowFilter filter) throws InformException;

    public abstract void clearFilter();

    public abstract boolean locate(RowFilter... args) throws InformException;

    public abstract int getRecordIndex();

    public abstract void setRecordIndex(int index);

    public abstract boolean setRecord(double id);

    public abstract void setRecord(Row record);

    public abstract void sort(Collection<SortingField> sorting) throws InformException;

    public Row getCurrentRow()
    {
        return curRow;
    }

    /**
     * @return число записей, хранимых набором
     */
    public int getRecordCount()
    {
        return rows.size();
    }

    public void setProfile(DatasourceProfile profile)
    {
        this.profile = profile;
    }

    public void close() throws InformException
    {
        curRow = null;
        rows.clear();
    }

    protected void add(Row row)
    {
        rows.add(row);
    }

    /**
     * @return поля таблицы для колонок результата запроса (по имени колонки); null - колонка не поле таблицы
     */
    protected FieldDescriptor[] getColumnsMap(ResultSetMetaData metadata, TableDescriptor table) throws SQLException
    {
        // The array is indexed by zero-based column position, while the JDBC metadata is
        // one-based, hence i + 1 below.
        FieldDescriptor[] result = new FieldDescriptor[metadata.getColumnCount()];
        FieldDescriptor[] fields = table.getFields();
        for (int i = 0; i < result.length; i++)
        {
            String label = metadata.getColumnLabel(i + 1);
            // Virtual fields are skipped because they have no column. Names match without regard
            // to case and the first match wins: label "node_name" maps to the field with raw name
            // "NODE_NAME".
            for (FieldDescriptor f : fields)
                if (!f.isVirtual() && f.getRawName().equalsIgnoreCase(label))
                {
                    result[i] = f;
                    break;
                }
        }
        return result;
    }

    /**
     * @return у таблицы есть первичный ключ и его колонка есть в результатах запроса
     */
    protected boolean determineHasRecordIdField(TableDescriptor table, ResultSet queryResult, boolean hasPrimaryKey)
        throws SQLException
    {
        FieldDescriptor rid = table.getRecordIdField();
        // Without a declared key field, or when the caller reports no primary key, rows fall back
        // to numbering by position.
        if (!hasPrimaryKey || rid == null)
            return false;
        ResultSetMetaData md = queryResult.getMetaData();
        for (int i = 1; i <= md.getColumnCount(); i++)
            if (rid.getRawName().equalsIgnoreCase(md.getColumnLabel(i)))
                return true;
        return false;
    }

    /**
     * Создает запись из текущей строки результата запроса. Идентификатор записи - значение
     * первичного ключа, а без него - порядковый номер строки.
     */
    protected Row createRowFromQueryResult(ResultSet queryResult, FieldDescriptor[] columnsMap)
        throws IOException, SQLException
    {
        // The id 0.0 is temporary; the real id is set after all columns are loaded.
        DataRow row = new DataRow(this, table, 0.0, false, true);
        for (int i = 0; i < columnsMap.length; i++)
        {
            FieldDescriptor f = columnsMap[i];
            if (f == null)
                continue;
            int c = i + 1;
            int index = f.getIndex();
            if (f.isNumeric())
            {
                double v;
                // Dates come from getDateTime, booleans are stored as 1.0 or 0.0, and every other
                // numeric type is read as a double.
                if (f.getType() == DataType.DATE_TIME)
                    v = queryResult.getDateTime(c);
                else if (f.getType() == DataType.BOOLEAN)
                    v = queryResult.getBoolean(c) ? 1.0 : 0.0;
                else
                    v = queryResult.getAsDouble(c);
                // wasNull is checked right after this column's get, so the null flag belongs to
                // this column only.
                row.load(index, v, queryResult.wasNull());
            }
            else if (f.getType() == DataType.BLOB && f.getBlobRawType() == FieldDescriptor.BlobRawType.BINARY)
                row.load(index, queryResult.getBlobBytes(c));
            else
            {
                String s = queryResult.getString(c);
                // Text blobs also go through this branch. Null is never interned, because calling
                // intern on it would throw.
                row.load(index, internStrings && s != null ? s.intern() : s);
            }
        }
        FieldDescriptor rid = table.getRecordIdField();
        // With a key column, the id is the key value just loaded. Otherwise it is curRowIndex, so
        // a row read at index 2 gets id 2.0. rid is non-null here only when hasRecordIdField came
        // from determineHasRecordIdField.
        row.setId(hasRecordIdField ? row.getNumeric(rid.getIndex()) : curRowIndex);
        return row;
    }
}
