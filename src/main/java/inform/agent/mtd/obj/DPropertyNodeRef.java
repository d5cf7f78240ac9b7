package inform.agent.mtd.obj;

import inform.adt.taggedio.CoreTags;
import inform.adt.taggedio.TaggedReader;
import inform.adt.taggedio.TaggedWriter;
import inform.agent.mtd.MtdEngine;

import java.io.IOException;

/*
 * Reference to a metadata node by its id. In tagged content the id is a double in the tag
 * CoreTags.TAG_NODE_REF (151); stored under another tag, that tag is an empty mark followed by it.
 */
public class DPropertyNodeRef extends DPropertyDouble {

    public DPropertyNodeRef(DProperty object, String name, int propOptions) {
        super(object, name, propOptions);
    }

    public DPropertyNodeRef(DProperty object, String name, int propOptions, double defaultValue) {
        super(object, name, propOptions, defaultValue);
    }

    @Override
    public void loadTaggedContent(TaggedReader in) throws IOException {
        if (in.getCurrentTag() == CoreTags.TAG_NODE_REF)
            value = in.getDouble();
        else
            value = in.getNodeID();
    }

    @Override
    public void storeTaggedContentAs(int tag, TaggedWriter out) throws IOException {
        if (!isStorable() || isDefault())
            return;
        if (tag != CoreTags.TAG_NODE_REF)
            out.putEmpty(tag);
        out.putDouble(CoreTags.TAG_NODE_REF, value);
    }

    @Override
    public int storeSpec(int textOptions, StringBuilder out, int level, boolean needComma) {
        addComma(textContentAddPropName(textOptions, out, level, this.name, "nodeId"), needComma);
        return 1;
    }

    // the name of the node
    @Override
    protected String getComment() {
        return value > 0 ? MtdEngine.tryGetNodeName(value) : null;
    }
}
