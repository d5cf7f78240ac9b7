/*
 * A boolean property with a default value. It is read from a tag whose size picks the encoding and
 * written in one of four forms chosen by its options. It can also be copied from another property
 * of the same class, set from a script or printed as DSL.
 */
package inform.agent.mtd.obj;

import inform.adt.taggedio.TaggedReader;
import inform.adt.taggedio.TaggedWriter;
import inform.agent.db.types.ValueCaster;

import java.io.IOException;

public class DPropertyBool extends DProperty {

    public DPropertyBool(DProperty object, String name, int propOptions) {
        this(object, name, propOptions, false);
    }

    public DPropertyBool(DProperty object, String name, int propOptions, boolean defaultValue) {
        super(object, name, propOptions);
        this.defaultValue = defaultValue;
        this.value = defaultValue;
    }

    public boolean getValue() {
        return value;
    }

    public void setValue(boolean value) {
        this.value = value;
    }

    @Override
    public boolean isDefault() {
        // Without PO_IF, the property is never default, so it is written whenever it is storable.
        // With PO_IF, a default of false and a value of false, nothing is written.
        return checkPropOptions(PO_IF) && value == defaultValue;
    }

    /*
     * An empty tag means true (or false with PO_INVERSE_EMPTY_BOOL),
     * otherwise the tag holds a 32-bit or a one byte flag.
     */
    @Override
    public void loadTaggedContent(TaggedReader in) throws IOException {
        // A size of 4 means a 32-bit flag. Any other non-zero size is read as a one-byte boolean.
        switch (in.getCurrentTagSize()) {
            case 0:
                value = !checkPropOptions(PO_INVERSE_EMPTY_BOOL);
                break;
            case 4:
                value = in.getInt() != 0;
                break;
            default:
                value = in.getBoolean();
                break;
        }
    }

    @Override
    public void storeTaggedContentAs(int tag, TaggedWriter out) throws IOException {
        if (!isStorable() || isDefault())
            return;
        // With PO_EMPTY_BOOL, false writes nothing at all, so reading back leaves the value at its
        // initial default. This option is checked before PO_INVERSE_EMPTY_BOOL.
        if (checkPropOptions(PO_EMPTY_BOOL)) {
            if (value)
                out.putEmpty(tag);
        } else if (checkPropOptions(PO_INVERSE_EMPTY_BOOL)) {
            // True writes nothing here, matching loadTaggedContent, where an empty tag under
            // PO_INVERSE_EMPTY_BOOL means false.
            if (!value)
                out.putEmpty(tag);
        } else if (checkPropOptions(PO_INT32))
            out.putInt32(tag, value ? 1 : 0);
        else
            out.putBool(tag, value);
    }

    @Override
    protected void doAssign(DItem source) {
        // A source of another class is not copied.
        if (checkAssignType(source, getClass()))
            value = ((DPropertyBool)source).value;
    }

    @Override
    public void loadScriptValue(Object obj) {
        value = ValueCaster.toBoolean(obj);
    }

    @Override
    public int storeTextContent(int textOptions, StringBuilder out, int level, boolean needComma) {
        addComma(textContentAddProp(textOptions, out, level, name, value), needComma);
        return 1;
    }

    @Override
    public int storeSpec(int textOptions, StringBuilder out, int level, boolean needComma) {
        addComma(textContentAddPropName(textOptions, out, level, this.name, "boolean"), needComma);
        return 1;
    }

    public boolean value;
    protected final boolean defaultValue;
}
