/*
 * Reads and writes an access list packed into one raw tagged value of fixed 12-byte entries, each
 * a little-endian double node id followed by a little-endian int mask. Loading splits the bytes
 * into DAccessEntry items, and storing packs the items back in list order under the given tag.
 */
package inform.agent.mtd.obj;

import inform.adt.LittleEndian;
import inform.adt.taggedio.TaggedReader;
import inform.adt.taggedio.TaggedWriter;

import java.io.IOException;

/*
 * Access control list of a node or a component: the data of its tag is a sequence of
 * entries of 12 bytes, the node id of a user or group (double) and its access mask (int, AB_* bits).
 */
public class DAccessRights extends DArray {

    public DAccessRights(DProperty object, String name) {
        // PO_IF is the default option when none is given.
        this(object, name, PO_IF);
    }

    public DAccessRights(DProperty object, String name, int propOptions) {
        super(object, name, propOptions);
    }

    static public class DAccessEntry extends DObject {

        public DAccessEntry(DProperty object) {
            super(object, null, PO_ITEM);
        }

        protected final DPropertyNodeRef id = new DPropertyNodeRef(this, "id", 0);
        protected final DPropertyInt mask = new DPropertyInt(this, "mask", PO_HEX_FORMAT | PO_INT32);
    }

    @Override
    public DProperty getDefaultArrayItem() {
        return new DAccessEntry(this);
    }

    @Override
    public void loadTaggedContent(TaggedReader in) throws IOException {
        byte[] data = in.getRaw();
        // Only whole entries are read, and a trailing partial entry is dropped; e.g. 30 bytes
        // yield two entries and 6 bytes are ignored.
        for (int pos = 0; pos + 12 <= data.length; pos += 12) {
            DAccessEntry entry = new DAccessEntry(this);
            entry.id.value = LittleEndian.getDouble(data, pos);
            entry.mask.value = LittleEndian.getInt(data, pos + 8);
            properties.add(entry);
        }
    }

    @Override
    public void storeTaggedContentAs(int tag, TaggedWriter out) throws IOException {
        // Nothing is written when the property is not storable, or when PO_IF is set and the list
        // is empty.
        if (!isStorable() || (checkPropOptions(PO_IF) && properties.isEmpty()))
            return;
        byte[] data = new byte[properties.size() * 12];
        int pos = 0;
        for (DProperty p : properties) {
            // Every item is cast to DAccessEntry, which getDefaultArrayItem and loadTaggedContent
            // both create.
            DAccessEntry entry = (DAccessEntry)p;
            LittleEndian.setDouble(entry.id.value, data, pos);
            LittleEndian.setInteger(entry.mask.value, data, pos + 8);
            pos += 12;
        }
        out.putRaw(tag, data);
    }
}
