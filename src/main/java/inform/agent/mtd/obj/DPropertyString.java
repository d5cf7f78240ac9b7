package inform.agent.mtd.obj;

import inform.adt.Strings;
import inform.adt.taggedio.TaggedReader;
import inform.adt.taggedio.TaggedWriter;
import inform.agent.db.types.ValueCaster;

import java.io.IOException;

public class DPropertyString extends DProperty {

    public DPropertyString(DProperty object, String name, int propOptions) {
        this(object, name, propOptions, "");
    }

    public DPropertyString(DProperty object, String name, int propOptions, String defaultValue) {
        super(object, name, propOptions);
        this.defaultValue = defaultValue;
        this.value = defaultValue;
    }

    public String getValue() {
        return value;
    }

    public void setValue(String value) {
        this.value = value;
    }

    /*
     * Script name of a component: it must be unique among the names the owner registers,
     * a name already taken is not assigned.
     */
    public void setScriptName(DComponent owner, String scriptName) {
        DComponent root = owner;
        while (root != null && root.getOwner() != null)
            root = root.getOwner();
        // the name is kept unique by the container of the components (the form); without one it is taken as is
        if (!(root instanceof DComponentContainer))
            value = scriptName;
        else if (owner.canAddUniqueString(scriptName))
            value = owner.addUniqueString(scriptName);
    }

    @Override
    public boolean isEmpty() {
        return Strings.isVoid(value);
    }

    @Override
    public boolean isDefault() {
        return checkPropOptions(PO_IF) && Strings.equalsEmpty(value, defaultValue);
    }

    @Override
    public void loadTaggedContent(TaggedReader in) throws IOException {
        if (checkPropOptions(PO_ANSI))
            value = in.getAnsi();
        else if (checkPropOptions(PO_UNICODE))
            value = in.getUnicode();
        else
            value = in.getString();
    }

    /*
     * PO_ANSI: Cp1251, PO_UNICODE: UTF-16LE, PO_BOM_UTF8: always UTF-8 after the 07 0B mark,
     * otherwise Cp1251 when the text fits it, else marked UTF-8.
     */
    @Override
    public void storeTaggedContentAs(int tag, TaggedWriter out) throws IOException {
        if (!isStorable() || isDefault())
            return;
        String v = value == null ? "" : value;
        if (checkPropOptions(PO_ANSI))
            out.putAnsi(tag, v);
        else if (checkPropOptions(PO_UNICODE))
            out.putUnicode(tag, v);
        else if (checkPropOptions(PO_BOM_UTF8)) {
            byte[] text = v.getBytes(TaggedWriter.UTF8);
            byte[] data = new byte[text.length + 2];
            data[0] = 0x07;
            data[1] = 0x0B;
            System.arraycopy(text, 0, data, 2, text.length);
            out.putRaw(tag, data);
        } else
            out.putString(tag, v);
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
        storeTaggedContentAs(tag, out);
    }

    @Override
    protected void doAssign(DItem source) {
        if (checkAssignType(source, getClass()))
            value = ((DPropertyString)source).value;
    }

    @Override
    public void loadScriptValue(Object obj) {
        value = ValueCaster.toString(obj);
    }

    @Override
    public int storeTextContent(int textOptions, StringBuilder out, int level, boolean needComma) {
        addComma(textContentAddString(addName(textOptions, addTextShiftLn(textOptions, out, level), name, COLON), value), needComma);
        return 1;
    }

    @Override
    public int storeSpec(int textOptions, StringBuilder out, int level, boolean needComma) {
        addComma(textContentAddPropName(textOptions, out, level, this.name, "string"), needComma);
        return 1;
    }

    public String value;
    protected final String defaultValue;
}
