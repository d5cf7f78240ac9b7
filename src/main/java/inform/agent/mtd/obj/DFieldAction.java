package inform.agent.mtd.obj;

import inform.adt.taggedio.TaggedReader;
import inform.adt.taggedio.TaggedWriter;

import java.io.IOException;

/*
 * Custom action of a form or report launcher (the sub-stream written when its action is not 0).
 * Its layout is not known here: the tags are kept as read and written back unchanged.
 */
public class DFieldAction extends DObject {

    public DFieldAction(DProperty object, String name) {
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
