/*
 * Reads and writes one tab sheet. Its only own property is its caption under tag 46. Every other
 * tag goes to the base control, and on store the base tags are written before the caption.
 */
package inform.agent.mtd.obj;

import inform.adt.taggedio.TaggedReader;
import inform.adt.taggedio.TaggedWriter;

import java.io.IOException;

/**
 * Вкладка набора вкладок {@link DFormPageControl}, контейнер своих контролов.
 */
public class DFormTabshit extends DFormControl
{
    public DFormTabshit(int id, int left, int top, int right, int bottom, int options)
    {
        super(10, id, left, top, right, bottom, options);
    }

    @Override
    protected void loadTag(TaggedReader in) throws IOException
    {
        switch (in.getCurrentTag())
        {
            case 46: caption.loadTaggedContent(in); break;
            default: super.loadTag(in);
        }
    }

    @Override
    public void storeTaggedContent(int[] header, TaggedWriter out) throws IOException
    {
        super.storeTaggedContent(header, out);
        caption.storeTaggedContentAs(46, out);
    }

    protected final DPropertyString caption = new DPropertyString(this, "caption", 2097154);
}
