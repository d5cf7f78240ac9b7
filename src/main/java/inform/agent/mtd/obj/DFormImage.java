/*
 * Reads and writes an image control. The picture comes either from a metadata node (tag 83) or
 * from a data-source field (tags 42 and 43), and a click script sits under tag 73. Other tags go
 * to the base control, and on store the base tags come before these four.
 */
package inform.agent.mtd.obj;

import inform.adt.taggedio.TaggedReader;
import inform.adt.taggedio.TaggedWriter;

import java.io.IOException;

/**
 * Рисунок: узел-рисунок метаданных или изображение из поля источника данных.
 */
public class DFormImage extends DFormControl
{
    public DFormImage(int id, int left, int top, int right, int bottom, int options)
    {
        super(8, id, left, top, right, bottom, options);
    }

    @Override
    protected void loadTag(TaggedReader in) throws IOException
    {
        switch (in.getCurrentTag())
        {
            case 42: datasourceID.loadTaggedContent(in); break;
            case 43: datafieldID.loadTaggedContent(in); break;
            case 73: onClick.loadTaggedContent(in); break;
            case 83: nodeID.loadTaggedContent(in); break;
            default: super.loadTag(in);
        }
    }

    @Override
    public void storeTaggedContent(int[] header, TaggedWriter out) throws IOException
    {
        super.storeTaggedContent(header, out);
        // The node, the source and the field are all written every time. This class does not
        // choose between them.
        nodeID.storeTaggedContentAs(83, out);
        datasourceID.storeTaggedContentAs(42, out);
        datafieldID.storeTaggedContentAs(43, out);
        onClick.storeTaggedContentAs(73, out);
    }

    protected final DPropertyDouble nodeID = new DPropertyDouble(this, "nodeID", 2);
    protected final DPropertyDatasource datasourceID = new DPropertyDatasource(this, "datasourceID");
    protected final DPropertyInt datafieldID = new DPropertyInt(this, "datafieldID", 32770);
    protected final DPropertyString onClick = new DPropertyString(this, "onClick", 2097154);
}
