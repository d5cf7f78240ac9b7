/*
 * Reads and writes a metadata tree control: the root node (tag 41), a list of node types to show
 * and a selection script (tag 89). The node types come as tag 44 repeated, with one value per
 * occurrence. They are collected into a DNodeTypeFilter and written back with storeItems under the
 * same tag.
 */
package inform.agent.mtd.obj;

import inform.adt.taggedio.TaggedReader;
import inform.adt.taggedio.TaggedWriter;

import java.io.IOException;

/**
 * Дерево метаданных: узлы метаданных от корневого узла, отфильтрованные по типам.
 */
public class DFormMetaTree extends DFormControl
{
    public DFormMetaTree(int id, int left, int top, int right, int bottom, int options)
    {
        super(17, id, left, top, right, bottom, options);
    }

    @Override
    protected void loadTag(TaggedReader in) throws IOException
    {
        switch (in.getCurrentTag())
        {
            case 41: rootNodeID.loadTaggedContent(in); break;
            case 44:
            {
                // каждый тип узла - отдельный тег
                DPropertyInt nodeType = new DPropertyInt(nodeTypes, null, 32800);
                nodeType.loadTaggedContent(in);
                nodeTypes.add(nodeType);
                break;
            }
            case 89: onSelected.loadTaggedContent(in); break;
            default: super.loadTag(in);
        }
    }

    @Override
    public void storeTaggedContent(int[] header, TaggedWriter out) throws IOException
    {
        super.storeTaggedContent(header, out);
        rootNodeID.storeTaggedContentAs(41, out);
        nodeTypes.storeItems(44, out);
        onSelected.storeTaggedContentAs(89, out);
    }

    protected final DPropertyDouble rootNodeID = new DPropertyDouble(this, "rootNodeID", 2);
    /** Типы показываемых узлов, пусто - все. */
    protected final DNodeTypeFilter nodeTypes = new DNodeTypeFilter(this, "nodeTypes");
    protected final DPropertyString onSelected = new DPropertyString(this, "onSelected", 2097154);
}
