/*
 * Exposes one column of a rowset's current row to scripts as a typed field, reading and writing
 * through the RowsetAccessor instead of caching a value. Numeric descriptors keep the value in the
 * row as a double via getNumeric/setNumeric, and all others keep it as an object via
 * getComplex/setComplex. Each getter and setter branches on desc.isNumeric() to pick the store and
 * converts with ValueCaster or NumberConverter. A missing current row or a set null flag makes the
 * field null, and the getters then return neutral values. A setter whose row write reports a
 * change calls notifyModified, and createInstance picks the subclass by data type and attaches the
 * script scope.
 */
package inform.agent.scripts;

import inform.adt.DateTime;
import inform.adt.InformException;
import inform.adt.NumberConverter;
import inform.agent.db.FieldDescriptor;
import inform.agent.db.Row;
import inform.agent.db.RowsetAccessor;
import inform.agent.db.types.DataType;
import inform.agent.db.types.ValueCaster;

import java.util.Date;

import org.mozilla.javascript.Context;
import org.mozilla.javascript.Scriptable;
import org.mozilla.javascript.Undefined;

/**
 * Поле текущей записи источника данных для скрипта: значение и его представления
 * (asString, asNumber, asDate, asBoolean). Числовые типы хранятся в записи как число, строки - как объект.
 * Поля особых типов (дата, blob, файл, неподдерживаемые) - наследники, их создает {@link #createInstance}.
 */
public class DatasourceField extends DatasetField
{
    /**
     * Column metadata: the index into the row, the data type, and the ident used in error
     * messages.
     */
    protected final FieldDescriptor desc;
    /**
     * Source of the current row; the field stores nothing itself, so moving the accessor to
     * another row changes what every getter returns.
     */
    protected final RowsetAccessor ra;

    DatasourceField(FieldDescriptor desc, RowsetAccessor ra)
    {
        this.desc = desc;
        this.ra = ra;
    }

    /**
     * Создать поле скрипта по типу поля таблицы.
     */
    public static DatasourceField createInstance(SSContext ssContext, Scriptable scope, FieldDescriptor desc, Task task, RowsetAccessor ra)
    {
        DatasourceField field;
        // DATE_TIME, BLOB and FILE get their own subclasses, GEOMETRY, VARIANT and NONE share
        // UnsupportedTypeField, and every other type, numeric or text, uses this base class.
        switch (desc.getType())
        {
            case DATE_TIME:
                field = new DateField(desc, ra);
                break;
            case BLOB:
                field = new BlobField(desc, ra);
                break;
            case FILE:
                field = new BlobFileField(desc, ra);
                break;
            case GEOMETRY:
            case VARIANT:
            case NONE:
                field = new UnsupportedTypeField(desc, ra);
                break;
            default:
                field = new DatasourceField(desc, ra);
                break;
        }
        // The parent scope lets the field reach script globals, such as the Date constructor that
        // getAsDate looks up through this object.
        field.setParentScope(scope);
        return field;
    }

    @Override
    public String getClassName()
    {
        return "DatasourceField";
    }

    public FieldDescriptor getDescriptor()
    {
        return desc;
    }

    @Override
    public DataType getDataType()
    {
        return desc.getType();
    }

    @Override
    public boolean getIsNull()
    {
        // The availability check comes first, so getCurrentRow is never called when there is no
        // row; a missing row reads as null.
        return !ra.isCurrentRowAvailable() || ra.getCurrentRow().getNullFlag(desc.getIndex());
    }

    @PropertyTag
    public Object getValue() throws Exception
    {
        if (getIsNull())
            return null;
        Row row = ra.getCurrentRow();
        if (!desc.isNumeric())
            return row.getComplex(desc.getIndex());
        double value = row.getNumeric(desc.getIndex());
        // BOOLEAN is stored as a number, and any nonzero double reads as true (2.0 gives true);
        // other numeric types come back as a boxed Double.
        return desc.getType() == DataType.BOOLEAN ? (Object)(value != 0d) : (Object)value;
    }

    /**
     * Присвоить значение; null и undefined очищают поле.
     */
    public void setValue(Object value)
    {
        // Clearing notifies only when setNullFlag reports a change, so clearing an already null
        // field stays silent.
        if (value == null || value == Undefined.instance)
        {
            if (ra.getCurrentRow().setNullFlag(desc.getIndex()))
                notifyModified();
        }
        else if (isCompatibleValue(value))
            assignNotNullValue(value);
        else
            throw new InformException(String.format("Значение несовместимо с типом поля %s", desc.getIdent()));
    }

    @PropertyTag
    public String getAsString() throws InformException
    {
        // A null field reads as an empty string, so asString cannot tell null from ""; use isNull
        // for that.
        if (getIsNull())
            return "";
        Row row = ra.getCurrentRow();
        if (!desc.isNumeric())
            return ValueCaster.toString(row.getComplex(desc.getIndex()));
        return NumberConverter.doubleToString(row.getNumeric(desc.getIndex()));
    }

