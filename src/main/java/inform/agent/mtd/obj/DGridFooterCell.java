package inform.agent.mtd.obj;

import inform.adt.taggedio.TaggedWriter;

import java.io.IOException;

/**
 * The cell of a column in one footer row of a grid: font, color and the summary shown.
 * {@link DGridColumnFooter} reads its tags.
 */
public class DGridFooterCell extends DObject
{
    public DGridFooterCell(DProperty object)
    {
        super(object, null, PO_ITEM);
    }

    @Override
    public void storeTaggedContent(TaggedWriter out) throws IOException
    {
        if (parentFont.value)
            out.putEmpty(3);
        else
            font.storeTaggedContentAs(2, out);
        color.storeTaggedContentAs(4, out);
        summaryFunction.storeTaggedContentAs(5, out);
        onGetData.storeTaggedContentAs(6, out);
    }

    protected final DFont font = new DFont(this, "font");
    protected final DPropertyBool parentFont = new DPropertyBool(this, "parentFont", 4098, false);
    protected final DPropertyInt color = new DPropertyInt(this, "color", 49154);
    protected final DPropertyEnum summaryFunction = new DPropertyEnum(this, "summaryFunction", 32770, GRID_SUMMARY_FUNCTION);
    protected final DPropertyString onGetData = new DPropertyString(this, "onGetData", 2097154);
}
