/*
 * Reads and writes the root style node's properties. It adds a color under tag 4 and folds the
 * scroll bar style's tags into its own property stream, while other tags fall through to the base
 * handling.
 */
package inform.agent.mtd.obj.formstyle;

import inform.adt.taggedio.TaggedReader;
import inform.adt.taggedio.TaggedWriter;
import inform.agent.mtd.obj.DColors;
import inform.agent.mtd.obj.DProperty;
import inform.agent.mtd.obj.DPropertyEnum;

import java.io.IOException;

public class DRootStyleNode extends DStyleNode
{
	public DRootStyleNode(DProperty object, int classId, int propOptions)
	{
		super(object, classId, propOptions);
	}
	
	@Override
	protected void loadPropTag(TaggedReader in)  throws IOException 
	{
		switch (in.getCurrentTag())
		{
			case 4:					color.loadTaggedContent(in); break;
			// tags 5..18 belong to the scroll bar style
			case 5:
            case 6:
            case 7:
            case 8:
            case 9:
            case 10:
            case 11:
            case 12:
            case 13:
            case 14:
            case 15:
            case 16:
            case 17:
            case 18:
                scrollBarStyleNode.loadPropTag(in); break;
			default: 										super.loadPropTag(in); break;
		}
	}
    	
	@Override
	protected void storeProps(TaggedWriter out) throws IOException 
	{
		// Base properties come first, then color, then the scroll bar's tags written straight into
		// the same stream with no wrapper. That is why loading routes tags 5 to 18 back to the
		// scroll bar node.
		super.storeProps(out);
		color.storeTaggedContentAs(4, out);
		scrollBarStyleNode.storeProps(out);
	}
	
	/**
	 * Kept as a field rather than a child in nodes, so its properties travel inside the root's own
	 * property stream.
	 */
	ScrollBarStyleNode scrollBarStyleNode = new ScrollBarStyleNode(this, -2, 0);
	
	final protected DPropertyEnum color = new DPropertyEnum(this, "color", 49154, 536870911, DColors.VALUES, DColors.NAMES);	
}
