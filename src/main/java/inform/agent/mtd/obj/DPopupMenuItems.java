package inform.agent.mtd.obj;

import inform.adt.taggedio.TaggedReader;
import inform.adt.taggedio.TaggedWriter;

import java.io.IOException;

/*
 * Items of a popup menu component.
 * Its layout is not known here: the tags are kept as read and written back unchanged.
 */
public class DPopupMenuItems extends DObject {

    public DPopupMenuItems(DProperty object, String name) {
        super(object, name, PO_IF);
    }

    @Override
    public boolean isEmpty() {
        return unhandledItems.isEmpty();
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
