/*
 * Pairs module datasources with datasources of a launched node, kept as a flat tag sequence. Tag
 * 0x01 starts a new SyncItem with its datasource, and tags 0x02 (target datasource) and 0x03
 * (kind) fill the item started last. Storing writes each item's three tags in that same order and
 * then the unhandled raw tags, so a stream that has been loaded and stored keeps the grouping of
 * its items.
 */
package inform.agent.mtd.obj;

import inform.adt.taggedio.TaggedReader;
import inform.adt.taggedio.TaggedWriter;

import java.io.IOException;

/**
 * Синхронизация источников данных модуля с источниками запускаемого узла (курсор или текущая запись).
 */
public class DDatasourceSynchronizer extends DArray {

    public DDatasourceSynchronizer(DProperty object, String name) {
        super(object, name, 2);
    }

    static public class SyncItem extends DObject {

        public SyncItem(DProperty object) {
            super(object, null, PO_ITEM);
        }

        protected final DPropertyDatasource datasource = new DPropertyDatasource(this, "datasource", 0);
        protected final DPropertyInt targetDatasource = new DPropertyInt(this, "targetDatasource", PO_INT32 | PO_IF);
        protected final DPropertyEnum kind = new DPropertyEnum(this, "kind", PO_INT32 | PO_IF, DATASOURCE_SYNC_KINDS);
    }

    @Override
    public DProperty getDefaultArrayItem() {
        // An item added from the DSL is an empty SyncItem owned by this array.
        return new SyncItem(this);
    }

    @Override
    public void loadTaggedContent(TaggedReader in) throws IOException {
        SyncItem item = null;
        while (in.next()) {
            switch (in.getCurrentTag()) {
                case 0x01:
                    // Only tag 0x01 opens an item, so its target and kind tags must come after it.
                    item = new SyncItem(this);
                    properties.add(item);
                    item.datasource.loadTaggedContent(in);
                    break;
                case 0x02:
                    // A target or kind tag that comes before any 0x01 tag has no item and is
                    // skipped.
                    if (item != null)
                        item.targetDatasource.loadTaggedContent(in);
                    break;
                case 0x03:
                    if (item != null)
                        item.kind.loadTaggedContent(in);
                    break;
                default:
                    // Unknown tags are kept on the array and written back after all items.
                    addUnhandled().loadTaggedContent(in);
                    break;
            }
        }
    }

    @Override
    public void storeTaggedContent(TaggedWriter out) throws IOException {
        for (DProperty p : properties) {
            // Entries other than SyncItem are left out of the stream.
            if (!(p instanceof SyncItem))
                continue;
            SyncItem item = (SyncItem)p;
            // The datasource is always written, even when it holds the default, because on loading
            // it is the tag that opens each item.
            out.putInt32(0x01, item.datasource.value);
            item.targetDatasource.storeTaggedContentAs(0x02, out);
            item.kind.storeTaggedContentAs(0x03, out);
        }
        for (RawObject item : unhandledItems)
            item.storeTaggedContent(out);
    }
}
