/*
 * Answers each Row call from the wrapped ParametersList: every read looks up
 * parameters.get(index), and a missing parameter counts the same as one holding null. Every setter
 * returns false and every lifecycle method does nothing, so the record always looks loaded,
 * unchanged and not new. Callers that need field metadata get no table descriptor from it.
 */
package inform.agent.db;

import inform.adt.collections.DoubleSet;
import inform.agent.scripts.Parameter;
import inform.agent.scripts.ParametersList;

import java.util.Collections;
import java.util.Iterator;

/**
 * Единственная запись источника параметров (ParametersRowset): значение поля с номером index -
 * значение параметра с идентификатором index. Запись только для чтения: изменения
 * выполняются через сами параметры.
 */
public class ParmetersRow extends Row
{
    private final ParametersList parameters;

    public ParmetersRow(ParametersList parameters)
    {
        this.parameters = parameters;
    }

    @Override
    public boolean isRowLoaded()
    {
        return true;
    }

    @Override
    public double getNumeric(int index)
    {
        Parameter p = parameters.get(index);
        // A missing and a null parameter both give 0.0, so only getNullFlag can tell an empty
        // value from a real zero.
        return p == null || p.getIsNull() ? 0.0 : p.getAsNumber();
    }

    @Override
    public boolean setNumeric(int index, double value)
    {
        // Under the Row contract, false means "value did not change", so writes through the record
        // never mark anything modified.
        return false;
    }

    @Override
    public long getBlobLength(int index)
    {
        Object v = getComplex(index);
        // This is the length in characters of the string from getComplex, not a byte count: a
        // parameter "abc" gives 3, and a missing or null one gives 0.
        return v == null ? 0L : v.toString().length();
    }

    @Override
    public Object getComplex(int index)
    {
        Parameter p = parameters.get(index);
        return p == null || p.getIsNull() ? null : p.getAsString();
    }

    @Override
    public boolean setComplex(int index, Object value)
    {
        return false;
    }

    @Override
    public boolean getNullFlag(int index)
    {
        Parameter p = parameters.get(index);
        return p == null || p.getIsNull();
    }

    @Override
    public boolean setNullFlag(int index)
    {
        return false;
    }

    @Override
    public boolean getModFlag(int index)
    {
        return false;
    }

    @Override
    public TableDescriptor getTableDescriptor()
    {
        // There is no table behind this record, so code that reads field descriptors from a row
        // must handle null here.
        return null;
    }

    @Override
    public void markDelete()
    {
    }

    @Override
    public boolean isMarkDelete()
    {
        return false;
    }

    @Override
    public boolean isToBeDeleted()
    {
        return false;
    }

    @Override
    public boolean isNew()
    {
        return false;
    }

    @Override
    public boolean isModified()
    {
        return false;
    }

    @Override
    public Iterator<FieldDescriptor> getChangedFieldsIterator()
    {
        return Collections.emptyIterator();
    }

    @Override
    public boolean isChangedFieldsEquals(DoubleSet changedFields)
    {
        // The record never has changed fields, so it matches only an empty set.
        return changedFields.size() == 0;
    }

    @Override
    public void saved()
    {
    }

    @Override
    public void internalTransferTo(Rowset rowset)
    {
    }

    @Override
    public void reuse(TableDescriptor tableDescriptor)
    {
    }
}
