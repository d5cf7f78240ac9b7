/*
 * Array of DRelation items read from a flat run of tags: each field-id tag opens a new item, and
 * the master tags after it fill that item. Storing writes the three tags of each item in that
 * order, so a reload rebuilds the same grouping. Unhandled tags are written after all items.
 */
package inform.agent.mtd.obj;

import inform.adt.taggedio.TaggedReader;
import inform.adt.taggedio.TaggedWriter;

import java.io.IOException;

/*
 * Relation of a child datasource to its master: for each field of the child, the master
 * datasource and the master field it takes its value from (tags TAG_DM_RM_*; a field id begins an item).
 */
public class DRelationMap extends DArray {

    public DRelationMap(DProperty object, String name, int propOptions) {
        super(object, name, propOptions);
    }

    static public class DRelation extends DObject {

        public DRelation(DProperty object) {
            super(object, null, PO_ITEM);
        }

        protected final DPropertyInt fieldId = new DPropertyInt(this, "fieldId", PO_INT32);
        protected final DPropertyInt masterDatasourceId = new DPropertyInt(this, "masterDatasourceId", PO_INT32);
        protected final DPropertyInt masterFieldId = new DPropertyInt(this, "masterFieldId", PO_INT32);
    }

    @Override
    public void loadTaggedContent(TaggedReader in) throws IOException {
        DRelation item = null;
        while (in.next()) {
            int tag = in.getCurrentTag();
            // A master tag arriving before any field id has no item to fill and goes to the
            // unhandled list; a repeated master tag overwrites the earlier one in the same item.
            if (tag == TAG_DM_RM_FIELD_ID) {
                item = new DRelation(this);
                item.fieldId.loadTaggedContent(in);
                properties.add(item);
            } else if (tag == TAG_DM_RM_MASTER_DATASOURCE_ID && item != null)
                item.masterDatasourceId.loadTaggedContent(in);
            else if (tag == TAG_DM_RM_MASTER_FIELD_ID && item != null)
                item.masterFieldId.loadTaggedContent(in);
            else
                addUnhandled().loadTaggedContent(in);
        }
    }

    @Override
    public void storeTaggedContent(TaggedWriter out) throws IOException {
        for (DProperty p : properties) {
            DRelation item = (DRelation)p;
            // fieldId must come first for each item, because the loader only opens a new item on
            // that tag.
            item.fieldId.storeTaggedContentAs(TAG_DM_RM_FIELD_ID, out);
            item.masterDatasourceId.storeTaggedContentAs(TAG_DM_RM_MASTER_DATASOURCE_ID, out);
            item.masterFieldId.storeTaggedContentAs(TAG_DM_RM_MASTER_FIELD_ID, out);
        }
        for (RawObject item : unhandledItems)
            item.storeTaggedContent(out);
    }

    @Override
    public DProperty getDefaultArrayItem() {
        // A new item starts with all three ids at 0, the DPropertyInt default.
        return new DRelation(this);
    }
}