    public void setAsString(String value) throws InformException
    {
        // Text given to a numeric column is parsed by ValueCaster.toNumber, then goes through
        // setNumeric, which rejects NaN and infinity.
        if (desc.isNumeric())
            setNumeric(ValueCaster.toNumber(value).doubleValue());
        else if (ra.getCurrentRow().setComplex(desc.getIndex(), value))
            notifyModified();
    }

    @PropertyTag
    public double getAsNumber() throws InformException
    {
        // A null field reads as 0, whatever the column type.
        if (getIsNull())
            return 0d;
        Row row = ra.getCurrentRow();
        if (desc.isNumeric())
            return row.getNumeric(desc.getIndex());
        return ValueCaster.toDouble(row.getComplex(desc.getIndex()));
    }

    public void setAsNumber(Double value) throws InformException
    {
        // The check runs before the branch, so NaN or infinity is rejected for text columns too,
        // rather than being stored as text.
        checkNumberValue(value);
        if (desc.isNumeric())
            setNumeric(value);
        else if (ra.getCurrentRow().setComplex(desc.getIndex(), NumberConverter.doubleToString(value)))
            notifyModified();
    }

    @PropertyTag
    public boolean getAsBoolean() throws InformException
    {
        if (getIsNull())
            return false;
        Row row = ra.getCurrentRow();
        if (desc.isNumeric())
            return row.getNumeric(desc.getIndex()) != 0d;
        return ValueCaster.toBoolean(row.getComplex(desc.getIndex()));
    }

    public void setAsBoolean(boolean value) throws InformException
    {
        // A boolean becomes 1 or 0 in numeric columns and the text "1" or "0" in other columns.
        if (desc.isNumeric())
            setNumeric(value ? 1d : 0d);
        else if (ra.getCurrentRow().setComplex(desc.getIndex(), value ? "1" : "0"))
            notifyModified();
    }

    /**
     * In this class a date value is just the stored number; getAsDate and setAsDate go through
     * this pair of methods.
     */
    public double getAsDateValue() throws InformException
    {
        return getAsNumber();
    }

    public void setAsDateValue(double value) throws InformException
    {
        setAsNumber(value);
    }

    @PropertyTag
    public Scriptable getAsDate() throws InformException
    {
        // The stored date value is turned into Unix time by DateTime.toUnixTime before a script
        // Date is built from it.
        Object[] ctorArgs = { DateTime.toUnixTime(getAsDateValue()) };
        return Context.getCurrentContext().newObject(this, "Date", ctorArgs);
    }

    public void setAsDate(Scriptable value) throws InformException
    {
        // The script Date becomes a Java Date, then a date number through ValueCaster.toNumber,
        // and is written through setAsDateValue.
        Date d = (Date)Context.jsToJava(value, Date.class);
        setAsDateValue(ValueCaster.toNumber(d).doubleValue());
    }

    /**
     * Binary access always fails in this class, for both reading and writing.
     */
    public BinaryObject getAsBinary() throws Exception
    {
        throw new InformException(String.format("Поле %s не содержит двоичных данных", desc.getIdent()));
    }

    public void setAsBinary(BinaryObject value) throws Exception
    {
        throw new InformException(String.format("Поле %s не содержит двоичных данных", desc.getIdent()));
    }

    public boolean isCompatibleValue(Object value)
    {
        // Numeric columns accept Number or Boolean, and text columns accept CharSequence or
        // Number; so setValue("5") on a numeric column throws, although setAsString("5") parses
        // it.
        if (desc.isNumeric())
            return value instanceof Number || value instanceof Boolean;
        return value instanceof CharSequence || value instanceof Number;
    }

    protected void assignNotNullValue(Object value)
    {
        if (desc.isNumeric())
            setNumeric(ValueCaster.toDouble(value));
        else if (ra.getCurrentRow().setComplex(desc.getIndex(), ValueCaster.toString(value)))
            notifyModified();
    }

    /**
     * Скопировать значение другого поля в это.
     */
    void assignField(DatasourceField field)
    {
        try
        {
            // A null source is tested first, so its getValue is never called. InformException
            // passes through unchanged, and any other exception is wrapped.
            setValue(field.getIsNull() ? null : field.getValue());
        }
        catch (InformException e)
        {
            throw e;
        }
        catch (Exception e)
        {
            throw InformException.wrap(e);
        }
    }

    /**
     * Значение поля изменено: источник данных узнает об этом (например, чтобы пересортировать записи).
     */
    protected void notifyModified()
    {
        // The accessor gets this field itself, so it can tell which column changed.
        ra.notifySortingFieldModified(this);
    }

    protected void checkNumberValue(Double value)
    {
        // Null, NaN and infinite values are rejected, and the message shows the offending value.
        if (value == null || value.isNaN() || value.isInfinite())
            throw new InformException(String.format("Недопустимое числовое значение %s поля %s", value, desc.getIdent()));
    }

    private void setNumeric(double value)
    {
        // Checked again here because setAsString, setAsBoolean and assignNotNullValue reach
        // setNumeric without calling checkNumberValue first.
        checkNumberValue(value);
        if (ra.getCurrentRow().setNumeric(desc.getIndex(), value))
            notifyModified();
    }
}
