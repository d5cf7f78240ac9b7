/*
 * Extends the pages style with tab-specific settings, read and written as property tags 10 to 26.
 * These cover colors, line widths, caps and bold flags, a header top margin, a border radius and
 * bottom-line options. The fields are inherited, not declared here. Loading checks these tags
 * before passing others to DPagesStyleNode, and storing writes the parent's properties first, then
 * tags 10 to 26 in ascending order.
 */
package inform.agent.mtd.obj.formstyle;

import inform.adt.taggedio.TaggedReader;
import inform.adt.taggedio.TaggedWriter;
import inform.agent.mtd.obj.DProperty;

import java.io.IOException;

public class DTabsStyleNode extends DPagesStyleNode
{
	public DTabsStyleNode(DProperty object, int classId, int propOptions)
	{
		super(object, classId, propOptions);
	}
	
	@Override
	protected void loadPropTag(TaggedReader in)  throws IOException 
	{
		// Tags 10 to 26 are matched here before the parent's dispatch runs, so if the parent also
		// reads any of these numbers, this class's mapping wins.
		switch (in.getCurrentTag())
		{
	        case 10:		        backColor.loadTaggedContent(in); break;
	        case 11:	        headerColor.loadTaggedContent(in); break;
	        case 12:	disabledHeaderColor.loadTaggedContent(in); break;
	        case 13:	activePageEdgeColor.loadTaggedContent(in); break;
	        case 14:              lineColor.loadTaggedContent(in); break;
	        case 15:	topMarginHeaderColor.loadTaggedContent(in); break;
	        case 16:              lineWidth.loadTaggedContent(in); break;
	        case 17:                allCaps.loadTaggedContent(in); break;
	        case 18:             boldActive.loadTaggedContent(in); break;
	        case 19:        topMarginHeader.loadTaggedContent(in); break;
	        case 20:	headerBottomLineColor.loadTaggedContent(in); break;
	        case 21:	headerBottomLineWidth.loadTaggedContent(in); break;
            case 22:               borderRadius.loadTaggedContent(in); break;
	        case 23:      disabledEdgeColor.loadTaggedContent(in); break;
	        case 24:	dontDrawPagesBottomLines.loadTaggedContent(in); break;
	        case 25:	activePageTextColor.loadTaggedContent(in); break;
	        case 26:	hoveredPageEdgeColor.loadTaggedContent(in); break;
			default: 										super.loadPropTag(in); break;
		}
	}
    	
	@Override
	protected void storeProps(TaggedWriter out) throws IOException 
	{
		// Each tag number written here must match the one read in loadPropTag, or a reloaded value
		// lands in the wrong field. For example, lineWidth goes out as 16 and is read back by case
		// 16.
		super.storeProps(out);
	    backColor.storeTaggedContentAs(10, out);
	    headerColor.storeTaggedContentAs(11, out);
	    disabledHeaderColor.storeTaggedContentAs(12, out);
	    activePageEdgeColor.storeTaggedContentAs(13, out);
	    lineColor.storeTaggedContentAs(14, out);
	    topMarginHeaderColor.storeTaggedContentAs(15, out);
	    lineWidth.storeTaggedContentAs(16, out);
	    allCaps.storeTaggedContentAs(17, out);
	    boldActive.storeTaggedContentAs(18, out);
	    topMarginHeader.storeTaggedContentAs(19, out);
	    headerBottomLineColor.storeTaggedContentAs(20, out);
	    headerBottomLineWidth.storeTaggedContentAs(21, out);
        borderRadius.storeTaggedContentAs(22, out);
	    disabledEdgeColor.storeTaggedContentAs(23, out);
	    dontDrawPagesBottomLines.storeTaggedContentAs(24, out);
	    activePageTextColor.storeTaggedContentAs(25, out);
	    hoveredPageEdgeColor.storeTaggedContentAs(26, out);
	}	
}
