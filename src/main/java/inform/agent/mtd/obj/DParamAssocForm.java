package inform.agent.mtd.obj;

import inform.adt.taggedio.TaggedReader;

import java.io.IOException;

/*
 * Form associated with a grid column: the form node, the values of its parameters and the
 * datasource, field and control it is bound to. The column reads and writes its tags.
 */
public class DParamAssocForm extends DObject {

    public DParamAssocForm(DProperty object, String name) {
        super(object, name, PO_IF);
    }

    // the parameters follow their tag as a sub-stream
    static public class Parameters extends DParametersMap {

        public Parameters(DProperty object) {
            super(object);
        }

        @Override
        public void loadTaggedContent(TaggedReader in) throws IOException {
            super.loadTaggedContent(in.getSubStreamReader());
        }
    }

    protected final DPropertyNodeRef node = new DPropertyNodeRef(this, "node", PO_IF);
    protected final Parameters parameters = new Parameters(this);
    protected final DPropertyDatasource datasource = new DPropertyDatasource(this, "datasource");
    protected final DPropertyField field = new DPropertyField(this, "field", 32770, datasource);
    protected final DPropertyControl control = new DPropertyControl(this, "control", PO_IF);
}
