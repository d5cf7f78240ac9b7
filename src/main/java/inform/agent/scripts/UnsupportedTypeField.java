/*
 * A data-source field whose type has no script conversion. getValue returns the row's complex
 * value, or null when the field is empty. An assignment stores the value as it is through
 * setComplex. Every typed getter and setter throws an InformException naming the field and its
 * type, and isCompatibleValue is false for every value.
 */
package inform.agent.scripts;

import inform.adt.InformException;
import inform.agent.db.FieldDescriptor;
import inform.agent.db.RowsetAccessor;

import org.mozilla.javascript.Scriptable;

/**
 * Поле, тип которого скрипт не преобразует (геометрия, вариант ...): доступны только пустота
 * и значение записи как есть; преобразования в строку, число, дату и логическое значение - ошибка.
 */
public class UnsupportedTypeField extends DatasourceField
{
    UnsupportedTypeField(FieldDescriptor desc, RowsetAccessor ra)
    {
        super(desc, ra);
    }

    @Override
    public Object getValue() throws Exception
    {
        // getIsNull is checked first, so an empty field returns null without reading the complex
        // value.
        return getIsNull() ? null : ra.getCurrentRow().getComplex(desc.getIndex());
    }

    @Override
    public String getAsString() throws InformException
    {
        throw unsupported();
    }

    @Override
    public void setAsString(String value) throws InformException
    {
        throw unsupported();
    }

    @Override
    public double getAsNumber() throws InformException
    {
        throw unsupported();
    }

    @Override
    public void setAsNumber(Double value) throws InformException
    {
        throw unsupported();
    }

    @Override
    public boolean getAsBoolean() throws InformException
    {
        throw unsupported();
    }

    @Override
    public void setAsBoolean(boolean value) throws InformException
    {
        throw unsupported();
    }

    @Override
    public Scriptable getAsDate() throws InformException
    {
        throw unsupported();
    }

    @Override
    public void setAsDate(Scriptable value) throws InformException
    {
        throw unsupported();
    }

    @Override
    public boolean isCompatibleValue(Object value)
    {
        return false;
    }

    // значение записывается как есть
    @Override
    protected void assignNotNullValue(Object value)
    {
        // notifyModified runs only when setComplex returns true.
        if (ra.getCurrentRow().setComplex(desc.getIndex(), value))
            notifyModified();
    }

    private InformException unsupported()
    {
        // The message gives the field's ident and type, so the script's author can see which field
        // failed.
        return new InformException(String.format("Преобразование значения поля %s типа %s не поддерживается",
                desc.getIdent(), desc.getType()));
    }
}
