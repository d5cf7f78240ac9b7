/*
 * Holds one table record's field values by field index: numeric values in a double array, others
 * as objects, plus per-field null and modified bit sets. Loading from the database fills values
 * without marking them. Setters mark the field and, on the row's first change, register the row
 * with its rowset's connection manager, which reads the flags to build SQL and calls saved() to
 * reset them. Deletion is a separate flag, so a row can be waiting for deletion with no changed
 * fields.
 */
package inform.agent.db;

import inform.adt.collections.DoubleSet;

import java.util.ArrayList;
import java.util.BitSet;
import java.util.Iterator;
import java.util.List;

/**
 * Запись таблицы БД в наборе данных. Изменения записи регистрируются в менеджере
 * подключений набора, который сохраняет их в БД (AbstractConnectionManager.save).
 */
public class DataRow extends Row
{
    private Rowset rowset;
    private TableDescriptor table;
    private double[] numerics;
    private Object[] complexes;
    /**
     * A set bit marks a null field; a null field reads as 0.0 or null, whatever its array slot
     * holds.
     */
    private final BitSet nulls = new BitSet();
    /**
     * A set bit marks a field changed since the last save; an update lists exactly these fields.
     */
    private final BitSet modified = new BitSet();
    private boolean isNew;
    private boolean loaded;
    private boolean markDelete;
    /**
     * Keeps the row modified after markDelete, even with no changed fields, until saved() is
     * called.
     */
    private boolean deleteModified;

    /**
     * @param rowset - набор данных записи
     * @param table  - таблица записи
     * @param id     - идентификатор записи
     * @param isNew  - записи еще нет в БД
     * @param loaded - значения будут заполнены из БД; иначе запись создается для изменения
     *                 отдельных полей по идентификатору
     */
    public DataRow(Rowset rowset, TableDescriptor table, double id, boolean isNew, boolean loaded)
    {
        this.rowset = rowset;
        this.id = id;
        this.isNew = isNew;
        // A new row has no database values to wait for, so it counts as loaded.
        this.loaded = loaded || isNew;
        init(table);
    }

    private void init(TableDescriptor table)
    {
        this.table = table;
        int count = table.getFields().length;
        numerics = new double[count];
        complexes = new Object[count];
        nulls.clear();
        // Every field starts out null until it is loaded or set.
        nulls.set(0, count);
        modified.clear();
        // у новой записи и записи для изменения по идентификатору ключ известен заранее
        FieldDescriptor rid = table.getRecordIdField();
        // Only a new row marks the key as modified, so its insert includes the key. A row edited
        // by id keeps the key out of the update's set list.
        if (rid != null && (isNew || !loaded))
        {
            numerics[rid.getIndex()] = id;
            nulls.clear(rid.getIndex());
            if (isNew)
                modified.set(rid.getIndex());
        }
    }

    /**
     * Заполнение значения при чтении из БД (без признака изменения).
     */
    void load(int index, double value, boolean isNull)
    {
        numerics[index] = value;
        // The value is stored even when isNull is set, but getNumeric then returns 0.0.
        nulls.set(index, isNull);
    }

    void load(int index, Object value)
    {
        complexes[index] = value;
        nulls.set(index, value == null);
    }

    void setId(double id)
    {
        this.id = id;
    }

    private boolean changed(int index)
    {
        // The row registers only on its first change, because after that the manager already holds
        // it.
        boolean first = !isModified();
        modified.set(index);
        FieldDescriptor rid = table.getRecordIdField();
        // Changing the key field also updates id, so setting the key to null makes id 0.0.
        if (rid != null && rid.getIndex() == index)
            id = numerics[index];
        if (first && rowset != null && rowset.dbManager != null)
            rowset.dbManager.rowModified(this);
        return true;
    }

    @Override
    public boolean isRowLoaded()
    {
        return loaded;
    }

    @Override
    public double getNumeric(int index)
    {
        return nulls.get(index) ? 0.0 : numerics[index];
    }

