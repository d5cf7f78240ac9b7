package inform.agent.mtd.obj;

import inform.adt.taggedio.TaggedReader;
import inform.adt.taggedio.TaggedWriter;

import java.io.IOException;

/*
 * Properties of the launched form a form launcher overrides: the masks of what it shows and
 * hides explicitly (tags 1 and 2). Other tags are kept as read.
 */
public class DOverrideFormProps extends DObject {

    public DOverrideFormProps(DProperty object, String name) {
        super(object, name, PO_IF);
    }

    @Override
    public void loadTaggedContent(TaggedReader in) throws IOException {
        while (in.next()) {
            switch (in.getCurrentTag()) {
                case 1: explicitShow.loadTaggedContent(in); break;
                case 2: explicitHide.loadTaggedContent(in); break;
                default: addUnhandled().loadTaggedContent(in); break;
            }
        }
    }

    @Override
    public void storeTaggedContent(TaggedWriter out) throws IOException {
        explicitShow.storeTaggedContentAs(1, out);
        explicitHide.storeTaggedContentAs(2, out);
        for (RawObject item : unhandledItems)
            item.storeTaggedContent(out);
    }

    protected final DPropertyInt explicitShow = new DPropertyInt(this, "explicitShow", PO_HEX_FORMAT | PO_INT32 | PO_IF);
    protected final DPropertyInt explicitHide = new DPropertyInt(this, "explicitHide", PO_HEX_FORMAT | PO_INT32 | PO_IF);
}
