/*
 * Writes one grid footer row as tagged content: the caption under 5, the caption alignment under
 * 3, visibility under 4 and a data script under 7.
 */
package inform.agent.mtd.obj;

import inform.adt.taggedio.TaggedWriter;

import java.io.IOException;

/**
 * A row of the footer of a grid: its caption and visibility. {@link DGridFooter} reads its tags.
 */
public class DGridFooterRow extends DObject
{
    public DGridFooterRow(DProperty object)
    {
        super(object, null, PO_ITEM);
    }

    @Override
    public void storeTaggedContent(TaggedWriter out) throws IOException
    {
        caption.storeTaggedContentAs(5, out);
        captionAlign.storeTaggedContentAs(3, out);
        visible.storeTaggedContentAs(4, out);
        onGetFooterData.storeTaggedContentAs(7, out);
    }

    protected final DPropertyString caption = new DPropertyString(this, "caption", 2097154);
    protected final DPropertyEnum captionAlign = new DPropertyEnum(this, "captionAlign", 32770, FORM_CONTROL_ALIGNMENT);
    /**
     * visible defaults to true, so a row stays visible unless a loaded tag 4 says otherwise.
     */
    protected final DPropertyBool visible = new DPropertyBool(this, "visible", 8194, true);
    protected final DPropertyString onGetFooterData = new DPropertyString(this, "onGetFooterData", 2097154);
}
