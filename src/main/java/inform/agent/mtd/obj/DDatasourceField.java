/*
 * Holds one field of a datasource as a field id under tag 0x01 and an optional reference field id
 * under tag 0x02, read from the field's own nested stream. Other tags are kept raw and written
 * back after those two.
 */
package inform.agent.mtd.obj;

import inform.adt.taggedio.TaggedReader;
import inform.adt.taggedio.TaggedWriter;

import java.io.IOException;

/**
 * Поле источника данных: поле таблицы или, через ссылочное поле, поле справочника.
 */
public class DDatasourceField extends DObject {

    public DDatasourceField(DProperty object, String dslLib) {
        super(object, null, PO_ITEM);
        this.dsl = dslLib + '.' + JS_DATASOURCE_FIELD;
    }

    @Override
    public void loadTaggedContent(TaggedReader in) throws IOException {
        while (in.next()) {
            switch (in.getCurrentTag()) {
                case 0x01:
                    fieldId.loadTaggedContent(in);
                    break;
                case 0x02:
                    referenceFieldId.loadTaggedContent(in);
                    break;
                default:
                    // Tags other than the two ids are kept so they are written back unchanged.
                    addUnhandled().loadTaggedContent(in);
                    break;
            }
        }
    }

    @Override
    public void storeTaggedContent(TaggedWriter out) throws IOException {
        fieldId.storeTaggedContentAs(0x01, out);
        referenceFieldId.storeTaggedContentAs(0x02, out);
        for (RawObject item : unhandledItems)
            item.storeTaggedContent(out);
    }

    protected final DPropertyInt fieldId = new DPropertyInt(this, "fieldId", PO_INT32);
    /**
     * The reference field id is the field of the referenced directory when the field is reached
     * through a reference field.
     */
    protected final DPropertyInt referenceFieldId = new DPropertyInt(this, JS_REFERENCE_FIELD_ID, PO_INT32 | PO_IF);
}
