package inform.agent.mtd.obj;

import inform.adt.taggedio.TaggedReader;
import inform.adt.taggedio.TaggedWriter;

import java.io.IOException;

/*
 * Fields a datasource entry returns: an array of field ids, one tag 1 each,
 * named by the datasource given (none: the ids alone).
 */
public class DReturnedFields extends DArray {

    public DReturnedFields(DProperty object, String name, DPropertyDatasource datasource) {
        super(object, name, PO_IF);
        this.datasource = datasource;
    }

    @Override
    public void loadTaggedContent(TaggedReader in) throws IOException {
        while (in.next()) {
            if (in.getCurrentTag() == 1) {
                DProperty field = getDefaultArrayItem();
                field.loadTaggedContent(in);
                properties.add(field);
            } else
                addUnhandled().loadTaggedContent(in);
        }
    }

    @Override
    public void storeTaggedContent(TaggedWriter out) throws IOException {
        for (DProperty p : properties)
            p.storeTaggedContentAs(1, out);
        for (RawObject item : unhandledItems)
            item.storeTaggedContent(out);
    }

    @Override
    public DProperty getDefaultArrayItem() {
        return new DPropertyField(this, null, PO_ITEM, datasource);
    }

    // names the fields, may be null
    protected final DPropertyDatasource datasource;
}
