package inform.agent.mtd.obj;

import inform.adt.taggedio.ByteArrayOutputStream;
import inform.adt.taggedio.TaggedReader;
import inform.adt.taggedio.TaggedWriter;

import java.io.IOException;

/*
 * Font of a control, a grid column or a report control. The data of its tag is a nested
 * tagged stream with the tags of the style font (formstyle.DStyleFont): 2 name, 3 color, 4 size, 5 style.
 * A font that was set is written whole; a font nobody set is not written.
 */
public class DFont extends DObject {

    public DFont(DProperty object, String name) {
        super(object, name, PO_IF);
    }

    @Override
    public boolean isDefault() {
        return fontName.isEmpty() && color.value == 0 && size.value == 0 && style.value == 0
            && unhandledItems.isEmpty();
    }

    @Override
    public void loadTaggedContent(TaggedReader in) throws IOException {
        TaggedReader sin = in.getStreamReader();
        while (sin.next()) {
            switch (sin.getCurrentTag()) {
                case 2: fontName.loadTaggedContent(sin); break;
                case 3: color.loadTaggedContent(sin); break;
                case 4: size.loadTaggedContent(sin); break;
                case 5: style.loadTaggedContent(sin); break;
                default: addUnhandled().loadTaggedContent(sin); break;
            }
        }
    }

    @Override
    public void storeTaggedContent(TaggedWriter out) throws IOException {
        // unknown tags first, as the style font writes its flag (tag 1) before the name
        for (RawObject item : unhandledItems)
            item.storeTaggedContent(out);
        fontName.storeTaggedContentAs(2, out);
        color.storeTaggedContentAs(3, out);
        size.storeTaggedContentAs(4, out);
        style.storeTaggedContentAs(5, out);
    }

    @Override
    public void storeTaggedContentAs(int tag, TaggedWriter out) throws IOException {
        if (!isStorable() || isDefault())
            return;
        ByteArrayOutputStream data = new ByteArrayOutputStream();
        TaggedWriter stream = new TaggedWriter(data);
        storeTaggedContent(stream);
        stream.flush();
        out.putRaw(tag, data);
    }

    protected final DPropertyString fontName = new DPropertyString(this, "fontName", 0);
    protected final DPropertyEnum color = new DPropertyEnum(this, "color", PO_HEX_FORMAT | PO_INT32, 0, DColors.VALUES, DColors.NAMES);
    protected final DPropertyInt size = new DPropertyInt(this, "size", PO_INT32);
    protected final DPropertyEnumSet style = new DPropertyEnumSet(this, "style", PO_INT8, 0, FONT_STYLE_NAMES);
}
