package inform.agent.mtd.obj;

import inform.adt.taggedio.ByteArrayOutputStream;
import inform.adt.taggedio.TaggedReader;
import inform.adt.taggedio.TaggedWriter;

import java.io.IOException;

/*
 * Print settings of a scheme control, a nested tagged stream in the data of its tag.
 * Its layout is not known here: the tags are kept as read and written back unchanged.
 */
public class DFieldPrintSettings extends DObject {

    public DFieldPrintSettings(DProperty object, String name) {
        super(object, name, PO_IF);
    }

    @Override
    public void loadTaggedContent(TaggedReader in) throws IOException {
        while (in.next())
            addUnhandled().loadTaggedContent(in);
    }

    @Override
    public void storeTaggedContent(TaggedWriter out) throws IOException {
        for (RawObject item : unhandledItems)
            item.storeTaggedContent(out);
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
}
