/*
 * Byte-array property: tagged content is the raw bytes of its tag, and script and DSL text carry
 * the bytes base64-encoded through Base64BinString. Storing is skipped when the array is empty or
 * the property is not storable.
 */
package inform.agent.mtd.obj;

import inform.adt.taggedio.TaggedReader;
import inform.adt.taggedio.TaggedWriter;
import inform.agent.db.types.ValueCaster;
import inform.common.Base64BinString;

import java.io.IOException;

/*
 * Binary content kept as is; base64 text in the DSL. Empty content is the default.
 */
public class DPropertyRaw extends DProperty {

    public DPropertyRaw(DProperty object, String name) {
        super(object, name, PO_IF);
    }

    @Override
    public boolean isDefault() {
        return value.length == 0;
    }

    @Override
    public void loadTaggedContent(TaggedReader in) throws IOException {
        value = in.getRaw();
    }

    @Override
    public void storeTaggedContentAs(int tag, TaggedWriter out) throws IOException {
        if (isStorable() && !isDefault())
            out.putRaw(tag, value);
    }

    @Override
    protected void doAssign(DItem source) {
        if (checkAssignType(source, getClass()))
            value = ((DPropertyRaw)source).value.clone();
    }

    @Override
    public void loadScriptValue(Object obj) {
        // The script value is first turned into a string, then base64-decoded into a new array.
        value = Base64BinString.Decode(ValueCaster.toString(obj));
    }

    @Override
    public int storeTextContent(int textOptions, StringBuilder out, int level, boolean needComma) {
        addComma(textContentAddString(addName(textOptions, addTextShiftLn(textOptions, out, level), name, COLON),
                Base64BinString.Encode(value)), needComma);
        return 1;
    }

    @Override
    public int storeSpec(int textOptions, StringBuilder out, int level, boolean needComma) {
        addComma(textContentAddPropName(textOptions, out, level, this.name, "base64"), needComma);
        return 1;
    }

    /**
     * Starts as an empty array rather than null, so isDefault can read its length before any load.
     */
    public byte[] value = new byte[0];
}
