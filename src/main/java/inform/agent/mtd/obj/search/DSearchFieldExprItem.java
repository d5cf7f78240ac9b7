/*
 * Holds one item of a search field expression: a field reference, system field, function,
 * parameter or literal value, plus brace count, type cast, scale and data type. loadScriptContent
 * picks the kind from the keys a script object has and marks at most one value slot as storable.
 * storeTaggedContent writes numbered tags in a fixed order and emits the first storable value
 * slot. storeTextContent first switches storable flags by kind and function, so text output shows
 * only the properties that kind uses. The storable flags are the state these three paths share.
 */
package inform.agent.mtd.obj.search;

import inform.adt.taggedio.TaggedWriter;
import inform.agent.db.sql.engine.FieldExpression;
import inform.agent.db.sql.engine.Function;
import inform.agent.db.types.DataType;
import inform.agent.db.types.ValueCaster;
import inform.agent.mtd.obj.DItem;
import inform.agent.mtd.obj.DObject;
import inform.agent.mtd.obj.DProperty;
import inform.agent.mtd.obj.DPropertyBool;
import inform.agent.mtd.obj.DPropertyDateTime;
import inform.agent.mtd.obj.DPropertyDouble;
import inform.agent.mtd.obj.DPropertyEnum;
import inform.agent.mtd.obj.DPropertyInt;
import inform.agent.mtd.obj.DPropertyString;

import java.io.IOException;

import org.mozilla.javascript.ScriptableObject;

public class DSearchFieldExprItem extends DObject {

    /**
     * Script names for the kind enum property.
     */
    public static final String[] KIND_NAMES = { "field", "function", "value", "parameter", "systemField", "typedValue" };

    /**
     * Script names for the typeCast enum property.
     */
    public static final String[] TYPE_CAST_NAMES = { "", "bool", "number" };

    public DSearchFieldExprItem(DProperty object) {
        super(object, null, 288);
    }

    /**
     * Works out kind and dataType from which keys the script object has, then calls the base
     * class. Precedence is entry, then function, then parameter; with none of these the item is a
     * literal. For example, a source holding only valueInt gets kind Value and dataType INTEGER.
     * If it also has typedValue, the kind is TypedValue instead.
     */
    @Override
    public void loadScriptContent(ScriptableObject source) {
        // Set when the item carries a literal whose type must be found from the value keys.
        boolean checkValue = false;
        // Read first so the value branches below can choose TypedValue over Value.
        if (source.has(typedValue.getPropName(), null)) {
            typedValue.setValue(true);
        }
        if (source.has(entry.getPropName(), null)) {
            int entryId = ValueCaster.toInt(source.get(entry.getPropName(), null));
            // An entry id of -10 selects SystemField; any other id gives a plain Field reference.
            kind.setValue((entryId != -10) ? FieldExpression.Kind.Field.toInt() : FieldExpression.Kind.SystemField.toInt());
        } else if (source.has(function.getPropName(), null)) {
            kind.setValue(FieldExpression.Kind.Function.toInt());
            function.loadScriptValue(source.get(function.getPropName(), null));
            // NotNullValue and Inline take a literal argument, so its value type is resolved
            // below; other functions skip that step.
            switch (Function.fromInt(function.getValue())) {
                case NotNullValue:
                case Inline:
                    checkValue = true;
                    break;
            }
        } else if (source.has(parameter.getPropName(), null)) {
            kind.setValue(FieldExpression.Kind.Parameter.toInt());
        } else {
            checkValue = true;
        }
        // Value keys are tried in a fixed order and only the first key found counts. Its slot is
        // made storable so storeTaggedContent writes it.
        if (checkValue) {
            if (source.has(valueInt.getPropName(), null)) {
                // Only a kind still at 0 is replaced, so a kind already set to a nonzero value by
                // an earlier branch is kept.
                if (kind.getValue() == 0) {
                    kind.setValue((typedValue.getValue()) ? FieldExpression.Kind.TypedValue.toInt() : FieldExpression.Kind.Value.toInt());
                }
                dataType.setValue(DataType.INTEGER.toInt());
                valueInt.setStorable(true);
            } else if (source.has(valueBool.getPropName(), null)) {
                if (kind.getValue() == 0) {
                    kind.setValue((typedValue.getValue()) ? FieldExpression.Kind.TypedValue.toInt() : FieldExpression.Kind.Value.toInt());
                }
                dataType.setValue(DataType.BOOLEAN.toInt());
                valueBool.setStorable(true);
            } else if (source.has(valueDouble.getPropName(), null)) {
                if (kind.getValue() == 0) {
                    kind.setValue((typedValue.getValue()) ? FieldExpression.Kind.TypedValue.toInt() : FieldExpression.Kind.Value.toInt());
                }
                dataType.setValue(DataType.FLOAT.toInt());
                valueDouble.setStorable(true);
            } else if (source.has(valueDateTime.getPropName(), null)) {
                if (kind.getValue() == 0) {
                    kind.setValue((typedValue.getValue()) ? FieldExpression.Kind.TypedValue.toInt() : FieldExpression.Kind.Value.toInt());
                }
                dataType.setValue(DataType.DATE_TIME.toInt());
                valueDateTime.setStorable(true);
            } else if (source.has(valueString.getPropName(), null)) {
                if (kind.getValue() == 0) {
                    kind.setValue((typedValue.getValue()) ? FieldExpression.Kind.TypedValue.toInt() : FieldExpression.Kind.Value.toInt());
                }
                dataType.setValue(DataType.STRING.toInt());
                valueString.setStorable(true);
            } else {
                // With no typed value key the item falls back to the untyped value string with
                // dataType 0. The tagged readers use that 0 to route tag 12 into value rather than
                // valueString.
                if (kind.getValue() == 0) {
                    kind.setValue(FieldExpression.Kind.Value.toInt());
                }
                dataType.setValue(0);
                value.setStorable(true);
            }
        }
        // Runs after kind, dataType and the storable flags are settled.
        super.loadScriptContent(source);
    }

