package inform.agent.mtd.obj;

import inform.adt.taggedio.TaggedReader;
import inform.adt.taggedio.TaggedWriter;

import java.io.IOException;

/*
 * A bound of the period of DPeriodAdjust: how the date is taken (PERIODIC_BIND_TYPES_NAMES),
 * the datasource field it is bound to, or the date itself. The owner wraps the content in its own tag.
 */
public class DPropertyPeriodDate extends DObject {

    public DPropertyPeriodDate(DProperty object, String name) {
        super(object, name, PO_IF);
    }

    @Override
    public void loadTaggedContent(TaggedReader in) throws IOException {
        while (in.next()) {
            switch (in.getCurrentTag()) {
                case 1:
                    bindType.loadTaggedContent(in);
                    break;
                case 2:
                    datasource.loadTaggedContent(in);
                    break;
                case 3:
                    field.loadTaggedContent(in);
                    break;
                case 4:
                    value.loadTaggedContent(in);
                    break;
                default:
                    addUnhandled().loadTaggedContent(in);
                    break;
            }
        }
    }

    @Override
    public void storeTaggedContent(TaggedWriter out) throws IOException {
        bindType.storeTaggedContentAs(1, out);
        datasource.storeTaggedContentAs(2, out);
        field.storeTaggedContentAs(3, out);
        value.storeTaggedContentAs(4, out);
        for (RawObject item : unhandledItems)
            item.storeTaggedContent(out);
    }

    // the tag is the one the owner wraps the content in: only the content is written
    @Override
    public void storeTaggedContentAs(int tag, TaggedWriter out) throws IOException {
        storeTaggedContent(out);
    }

    protected final DPropertyEnum bindType = new DPropertyEnum(this, "bindType", PO_INT32 | PO_IF, PERIODIC_BIND_TYPE_DEFAULT,
            null, PERIODIC_BIND_TYPES_NAMES, PERIODIC_BIND_TYPES_TITLES);
    protected final DPropertyDatasource datasource = new DPropertyDatasource(this, "datasource");
    protected final DPropertyField field = new DPropertyField(this, "field", PO_INT32 | PO_IF, datasource);
    protected final DPropertyDateTime value = new DPropertyDateTime(this, "value", PO_IF);
}
