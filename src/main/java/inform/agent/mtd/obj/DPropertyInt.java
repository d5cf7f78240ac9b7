/*
 * Integer property of a metadata object, held in value and compared with a default given at
 * construction. Tagged content is read at the width of the incoming tag and written at the width
 * chosen by PO_INT16, PO_INT8 or PO_BYTE, else 32 bits. A value equal to the default is skipped
 * only under PO_IF. Scripts set it through ValueCaster, and the DSL text prints it in decimal or
 * hex with an optional trailing comment from getComment.
 */
package inform.agent.mtd.obj;

import inform.adt.LittleEndian;
import inform.adt.taggedio.TaggedReader;
import inform.adt.taggedio.TaggedWriter;
import inform.agent.db.types.ValueCaster;

import java.io.IOException;

public class DPropertyInt extends DProperty {

    public DPropertyInt(DProperty object, String name, int propOptions) {
        this(object, name, propOptions, 0);
    }

    public DPropertyInt(DProperty object, String name, int propOptions, int defaultValue) {
        super(object, name, propOptions);
        this.defaultValue = defaultValue;
        this.value = defaultValue;
    }

    public int getValue() {
        return value;
    }

    public void setValue(int value) {
        this.value = value;
    }

    @Override
    public boolean isEmpty() {
        // Emptiness ignores the default: a property whose default is 5 and which holds 0 is empty
        // but not default.
        return value == 0;
    }

    @Override
    public boolean isDefault() {
        return checkPropOptions(PO_IF) && value == defaultValue;
    }

    /*
     * The width of the value is the size of the tag: 4, 2 or 1 byte
     * (a byte is unsigned with PO_BYTE).
     */
    @Override
    public void loadTaggedContent(TaggedReader in) throws IOException {
        switch (in.getCurrentTagSize()) {
            case 1:
                // With PO_BYTE a stored 0xC8 loads as 200; without it the same byte is
                // sign-extended to -56.
                value = checkPropOptions(PO_BYTE) ? in.getByte() & 0xFF : in.getByte();
                break;
            case 2:
                byte[] data = new byte[2];
                in.getRaw(data, 2);
                // The two bytes are read raw and decoded little-endian as a signed short, so FE FF
                // gives -2.
                value = LittleEndian.getShort(data, 0);
                break;
            default:
                // Any tag size other than 1 or 2 is read as a 32-bit int.
                value = in.getInt();
                break;
        }
    }

    @Override
    public void storeTaggedContentAs(int tag, TaggedWriter out) throws IOException {
        if (!isStorable() || isDefault())
            return;
        // PO_INT16 is checked first, and each cast keeps only the low bits: 300 under PO_INT8 or
        // PO_BYTE is written as 44, so values wider than the chosen width do not survive a reload.
        if (checkPropOptions(PO_INT16))
            out.putInt16(tag, (short)value);
        else if (checkPropOptions(PO_INT8) || checkPropOptions(PO_BYTE))
            out.putInt08(tag, (byte)value);
        else
            out.putInt32(tag, value);
    }

    /*
     * Stored "as a stream", the value is the tag itself, followed by the stream, which is empty:
     * the readers take the value from the tag.
     */
    @Override
    public void storeTaggedContent(TaggedWriter out) {
    }

    @Override
    protected void storeTaggedContentStreamPrefix(int tag, TaggedWriter out) throws IOException {
        // The value is written under the stream tag through storeTaggedContentAs, so the same
        // default and width rules apply to the prefix.
        storeTaggedContentAs(tag, out);
    }

    @Override
    protected void doAssign(DItem source) {
        // Only the value is copied; this property keeps its own default and options.
        if (checkAssignType(source, getClass()))
            value = ((DPropertyInt)source).value;
    }

    @Override
    public void loadScriptValue(Object obj) {
        value = ValueCaster.toInt(obj);
    }

    @Override
    public int storeTextContent(int textOptions, StringBuilder out, int level, boolean needComma) {
        if (isHexFormat())
            textContentAddHexProp(textOptions, out, level, name, value);
        else
            textContentAddProp(textOptions, out, level, name, value);
        // The text from getComment is added after the value and before the comma.
        addComma(addComment(out, getComment()), needComma);
        return 1;
    }

    @Override
    public int storeSpec(int textOptions, StringBuilder out, int level, boolean needComma) {
        addComma(textContentAddPropName(textOptions, out, level, this.name, "int"), needComma);
        return 1;
    }

    /*
     * Comment printed after the value in the DSL text, null for none.
     */
    protected String getComment() {
        return null;
    }

    public int value;
    protected int defaultValue;
}
