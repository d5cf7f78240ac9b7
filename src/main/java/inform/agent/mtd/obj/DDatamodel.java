package inform.agent.mtd.obj;

import inform.adt.taggedio.TaggedReader;
import inform.adt.taggedio.TaggedWriter;

import java.io.IOException;

/**
 * Модель данных модуля: параметры (тег 153, TAG_INPUT_PARAMETERS) и дерево источников данных
 * (записи 158, TAG_DATASOURCE_DEFINITION). Хранится во вложенном потоке тега 152 владельца.
 * <p>
 * В DSL параметры выводятся своей секцией, источники - секцией модели данных.
 */
public class DDatamodel extends DObject {

    private static final int TAG_PARAMETERS = 153;

    public DDatamodel(DProperty object, String dslLib, DParameters.Kind kind) {
        super(object, JS_DATAMODEL, PO_NON_DSL);
        this.dsl = dslLib + '.' + JS_DATAMODEL;
        parameters = new DParameters(this, dslLib, kind);
        nodes = new DDatamodelNode.Nodes(this, "datasources", null, dslLib);
    }

    public DParameters getParameters() {
        return parameters;
    }

    /**
     * Вывести именованные источники данных константами, чтобы модель ссылалась на них по имени.
     */
    public StringBuilder storeNamedNodes(StringBuilder out) {
        return nodes.storeNamedNodes(out);
    }

    @Override
    public void loadTaggedContent(TaggedReader in) throws IOException {
        while (in.next()) {
            switch (in.getCurrentTag()) {
                case TAG_PARAMETERS:
                    parameters.loadTaggedContent(in.getSubStreamReader());
                    break;
                case DDatamodelNode.TAG_NODE:
                    nodes.loadNode(in);
                    break;
                default:
                    addUnhandled().loadTaggedContent(in);
                    break;
            }
        }
    }

    @Override
    public void storeTaggedContent(TaggedWriter out) throws IOException {
        parameters.storeTaggedContentAsNonEmptyStream(TAG_PARAMETERS, out);
        nodes.storeTaggedContent(out);
        for (RawObject item : unhandledItems)
            item.storeTaggedContent(out);
    }

    /**
     * Из DSL берутся только источники данных: параметры задаются своей секцией.
     */
    @Override
    protected void doAssign(DItem source) {
        if (checkAssignType(source, getClass()))
            nodes.assign(((DDatamodel)source).nodes);
    }

    protected final DParameters parameters;
    protected final DDatamodelNode.Nodes nodes;
}
