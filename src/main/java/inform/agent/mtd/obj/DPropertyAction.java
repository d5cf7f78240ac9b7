package inform.agent.mtd.obj;

import inform.adt.LittleEndian;
import inform.adt.taggedio.TaggedReader;
import inform.adt.taggedio.TaggedWriter;

import java.io.IOException;

/*
 * Action executed by a control: the namespace of the action (ACTION_NAMESPACES) and its id there.
 * Both are stored in one tag as two 32-bit integers.
 */
public class DPropertyAction extends DObject {

    public DPropertyAction(DProperty object, String name) {
        super(object, name, PO_IF);
    }

    @Override
    public void loadTaggedContent(TaggedReader in) throws IOException {
        namespace.value = in.getInt();
        id.value = in.getInt();
    }

    @Override
    public void storeTaggedContentAs(int tag, TaggedWriter out) throws IOException {
        if (!isStorable() || isDefault())
            return;
        byte[] data = new byte[8];
        LittleEndian.setInteger(namespace.value, data, 0);
        LittleEndian.setInteger(id.value, data, 4);
        out.putRaw(tag, data);
    }

    protected final DPropertyEnum namespace = new DPropertyEnum(this, "namespace", PO_INT32 | PO_IF, ACTION_NAMESPACES);
    protected final DPropertyInt id = new DPropertyInt(this, "id", PO_INT32 | PO_IF);
}
