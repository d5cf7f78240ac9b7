package inform.agent.mtd.obj;

import inform.adt.taggedio.TaggedReader;
import inform.adt.taggedio.TaggedWriter;

import java.io.IOException;

/*
 * Save settings of a report launcher in the dynamic template mode (store mode 2).
 * Its layout is not known here: the tags are kept as read and written back unchanged.
 */
public class DFieldSaveSettings extends DObject {

    public DFieldSaveSettings(DProperty object, String name) {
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
}