    @Override
    public boolean setNumeric(int index, double value)
    {
        // Writing 0.0 to a null field counts as a change because it clears the null flag. NaN
        // never equals itself, so setting NaN always counts as a change.
        if (!nulls.get(index) && numerics[index] == value)
            return false;
        numerics[index] = value;
        nulls.clear(index);
        return changed(index);
    }

    @Override
    public long getBlobLength(int index)
    {
        Object v = complexes[index];
        if (v instanceof byte[])
            return ((byte[])v).length;
        // A non-array value reports the length of its string form in chars; null reports 0.
        return v == null ? 0L : v.toString().length();
    }

    @Override
    public Object getComplex(int index)
    {
        return complexes[index];
    }

    @Override
    public boolean setComplex(int index, Object value)
    {
        if (value == null)
            return setNullFlag(index);
        // The comparison uses equals, so for byte arrays only the same array instance counts as
        // unchanged.
        if (value.equals(complexes[index]))
            return false;
        complexes[index] = value;
        nulls.clear(index);
        return changed(index);
    }

    @Override
    public boolean getNullFlag(int index)
    {
        return nulls.get(index);
    }

    @Override
    public boolean setNullFlag(int index)
    {
        if (nulls.get(index))
            return false;
        nulls.set(index);
        // Both stores are cleared so that a later read or comparison sees no stale value.
        numerics[index] = 0.0;
        complexes[index] = null;
        return changed(index);
    }

    @Override
    public boolean getModFlag(int index)
    {
        return modified.get(index);
    }

    @Override
    public TableDescriptor getTableDescriptor()
    {
        return table;
    }

    @Override
    public void markDelete()
    {
        if (markDelete)
            return;
        // Registers on the first change just as changed() does, because a delete alone makes the
        // row modified.
        boolean first = !isModified();
        markDelete = true;
        deleteModified = true;
        if (first && rowset != null && rowset.dbManager != null)
            rowset.dbManager.rowModified(this);
    }

    @Override
    public boolean isMarkDelete()
    {
        return markDelete;
    }

    @Override
    public boolean isToBeDeleted()
    {
        // A new row marked for deletion has nothing in the database to delete.
        return markDelete && !isNew;
    }

    @Override
    public boolean isNew()
    {
        return isNew;
    }

    @Override
    public boolean isModified()
    {
        return deleteModified || !modified.isEmpty();
    }

    @Override
    public Iterator<FieldDescriptor> getChangedFieldsIterator()
    {
        List<FieldDescriptor> result = new ArrayList<>();
        FieldDescriptor[] fields = table.getFields();
        for (int i = modified.nextSetBit(0); i >= 0; i = modified.nextSetBit(i + 1))
            result.add(fields[i]);
        return result.iterator();
    }

    @Override
    public boolean isChangedFieldsEquals(DoubleSet changedFields)
    {
        // The sizes must match first; after that, every modified field's id must be in the given
        // set.
        if (changedFields.size() != modified.cardinality())
            return false;
        FieldDescriptor[] fields = table.getFields();
        for (int i = modified.nextSetBit(0); i >= 0; i = modified.nextSetBit(i + 1))
            if (!changedFields.contains(fields[i].getId()))
                return false;
        return true;
    }

    @Override
    public void saved()
    {
        modified.clear();
        deleteModified = false;
        // Once saved, later changes become updates of the stored row.
        isNew = false;
        loaded = true;
    }

    @Override
    public void internalTransferTo(Rowset rowset)
    {
        // Later first changes register with the new rowset's manager.
        this.rowset = rowset;
    }

    @Override
    public void reuse(TableDescriptor tableDescriptor)
    {
        markDelete = false;
        deleteModified = false;
        // Set before init, which uses isNew and loaded to decide whether to preset the key. A
        // reused row that is not new ends up not loaded, so it is treated as a row edited by id.
        loaded = isNew;
        init(tableDescriptor);
    }
}
