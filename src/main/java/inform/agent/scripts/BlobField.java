/*
 * Exposes a blob column of the current row to scripts as binary or as text. Reads go through
 * getBytes, which returns null for a null field and accepts either a raw byte array or a
 * BinaryObject stored in the row. Writes store a byte array with setComplex and call
 * notifyModified only when the row reports a change. Text is converted in both directions with
 * TaggedWriter.ANSI.
 */
package inform.agent.scripts;

import inform.adt.InformException;
import inform.adt.taggedio.TaggedWriter;
import inform.agent.db.FieldDescriptor;
import inform.agent.db.RowsetAccessor;

/**
 * Поле двоичных данных (blob), хранящихся в записи: asBinary, а asString - те же байты в кодировке Cp1251.
 */
public class BlobField extends DatasourceField
{
    BlobField(FieldDescriptor desc, RowsetAccessor ra)
    {
        super(desc, ra);
    }

    @Override
    @PropertyTag
    public BinaryObject getAsBinary() throws Exception
    {
        byte[] bytes = getBytes();
        return bytes == null ? null : new BinaryObject(bytes);
    }

    @Override
    public void setAsBinary(BinaryObject value) throws Exception
    {
        // A null or zero-size binary object sets the null flag instead of storing zero bytes, so
        // writing an empty blob and reading it back gives null.
        if (value == null || value.getSize() == 0)
        {
            if (ra.getCurrentRow().setNullFlag(desc.getIndex()))
                notifyModified();
        }
        else if (ra.getCurrentRow().setComplex(desc.getIndex(), value.toByteArray()))
            notifyModified();
    }

    @Override
    public Object getValue() throws Exception
    {
        return getAsBinary();
    }

    @Override
    public String getAsString() throws InformException
    {
        byte[] bytes = getBytes();
        // A null field read as text gives an empty string, not null.
        return bytes == null ? "" : new String(bytes, TaggedWriter.ANSI);
    }

    @Override
    public void setAsString(String value) throws InformException
    {
        // An empty string stores a zero-length byte array here, whereas setAsBinary with zero
        // bytes sets the field to null.
        if (ra.getCurrentRow().setComplex(desc.getIndex(), value.getBytes(TaggedWriter.ANSI)))
            notifyModified();
    }

    @Override
    public boolean isCompatibleValue(Object value)
    {
        // Only binary objects and character sequences count as compatible, and any CharSequence is
        // written through its toString.
        return value instanceof BinaryObject || value instanceof CharSequence;
    }

    @Override
    protected void assignNotNullValue(Object value)
    {
        if (value instanceof BinaryObject)
        {
            try
            {
                setAsBinary((BinaryObject)value);
            }
            catch (Exception e)
            {
                // setAsBinary declares Exception, so it is wrapped to let assignNotNullValue throw
                // without a checked clause.
                throw InformException.wrap(e);
            }
        }
        else
            setAsString(value.toString());
    }

    // значение записи: массив байтов или двоичный объект скрипта
    private byte[] getBytes()
    {
        if (getIsNull())
            return null;
        Object value = ra.getCurrentRow().getComplex(desc.getIndex());
        if (value instanceof BinaryObject)
            return ((BinaryObject)value).toByteArray();
        // Any value that is not a BinaryObject is taken to be a byte array.
        return (byte[])value;
    }
}
