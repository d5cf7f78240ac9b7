/*
 * A module parameter that is read and written as a flat run of tags inside the parameter list, and
 * printed through its DSL function. DParameters creates one on tag 0x02 and loads the id from that
 * tag. It then hands every later tag to loadTag until the next 0x02. storeTaggedContent writes the
 * id first, so a written record reads back the same way. Default values sit in a list whose tag
 * depends on the data type. Several values are introduced by tag 0x0f.
 */
package inform.agent.mtd.obj;

import inform.adt.taggedio.TaggedReader;
import inform.adt.taggedio.TaggedWriter;
import inform.agent.Core;
import inform.agent.db.types.ValueCaster;

import java.io.IOException;
import java.util.List;

/**
 * Параметр модуля (формы, отчета, расчетного модуля): идентификатор, имя, тип и значения по умолчанию.
 * Теги значений те же, что у привязки параметра (DParametersMap).
 */
public class DParameter extends DObject {

    /**
     * The name is null and the DSL name is set, so the object prints as an array item in the form
     * dsl({...}). Once hidden is not storable, its tag is not written and isDefault does not look
     * at it.
     */
    public DParameter(DProperty object, DParameters.Kind kind, String dsl) {
        super(object, null, PO_ITEM);
        this.dsl = dsl;
        // у параметров расчетного модуля нет пользовательского ввода
        if (kind == DParameters.Kind.Server)
            hidden.setStorable(false);
    }

    /**
     * Записать значение values[index] тегом, соответствующим типу данных; за пределами списка ничего не пишется.
     */
    public static void storeTaggedValue(TaggedWriter out, List<?> values, int index, int dataType) throws IOException {
        // With an empty list and index 0 nothing is written, so an empty list round-trips as no
        // value tags at all.
        if (index >= values.size())
            return;
        Object value = values.get(index);
        // A null entry becomes empty tag 0x0e, which loadTag reads back as a null element.
        if (value == null) {
            out.putEmpty(0x0e);
            return;
        }
        // Integer and boolean values are written as 32-bit tag 0x0a, strings as 0x0c, date-time as
        // double 0x0d, and any other type as double 0x0b. For example, 5 with DATA_TYPE_INTEGER
        // gives putInt32(0x0a, 5).
        switch (dataType) {
            case DATA_TYPE_INTEGER:
            case DATA_TYPE_BOOLEAN:
                out.putInt32(0x0a, ValueCaster.toInt(value));
                break;
            case DATA_TYPE_STRING:
            case DATA_TYPE_UNICODE:
                out.putString(0x0c, ValueCaster.toString(value));
                break;
            case DATA_TYPE_DATE_TIME:
                out.putDouble(0x0d, ValueCaster.toDouble(value));
                break;
            default:
                out.putDouble(0x0b, ValueCaster.toDouble(value));
                break;
        }
    }

    /**
     * Прочитать текущий тег параметра; запись параметра начинается тегом 0x02 (его читает DParameters).
     */
    protected void loadTag(TaggedReader in) throws IOException {
        // Handles one tag only, because the record has no end marker of its own. Tags it does not
        // know are kept raw and written back after the known ones.
        switch (in.getCurrentTag()) {
            case 0x03:
                dataType.loadTaggedContent(in);
                break;
            case 0x04:
                hidden.loadTaggedContent(in);
                break;
            case 0x05:
                notNull.loadTaggedContent(in);
                break;
            case 0x06:
                singleValue.loadTaggedContent(in);
                break;
            case 0x07:
                scriptName.loadTaggedContent(in);
                break;
            case 0x08:
                caption.loadTaggedContent(in);
                break;
            case 0x0a:
                values.value.add(in.getInt());
                break;
            case 0x0b:
                values.value.add(in.getDouble());
                break;
            case 0x0c:
                values.value.add(in.getString());
                break;
            case 0x0d:
                values.value.add(in.getDate(Core.serverTimeZoneHost));
                break;
            case 0x0e:
                values.value.add(null);
                break;
            // The count this tag carries is not read. The list is only reset, so the value tags
            // that follow rebuild the array.
            case 0x0f:
                values.value.clear();
                break;
            case 0x18:
                dateFunction.loadTaggedContent(in);
                break;
            case 0x1a:
                ignored.loadTaggedContent(in);
                break;
            case 0x1c:
                constant.loadTaggedContent(in);
                break;
            default:
                addUnhandled().loadTaggedContent(in);
                break;
        }
    }

    @Override
    public void storeTaggedContent(TaggedWriter out) throws IOException {
        // The id must come first under 0x02. DParameters starts a new parameter on that tag, so
        // any tag written before it would be added to the previous parameter.
        out.putInt32(0x02, id.value);
        dataType.storeTaggedContentAs(0x03, out);
        scriptName.storeTaggedContentAs(0x07, out);
        caption.storeTaggedContentAs(0x08, out);
        hidden.storeTaggedContentAs(0x04, out);
        singleValue.storeTaggedContentAs(0x06, out);
        notNull.storeTaggedContentAs(0x05, out);
        constant.storeTaggedContentAs(0x1c, out);
        dateFunction.storeTaggedContentAs(0x18, out);
        ignored.storeTaggedContentAs(0x1a, out);
        // If values is [1, 2] with an integer type, the output is 0x0f=2, 0x0a=1, 0x0a=2. Reading
        // clears the list on 0x0f and then adds 1 and 2. A single value [7] gives only 0x0a=7.
        int count = values.value.size();
        if (count > 1) {
            out.putInt32(0x0f, count); // массив значений
            for (int index = 0; index < count; ++index)
                storeTaggedValue(out, values.value, index, dataType.value);
        } else
            storeTaggedValue(out, values.value, 0, dataType.value);
        for (RawObject item : unhandledItems)
            item.storeTaggedContent(out);
    }

    /**
     * Public because DParameters loads the id straight from the 0x02 tag.
     */
    public final DPropertyInt id = new DPropertyInt(this, "id", PO_INT32);
    protected final DPropertyString scriptName = new DPropertyString(this, "name", 2097154);
    protected final DPropertyString caption = new DPropertyString(this, "caption", 2097154);
    public final DPropertyEnum dataType = new DPropertyEnum(this, "dataType", PO_INT32, 0, DATA_TYPE_VALUES, DATA_TYPE_NAMES);

    // флаги
    protected final DPropertyBool hidden = new DPropertyBool(this, "hidden", 4098, false);
    protected final DPropertyBool notNull = new DPropertyBool(this, "notNull", 4098, false);
    protected final DPropertyBool singleValue = new DPropertyBool(this, "singleValue", 4098, false);

    // значение по умолчанию
    protected final DPropertyInt constant = new DPropertyInt(this, "constant", 33280);
    protected final DPropertyEnum dateFunction = new DPropertyEnum(this, "dateFunction", 33280, DATE_TIME_FUNCTION_NAMES);
    protected final DPropertyBool ignored = new DPropertyBool(this, "ignored", 4098, false);
    /**
     * The list gets dataType, the same property storeTaggedValue uses to pick a value tag.
     */
    protected final DPropertyValues values = new DPropertyValues(this, "values", dataType);
}
