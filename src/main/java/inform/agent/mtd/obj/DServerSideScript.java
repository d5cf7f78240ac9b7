/*
 * Server-side script component. readTag reads its script node id and isolated flag from their tags
 * and passes any other tag to the unhandled list. Storing writes the name (only when set), the
 * title, the node, the flag and then the unhandled items, in that order. The text name falls back
 * to the inherited one when scriptName is empty.
 */
package inform.agent.mtd.obj;

import inform.adt.taggedio.TaggedReader;
import inform.adt.taggedio.TaggedWriter;

import java.io.IOException;

/**
 * Подключаемый скриптовый модуль расчетного модуля: узел скрипта и признак изолированного выполнения.
 */
public class DServerSideScript extends DServerSideComponent {

    public DServerSideScript() {
        dsl = SERVERMODULE_LIB + '.' + JS_MODULE;
    }

    @Override
    protected void readTag(int tag, TaggedReader in) throws IOException {
        switch (tag) {
            case ServerModuleTags.TAG_SS_SCRIPT_NODE:
                // The node id is read with getNodeID and stored through setValue, not through the
                // property's own loader.
                scriptNode.setValue(in.getNodeID());
                break;
            case ServerModuleTags.TAG_SS_SCRIPT_ISOLATED:
                isolated.loadTaggedContent(in);
                break;
            default:
                addUnhandled().loadTaggedContent(in);
                break;
        }
    }

    @Override
    public void storeTaggedContent(TaggedWriter out) throws IOException {
        storeAsBinary(out);
    }

    @Override
    protected void storeAsBinary(TaggedWriter out) throws IOException {
        if (!scriptName.isEmpty())
            scriptName.storeTaggedContentAs(ServerModuleTags.TAG_SS_COMPONENT_NAME, out);
        title.storeTaggedContentAs(ServerModuleTags.TAG_SS_COMPONENT_TITLE, out);
        // The node is written only for a nonzero id, as an empty TAG_SS_SCRIPT_NODE mark followed
        // by the id as a double.
        if (scriptNode.getValue() != 0) {
            out.putEmpty(ServerModuleTags.TAG_SS_SCRIPT_NODE);
            out.putDouble(0x97, scriptNode.getValue());
        }
        isolated.storeTaggedContentAs(ServerModuleTags.TAG_SS_SCRIPT_ISOLATED, out);
        for (RawObject item : unhandledItems)
            item.storeTaggedContent(out);
        // The writer is flushed after the component has been written.
        out.flush();
    }

    @Override
    public int getComponentType() {
        return CT_SCRIPT;
    }

    @Override
    public boolean isTextNameStorable() {
        return !scriptName.isEmpty();
    }

    @Override
    public StringBuilder storeTextName(StringBuilder out) {
        if (scriptName.isEmpty())
            return super.storeTextName(out);
        return out.append(scriptName.value);
    }

    protected final DPropertyNodeRef scriptNode = new DPropertyNodeRef(this, "scriptNode", 2);
    protected final DPropertyBool isolated = new DPropertyBool(this, "isolated", 4098);
}
