/*
 * Reads and writes a frame control. Its only own property is the metadata node it embeds, held as
 * a double under tag 83, and all other tags go to the base control.
 */
package inform.agent.mtd.obj;

import inform.adt.taggedio.TaggedReader;
import inform.adt.taggedio.TaggedWriter;

import java.io.IOException;

/**
 * Фрейм: встроенная в форму другая форма (узел метаданных).
 */
public class DFormFrame extends DFormControl
{
    public DFormFrame(int id, int left, int top, int right, int bottom, int options)
    {
        super(13, id, left, top, right, bottom, options);
    }

    @Override
    protected void loadTag(TaggedReader in) throws IOException
    {
        switch (in.getCurrentTag())
        {
            case 83: nodeID.loadTaggedContent(in); break;
            default: super.loadTag(in);
        }
    }

    @Override
    public void storeTaggedContent(int[] header, TaggedWriter out) throws IOException
    {
        super.storeTaggedContent(header, out);
        // Unlike the document control, the node is written directly under tag 83, with no 151 tag
        // after it.
        nodeID.storeTaggedContentAs(83, out);
    }

    protected final DPropertyDouble nodeID = new DPropertyDouble(this, "nodeID", 2);
}
