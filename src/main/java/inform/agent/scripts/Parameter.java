/*
 * Script view of one module parameter, holding its values in a list whose first element is what
 * the getters read. setValue converts the input to the parameter's data type, replaces the list
 * with at most one element, clears the ignored flag and marks the parameter modified; setIsIgnored
 * marks it only when the flag actually changes. ParametersList fills the package-private fields
 * while loading, and later calls storeValues on modified parameters to write them back in the
 * value tags it reads.
 */
package inform.agent.scripts;

import inform.adt.InformException;
import inform.adt.taggedio.TaggedWriter;
import inform.agent.db.types.DataType;
import inform.agent.db.types.ValueCaster;

import java.io.IOException;
import java.util.ArrayList;

import org.mozilla.javascript.Undefined;

/**
 * Параметр модуля: идентификатор, имя, тип и значения (у параметра может быть список значений).
 * Скрипт читает и меняет значение; измененные параметры возвращаются вызвавшему модуль.
 */
public class Parameter extends DatasetField
{
    final int id;
    String name;
    DataType dataType;
    boolean ignored;
    int constant;
    int dateFunction;
    /**
     * Empty, or a null first element, means the parameter is null; loading can put several values
     * here, but the getters read only the first.
     */
    final ArrayList<Object> values = new ArrayList<>();
    /**
     * Set by the setters and never cleared in this class; it decides whether ParametersList writes
     * this parameter back.
     */
    boolean modified;

    Parameter(int id)
    {
        this.id = id;
        this.name = "";
        this.dataType = DataType.NONE;
    }

    @Override
    public String getClassName()
    {
        return "Parameter";
    }

    @PropertyTag
    public int getId()
    {
        return id;
    }

    @PropertyTag
    public String getName()
    {
        return name;
    }

    @Override
    public DataType getDataType()
    {
        return dataType;
    }

    @Override
    public boolean getIsNull()
    {
        // Only the first element counts; any later values do not affect nullness.
        return values.isEmpty() || values.get(0) == null;
    }

    @PropertyTag
    public boolean getIsIgnored()
    {
        return ignored;
    }

    public void setIsIgnored(boolean value)
    {
        if (ignored != value)
        {
            ignored = value;
            modified = true;
        }
    }

    /**
     * Первое значение параметра (null, если значения нет).
     */
    @PropertyTag
    public Object getValue()
    {
        return getIsNull() ? null : values.get(0);
    }

    /**
     * Заменить значения параметра одним значением; null и undefined делают параметр пустым.
     */
    public void setValue(Object value)
    {
        values.clear();
        if (value != null && value != Undefined.instance)
            values.add(convert(value));
        // Assigning any value, even null, clears the ignored flag.
        ignored = false;
        modified = true;
    }

    @PropertyTag
    public boolean getAsBoolean()
    {
        // A null parameter reads as false here, 0 from getAsNumber and an empty string from
        // getAsString.
        return !getIsNull() && ValueCaster.toBoolean(values.get(0));
    }

    @PropertyTag
    public double getAsNumber()
    {
        return getIsNull() ? 0d : ValueCaster.toDouble(values.get(0));
    }

    // дата - число дней от 30.12.1899
    public double getAsDateValue()
    {
        return getAsNumber();
    }

    @PropertyTag
    public String getAsString()
    {
        return getIsNull() ? "" : ValueCaster.toString(values.get(0));
    }

    @PropertyTag
    public BinaryObject getAsBinary()
    {
        if (getIsNull())
            return null;
        Object value = values.get(0);
        // BLOB values already hold a BinaryObject and are returned as is; other values are
        // converted to bytes into a new BinaryObject.
        if (value instanceof BinaryObject)
            return (BinaryObject)value;
        return new BinaryObject(ValueCaster.toBytes(value));
    }

    // значение приводится к типу параметра
    private Object convert(Object value)
    {
        // For example, BOOLEAN given true stores the Integer 1, and FLOAT or DATE_TIME store a
        // Double. Any other type keeps a Number or String as given and rejects everything else.
        switch (dataType)
        {
            case INTEGER:
                return ValueCaster.toInt(value);
            case BOOLEAN:
                return ValueCaster.toBoolean(value) ? 1 : 0;
            case STRING:
            case UNICODE:
                return ValueCaster.toString(value);
            case BLOB:
                if (value instanceof BinaryObject)
                    return value;
                return new BinaryObject(ValueCaster.toBytes(value));
            case FLOAT:
            case DATE_TIME:
            case INTERVAL:
            case DIRECTORY:
            case METATREE_NODE:
            case PRIMARY_KEY:
            case BIG_NUMBER:
                return ValueCaster.toDouble(value);
            default:
                if (value instanceof Number || value instanceof String)
                    return value;
                throw new InformException(String.format("Недопустимое значение параметра %s", name));
        }
    }

    /**
     * Записать значения тегами параметров: 0x0a целое, 0x0b вещественное, 0x0c строка, 0x0d дата, 0x0e пусто;
     * список из нескольких значений предваряется тегом 0x0f с их числом.
     */
    void storeValues(TaggedWriter out) throws IOException
    {
        // The ignored flag is written under 0x1a, before the values, and only when it is set.
        if (ignored)
            out.putBool(0x1a, true);
        // The count tag appears only for two or more values; on loading, 0x0f clears the list, so
        // the values that follow make up the new list.
        if (values.size() > 1)
            out.putInt32(0x0f, values.size());
        for (Object value : values)
        {
            // A null element is written as the empty tag 0x0e, whatever the type.
            if (value == null)
                out.putEmpty(0x0e);
            else
                switch (dataType)
                {
                    case INTEGER:
                    // BOOLEAN values, stored as 0 or 1, are written as integers.
                    case BOOLEAN:
                        out.putInt32(0x0a, ValueCaster.toInt(value));
                        break;
                    case STRING:
                    case UNICODE:
                        out.putString(0x0c, ValueCaster.toString(value));
                        break;
                    case DATE_TIME:
                        out.putDouble(0x0d, ValueCaster.toDouble(value));
                        break;
                    case BLOB:
                        // Binary data is written as raw bytes under 0x0c, the same tag used for
                        // strings.
                        BinaryObject binary = (BinaryObject)value;
                        out.putRaw(0x0c, binary.toByteArray());
                        break;
                    default:
                        out.putDouble(0x0b, ValueCaster.toDouble(value));
                        break;
                }
        }
    }
}
