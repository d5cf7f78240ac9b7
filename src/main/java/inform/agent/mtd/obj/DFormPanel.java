/*
 * Reads and writes a panel container: a caption (46) and three frame settings, which are the inner
 * bevel (41), the outer bevel (44) and the bevel kind (45). loadTag handles these four tags and
 * forwards the rest to the base control. storeTaggedContent writes the base tags first.
 */
package inform.agent.mtd.obj;

import inform.adt.taggedio.TaggedReader;
import inform.adt.taggedio.TaggedWriter;

import java.io.IOException;

/**
 * Панель - контейнер дочерних контролов с рамкой.
 */
public class DFormPanel extends DFormControl
{
    public DFormPanel(int id, int left, int top, int right, int bottom, int options)
    {
        super(7, id, left, top, right, bottom, options);
    }

    @Override
    protected void loadTag(TaggedReader in) throws IOException
    {
        switch (in.getCurrentTag())
        {
            case 41: bevelInner.loadTaggedContent(in); break;
            case 44: bevelOuter.loadTaggedContent(in); break;
            case 45: bevelKind.loadTaggedContent(in); break;
            case 46: caption.loadTaggedContent(in); break;
            default: super.loadTag(in);
        }
    }

    @Override
    public void storeTaggedContent(int[] header, TaggedWriter out) throws IOException
    {
        super.storeTaggedContent(header, out);
        caption.storeTaggedContentAs(46, out);
        bevelInner.storeTaggedContentAs(41, out);
        bevelOuter.storeTaggedContentAs(44, out);
        bevelKind.storeTaggedContentAs(45, out);
    }

    protected final DPropertyString caption = new DPropertyString(this, "caption", 2097154);
    /**
     * bevelInner and bevelKind are given no explicit default, while bevelOuter passes 2. The inner
     * and outer settings share the BEVEL_CUT_NAMES value list.
     */
    protected final DPropertyEnum bevelInner = new DPropertyEnum(this, "bevelInner", 32770, BEVEL_CUT_NAMES);
    /** Внешняя рамка, по умолчанию выпуклая (raised). */
    protected final DPropertyEnum bevelOuter = new DPropertyEnum(this, "bevelOuter", 32770, 2, BEVEL_CUT_NAMES);
    protected final DPropertyEnum bevelKind = new DPropertyEnum(this, "bevelKind", 32770, BEVEL_KIND_NAMES);
}
