/*
 * Maps the fields of a selected record to fields of a module datasource, kept as a flat tag
 * sequence rather than as nested item streams. Loading groups the tags by their order: each
 * TAG_DM_RM_FIELD_ID opens a new FieldMap, and the master datasource and master field tags that
 * follow fill the item opened last. Storing writes the three tags of each item in that same order,
 * then every unhandled raw tag.
 */
package inform.agent.mtd.obj;

import inform.adt.taggedio.TaggedReader;
import inform.adt.taggedio.TaggedWriter;

import java.io.IOException;

/**
 * Соответствие полей: поле выбранной записи и поле источника данных модуля, куда переносится его значение.
 * Теги те же, что у карты связи источников (TAG_DM_RM_*).
 */
public class DDatamodelFieldsMap extends DArray {

    public DDatamodelFieldsMap(DProperty object, String name) {
        super(object, name, 2);
    }

    static public class FieldMap extends DObject {

        public FieldMap(DProperty object) {
            super(object, null, PO_ITEM);
        }

        protected final DPropertyInt fieldId = new DPropertyInt(this, "fieldId", PO_INT32);
        protected final DPropertyDatasource datasource = new DPropertyDatasource(this, "datasource");
        /**
         * The field property is built with the datasource property of the same item, so both
         * belong to one mapping.
         */
        protected final DPropertyField field = new DPropertyField(this, "field", 0, datasource);
    }

    @Override
    public DProperty getDefaultArrayItem() {
        // An item added from the DSL is an empty FieldMap owned by this array.
        return new FieldMap(this);
    }

    @Override
    public void loadTaggedContent(TaggedReader in) throws IOException {
        FieldMap item = null;
        while (in.next()) {
            switch (in.getCurrentTag()) {
                // The field id is the only tag that starts an item, so the stream must give it
                // before that item's datasource and field tags.
                case TAG_DM_RM_FIELD_ID:
                    item = new FieldMap(this);
                    properties.add(item);
                    item.fieldId.loadTaggedContent(in);
                    break;
                case TAG_DM_RM_MASTER_DATASOURCE_ID:
                    // A datasource or field tag that comes before any field id has no item to go
                    // into and is skipped.
                    if (item != null)
                        item.datasource.loadTaggedContent(in);
                    break;
                case TAG_DM_RM_MASTER_FIELD_ID:
                    if (item != null)
                        item.field.loadTaggedContent(in);
                    break;
                default:
                    // Unknown tags are kept on the array and written back after all items, not in
                    // their old place between them.
                    addUnhandled().loadTaggedContent(in);
                    break;
            }
        }
    }

    @Override
    public void storeTaggedContent(TaggedWriter out) throws IOException {
        for (DProperty p : properties) {
            // Entries other than FieldMap are left out of the stream.
            if (!(p instanceof FieldMap))
                continue;
            FieldMap item = (FieldMap)p;
            // The field id is always written and comes first, because on loading it is what opens
            // each item.
            out.putInt32(TAG_DM_RM_FIELD_ID, item.fieldId.value);
            item.datasource.storeTaggedContentAs(TAG_DM_RM_MASTER_DATASOURCE_ID, out);
            item.field.storeTaggedContentAs(TAG_DM_RM_MASTER_FIELD_ID, out);
        }
        for (RawObject item : unhandledItems)
            item.storeTaggedContent(out);
    }
}