    @Override
    protected void doAssign(DItem obj) {
        super.doAssign(obj);

        DSearchFieldExprItem source = (DSearchFieldExprItem)obj;
        kind.assign(source.kind);
        dataType.assign(source.dataType);
        scale.setStorable(true);
        value.setStorable(source.value.isStorable());
        valueInt.setStorable(source.valueInt.isStorable());
        valueBool.setStorable(source.valueBool.isStorable());
        valueDouble.setStorable(source.valueDouble.isStorable());
        valueDateTime.setStorable(source.valueDateTime.isStorable());
        valueString.setStorable(source.valueString.isStorable());
    }

    /**
     * Writes kind 7, braceCount 3, entry 4, field 5, function 6, parameter 16 and typeCast 17,
     * then the optional dataType 18 and scale 15, then one value. Tag 7 goes first because the
     * readers start a new item on it. dataType comes before the value because readers route tag 12
     * by dataType.
     */
    @Override
    public void storeTaggedContent(TaggedWriter out) throws IOException {
        kind.storeTaggedContentAs(7, out);
        braceCount.storeTaggedContentAs(3, out);
        entry.storeTaggedContentAs(4, out);
        field.storeTaggedContentAs(5, out);
        function.storeTaggedContentAs(6, out);
        parameter.storeTaggedContentAs(16, out);
        typeCast.storeTaggedContentAs(17, out);
        // dataType is written only for TypedValue items, so for other kinds a reader sees no tag
        // 18.
        if (kind.getValue() == FieldExpression.Kind.TypedValue.toInt()) {
            dataType.storeTaggedContentAs(18, out);
        }
        // Only Trunc and RoundTo carry a scale.
        if ((function.getValue() == Function.Trunc.toInt()) || (function.getValue() == Function.RoundTo.toInt())) {
            scale.storeTaggedContentAs(15, out);
        }
        // Only the first storable slot is written, checked in the order int, bool, double,
        // date-time, string, untyped value.
        if (valueInt.isStorable()) {
            valueInt.storeTaggedContentAs(10, out);
        } else if (valueBool.isStorable()) {
            // A boolean goes out as Int32 1 or 0 under the same tag 10 as an integer; readers tell
            // the two apart by data type.
            out.putInt32(10, (valueBool.getValue())?1:0);
        } else if (valueDouble.isStorable()) {
            valueDouble.storeTaggedContentAs(11, out);
        } else if (valueDateTime.isStorable()) {
            valueDateTime.storeTaggedContentAs(13, out);
        } else if (valueString.isStorable()) {
            valueString.storeTaggedContentAs(12, out);
        } else if (value.isStorable()) {
            // The untyped value shares tag 12 with valueString.
            value.storeTaggedContentAs(12, out);
        }
    }

