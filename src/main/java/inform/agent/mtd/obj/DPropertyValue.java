/*
 * Holds one value whose kind is tracked in type, with the Java object in value. Tagged loading
 * trusts the type set beforehand and reads an int, double or string to match, and storing writes
 * the same kind under the caller's tag, or an empty tag for Null. Script input chooses the type
 * from the JavaScript value itself or, for plain numbers, from the data type given to setDataType.
 * The DSL text prints the value as a literal.
 */
package inform.agent.mtd.obj;

import inform.adt.DateTime;
import inform.adt.NumberConverter;
import inform.adt.taggedio.TaggedReader;
import inform.adt.taggedio.TaggedWriter;
import inform.agent.db.types.DataType;
import inform.agent.db.types.ValueCaster;

import java.io.IOException;

import org.mozilla.javascript.Scriptable;
import org.mozilla.javascript.Undefined;

/*
 * A value of one of several types: the owner reads the type from the tag number and sets it
 * before loading; a script value gets its type from the data type expected (setDataType).
 */
public class DPropertyValue extends DProperty {

    /**
     * Date values are held as doubles and are read and written exactly like Double; only the DSL
     * text differs.
     */
    public enum Type {
        Null,
        Integer,
        Double,
        String,
        Date
    }

    public DPropertyValue(DProperty object, String name, int propOptions) {
        super(object, name, propOptions);
    }

    public Type getType() {
        return type;
    }

    public void setType(Type type) {
        this.type = type;
    }

    /*
     * Integer, Double (also for Date), String or null.
     */
    public Object getValue() {
        return value;
    }

    public void setDataType(DataType dataType) {
        this.dataType = dataType;
    }

    @Override
    public boolean isDefault() {
        // Under PO_IF a Null value is not written at all; without PO_IF it is written as an empty
        // tag.
        return checkPropOptions(PO_IF) && type == Type.Null;
    }

    @Override
    public void loadTaggedContent(TaggedReader in) throws IOException {
        // A type left at Null reads no typed content and sets value to null, so the owner must
        // call setType before loading.
        switch (type) {
            case Integer:
                value = in.getInt();
                break;
            case Double:
            case Date:
                value = in.getDouble();
                break;
            case String:
                value = in.getString();
                break;
            default:
                value = null;
                break;
        }
    }

    @Override
    public void storeTaggedContentAs(int tag, TaggedWriter out) throws IOException {
        if (!isStorable() || isDefault())
            return;
        switch (type) {
            case Integer:
                out.putInt32(tag, (Integer)value);
                break;
            case Double:
            case Date:
                out.putDouble(tag, (Double)value);
                break;
            case String:
                out.putString(tag, (String)value);
                break;
            default:
                out.putEmpty(tag);
                break;
        }
    }

    @Override
    protected void doAssign(DItem source) {
        if (checkAssignType(source, getClass())) {
            DPropertyValue v = (DPropertyValue)source;
            type = v.type;
            // Type and value are copied together so the value always matches its type.
            value = v.value;
        }
    }

    @Override
    public void loadScriptValue(Object obj) {
        // Checks run in order: null or Undefined, then strings, then JavaScript Date objects
        // whatever dataType says, and only after that the expected data type.
        if (obj == null || obj instanceof Undefined) {
            type = Type.Null;
            value = null;
        } else if (obj instanceof CharSequence) {
            type = Type.String;
            value = obj.toString();
        } else if (obj instanceof Scriptable && "Date".equals(((Scriptable)obj).getClassName())) {
            type = Type.Date;
            value = ValueCaster.toDouble(obj);
        } else if (dataType == DataType.INTEGER) {
            type = Type.Integer;
            value = ValueCaster.toInt(obj);
        } else if (dataType == DataType.FLOAT) {
            type = Type.Double;
            value = ValueCaster.toDouble(obj);
        } else if (dataType == DataType.DATE_TIME) {
            type = Type.Date;
            value = ValueCaster.toDouble(obj);
        } else if (dataType == DataType.STRING || dataType == DataType.UNICODE) {
            type = Type.String;
            value = ValueCaster.toString(obj);
        } else {
            // no data type expected: a whole number is an integer
            double d = ValueCaster.toDouble(obj);
            // The int cast detects whole numbers: 3.0 becomes Integer 3, while 2.5, 1e10 and NaN
            // stay Double because the cast does not give back the same value.
            if (d == (int)d) {
                type = Type.Integer;
                value = (int)d;
            } else {
                type = Type.Double;
                value = d;
            }
        }
    }

    @Override
    public int storeTextContent(int textOptions, StringBuilder out, int level, boolean needComma) {
        StringBuilder s = addName(textOptions, addTextShiftLn(textOptions, out, level), name, COLON);
        switch (type) {
            case Integer:
                s.append((int)(Integer)value);
                break;
            case Double:
                s.append(NumberConverter.doubleToString((Double)value));
                break;
            case Date:
                // A Date prints its double followed by a comment with the DateTime text form of
                // that number.
                addComment(s.append(NumberConverter.doubleToString((Double)value)),
                        DateTime.toText((Double)value));
                break;
            case String:
                textContentAddString(s, (String)value);
                break;
            default:
                s.append("null");
                break;
        }
        // The comma is appended to out after the whole literal.
        addComma(out, needComma);
        return 1;
    }

    @Override
    public int storeSpec(int textOptions, StringBuilder out, int level, boolean needComma) {
        addComma(textContentAddPropName(textOptions, out, level, this.name, "value"), needComma);
        return 1;
    }

    protected Type type = Type.Null;
    protected Object value = null;
    /**
     * Null means no expected data type, which sends plain numbers to the whole-number check.
     */
    protected DataType dataType = null;
}
