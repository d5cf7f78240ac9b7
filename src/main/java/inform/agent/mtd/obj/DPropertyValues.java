/*
 * List property whose elements are converted according to the current value of the DPropertyEnum
 * passed at construction. Script input replaces the whole list: an array is converted element by
 * element, and a single value becomes a one-element list. The DSL text writes the list back in
 * brackets, and an empty list is the default.
 */
package inform.agent.mtd.obj;

import inform.adt.NumberConverter;
import inform.agent.db.types.ValueCaster;

import java.util.ArrayList;

import org.mozilla.javascript.NativeArray;
import org.mozilla.javascript.Undefined;

/*
 * List of values of the data type held by another property (DATA_TYPE_*); the owner stores
 * the values in its tagged content, the DSL shows them as an array.
 */
public class DPropertyValues extends DProperty {

    public DPropertyValues(DProperty object, String name, DPropertyEnum dataType) {
        super(object, name, PO_IF);
        this.dataType = dataType;
    }

    public void clear() {
        value.clear();
    }

    @Override
    public boolean isDefault() {
        return value.isEmpty();
    }

    @Override
    protected void doAssign(DItem source) {
        if (checkAssignType(source, getClass())) {
            value.clear();
            // The elements are copied into this property's own list, so the two lists are separate
            // though the element objects are shared.
            value.addAll(((DPropertyValues)source).value);
        }
    }

    @Override
    public void loadScriptValue(Object obj) {
        value.clear();
        if (obj instanceof NativeArray) {
            for (Object item : ((NativeArray)obj).toArray())
                value.add(cast(item));
        } else
            value.add(cast(obj));
    }

    @Override
    public int storeTextContent(int textOptions, StringBuilder out, int level, boolean needComma) {
        StringBuilder s = addName(textOptions, addTextShiftLn(textOptions, out, level), name, COLON).append('[');
        for (int i = 0; i < value.size(); ++i) {
            if (i != 0)
                s.append(COMMA);
            Object item = value.get(i);
            // Strings are quoted through textContentAddString and Doubles formatted by
            // NumberConverter; Integers and nulls are appended as they print.
            if (item instanceof String)
                textContentAddString(s, (String)item);
            else if (item instanceof Double)
                s.append(NumberConverter.doubleToString((Double)item));
            else
                s.append(item);
        }
        addComma(s.append(']'), needComma);
        return 1;
    }

    @Override
    public int storeSpec(int textOptions, StringBuilder out, int level, boolean needComma) {
        addComma(textContentAddPropName(textOptions, out, level, this.name, "array"), needComma);
        return 1;
    }

    // a script value as the Java value of the data type
    private Object cast(Object item) {
        // null and Undefined become null elements, which stay in the list and print as null.
        if (item == null || item instanceof Undefined)
            return null;
        // The data type is read at conversion time, so changing it later leaves existing elements
        // as they were converted.
        switch (dataType.value) {
            case DATA_TYPE_INTEGER:
                return ValueCaster.toInt(item);
            case DATA_TYPE_BOOLEAN:
                // Booleans are kept as Integer: true becomes 1, false becomes 0.
                return ValueCaster.toBoolean(item) ? 1 : 0;
            case DATA_TYPE_STRING:
            case DATA_TYPE_UNICODE:
                return ValueCaster.toString(item);
            default:
                // Any other data type, such as float or date, becomes a Double.
                return ValueCaster.toDouble(item);
        }
    }

    public final ArrayList<Object> value = new ArrayList<>();
    protected final DPropertyEnum dataType;
}