    /**
     * Limits text output for single-argument functions: entry, field and typeCast are hidden. A
     * valid parameter is shown and hides typedValue and every value slot. Otherwise the parameter
     * is hidden and the value slots keep their flags.
     */
    private void updateFunctionArg() {
        entry.setStorable(false);
        field.setStorable(false);
        typeCast.setStorable(false);
        if (parameter.isValid()) {
            parameter.setStorable(true);
            typedValue.setStorable(false);
            value.setStorable(false);
            valueBool.setStorable(false);
            valueInt.setStorable(false);
            valueDouble.setStorable(false);
            valueDateTime.setStorable(false);
            valueString.setStorable(false);
        } else {
            parameter.setStorable(false);
        }
    }

    /**
     * Sets storable flags by kind and function before the base class writes the text, so the
     * output holds only the properties the item uses. These flags stay on the object after the
     * call.
     */
    @Override
    public int storeTextContent(int textOptions, StringBuilder out, int level, boolean needComma) {

        // typedValue is shown, and forced true, only for TypedValue items.
        if (kind.getValue() == FieldExpression.Kind.TypedValue.toInt()) {
            typedValue.setStorable(true);
            typedValue.setValue(true);
        } else {
            typedValue.setStorable(false);
        }
        // Scale is hidden first and shown again only for RoundTo and Trunc.
        scale.setStorable(false);
        if (kind.getValue() == FieldExpression.Kind.Function.toInt()) {
            switch (Function.fromInt(function.getValue())) {
                case NotNullValue:
                case Inline:
                    updateFunctionArg();
                    break;
                case RoundTo:
                case Trunc:
                    updateFunctionArg();
                    // A parameter takes the place of the scale, so scale is shown only while the
                    // parameter is not.
                    scale.setStorable(!parameter.isStorable());
                    break;
                // Any other function shows none of the argument properties.
                default:
                    entry.setStorable(false);
                    field.setStorable(false);
                    parameter.setStorable(false);
                    typeCast.setStorable(false);
                    typedValue.setStorable(false);
                    value.setStorable(false);
                    valueBool.setStorable(false);
                    valueInt.setStorable(false);
                    valueDouble.setStorable(false);
                    valueDateTime.setStorable(false);
                    valueString.setStorable(false);
                    break;
            }
        }

        return super.storeTextContent(textOptions, out, level, needComma);
    }

    protected final DPropertyEnum kind = new DPropertyEnum(this, "kind", 32772, DSearchFieldExprItem.KIND_NAMES);

    protected final DPropertyInt braceCount = new DPropertyInt(this, "braceCount", 32770);
    protected final DPropertySearchEntry entry = new DPropertySearchEntry(this, "entry", 2);
    protected final DPropertySearchField field = new DPropertySearchField(this, "field", 2, entry);
    protected final DPropertySearchField parameter = new DPropertySearchField(this, "parameter", 2,DPropertySearchField.Kind.Parameter);
    protected final DPropertyEnum typeCast = new DPropertyEnum(this, "typeCast", 32770, DSearchFieldExprItem.TYPE_CAST_NAMES);
    /**
     * Holds a Function code, compared against Function.toInt values when storing and reading.
     */
    protected final DPropertyEnum function = new DPropertyEnum(this, "func", 8421378, DSearch.FUNCTION_NAMES);
    protected final DPropertyInt scale = new DPropertyInt(this, "scale", 32776);

    /**
     * Holds a DataType code, or 0 for an untyped value.
     */
    protected final DPropertyEnum dataType = new DPropertyEnum(this, "dataType", 32774, DSearchFieldExprItem.DATA_TYPE_VALUES, DSearchFieldExprItem.DATA_TYPE_NAMES);
    protected final DPropertyBool typedValue = new DPropertyBool(this, "typedValue", 32776);
    /**
     * The load paths mark one of the value slots below as storable, and storeTaggedContent writes
     * the first storable one.
     */
    protected final DPropertyBool valueBool = new DPropertyBool(this, "valueBool", 32776);
    protected final DPropertyInt valueInt = new DPropertyInt(this, "valueInt", 32776);
    protected final DPropertyDouble valueDouble = new DPropertyDouble(this, "valueDouble", 8);
    protected final DPropertyDateTime valueDateTime = new DPropertyDateTime(this, "valueDateTime", 8);
    protected final DPropertyString valueString = new DPropertyString(this, "valueString", 8);
    protected final DPropertyString value = new DPropertyString(this, "value", 8);
}
