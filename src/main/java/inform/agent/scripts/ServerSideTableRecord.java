/*
 * Exposes the current result record of a computed table to a script and acts as the RowsetAccessor
 * for that record's fields. setTable loads the table descriptor, creates one DatasourceField per
 * field bound to this accessor, and creates a forward-only result rowset. append(id) adds a row to
 * that rowset, and fields read and write the rowset's current row through getCurrentRow.
 * setBlobReceiving has to be called before setTable, because the rowset takes the blobReceiving
 * value when it is created.
 */
package inform.agent.scripts;

import inform.adt.InformException;
import inform.agent.ServerSideHost;
import inform.agent.db.AbstractConnectionManager;
import inform.agent.db.FieldDescriptor;
import inform.agent.db.ForwardOnlyRowset;
import inform.agent.db.Row;
import inform.agent.db.Rowset;
import inform.agent.db.RowsetAccessor;
import inform.agent.db.TableDescriptor;
import inform.common.SmartScriptableObject;

import org.mozilla.javascript.Scriptable;

/**
 * Запись результата расчетной таблицы (объект table скрипта): append(id) добавляет запись в результат,
 * поля добавленной записи заполняются по имени (table.ИМЯ). Без сортировки результат отправляется частями
 * по мере добавления записей (chunkSend).
 */
public class ServerSideTableRecord extends SmartScriptableObject implements RowsetAccessor
{
    private final ServerSideTable owner;
    private final int nullSortKind;
    /**
     * Fields are looked up by name for script access in get, and by field id in findfieldById.
     */
    private final DatasourceFieldList fields = new DatasourceFieldList();
    /**
     * One ActualPoint belongs to this record and is returned by getPeriodicBind.
     */
    private final ActualPoint actualPoint = new ActualPoint();
    private TableDescriptor metadata;
    private int blobReceiving;
    private Rowset resultRowset;

    // результат отправляется частями по мере заполнения
    boolean chunkSend;

    ServerSideTableRecord(ServerSideTable owner, int nullSortKind)
    {
        this.owner = owner;
        this.nullSortKind = nullSortKind;
    }

    @Override
    public String getClassName()
    {
        return "ServerSideTableRecord";
    }

    void setTable(double tableId)
    {
        metadata = TableDescriptor.get(tableId);
        // Each field gets the owner's context and the owner, with this record as its accessor. The
        // rowset is created after the fields, using the blobReceiving value current at that
        // moment.
        for (FieldDescriptor f : metadata.getFields())
            fields.put(DatasourceField.createInstance(owner.ssContext, this, f, owner, this));
        resultRowset = new ForwardOnlyRowset(owner.ssContext, owner.getDBManager(), metadata, blobReceiving, true);
    }

    void setBlobReceiving(int blobReceiving)
    {
        this.blobReceiving = blobReceiving;
    }

    public TableDescriptor getMetadata()
    {
        return metadata;
    }

    public Rowset getResultRowset()
    {
        return resultRowset;
    }

    /**
     * Добавить в результат запись с идентификатором id и сделать ее текущей.
     */
    @FunctionTag
    public void append(double id) throws InformException
    {
        result().appendRow(id);
    }

    @Override
    public Object get(String name, Scriptable start)
    {
        DatasourceField field = fields.get(name);
        // Fields are checked before ordinary properties, so a table field named like a member such
        // as append hides that member from the script.
        return field != null ? field : super.get(name, start);
    }

    private Rowset result()
    {
        // Before setTable there is no rowset, so append and getCurrentRow fail with this message.
        if (resultRowset == null)
            throw new InformException("Таблица результата расчетной таблицы не задана");
        return resultRowset;
    }

    //-- RowsetAccessor --//

    @Override
    public TableDescriptor getTableDescriptor()
    {
        return metadata;
    }

    @Override
    public int getNullSortKind()
    {
        return nullSortKind;
    }

    @Override
    public DatasourceField findfieldById(int fieldId)
    {
        return fields.get(fieldId);
    }

    /**
     * A result record has neither value generators nor sorting, so these two notifications do
     * nothing here.
     */
    @Override
    public void enableFieldValueGenerator(int fieldIndex, boolean value)
    {
    }

    @Override
    public void notifySortingFieldModified(Object field)
    {
    }

    @Override
    public Row getCurrentRow() throws InformException
    {
        Row row = result().getCurrentRow();
        // A script must call append before reading or writing any field.
        if (row == null)
            throw new InformException("В результат расчетной таблицы не добавлено ни одной записи");
        return row;
    }

    @Override
    public boolean isCurrentRowAvailable() throws InformException
    {
        // Unlike getCurrentRow, this returns false instead of throwing, both before setTable and
        // before the first append.
        return resultRowset != null && resultRowset.getCurrentRow() != null;
    }

    @Override
    public AbstractConnectionManager getDBManager()
    {
        return owner.getDBManager();
    }

    @Override
    public ServerSideHost getHost()
    {
        return owner.getHost();
    }

    @Override
    public boolean internStrings()
    {
        return true;
    }

    @Override
    public ActualPoint getPeriodicBind()
    {
        return actualPoint;
    }
}
