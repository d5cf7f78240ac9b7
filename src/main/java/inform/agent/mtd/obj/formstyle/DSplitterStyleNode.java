/*
 * Holds a splitter's style, three colors and a size, read and written as property tags 10 to 13 on
 * top of the base node's font and flag properties. Loading dispatches on the current tag and hands
 * any other tag to the base class. Storing writes the base properties first and then these four in
 * tag order.
 */
package inform.agent.mtd.obj.formstyle;

import inform.adt.taggedio.TaggedReader;
import inform.adt.taggedio.TaggedWriter;
import inform.agent.mtd.obj.DColors;
import inform.agent.mtd.obj.DProperty;
import inform.agent.mtd.obj.DPropertyEnum;
import inform.agent.mtd.obj.DPropertyInt;

import java.io.IOException;

public class DSplitterStyleNode extends DStyleNode
{
	public DSplitterStyleNode(DProperty object, int classId, int propOptions)
	{
		super(object, classId, propOptions);
	}
	
	@Override
	protected void loadPropTag(TaggedReader in)  throws IOException 
	{
		switch (in.getCurrentTag())
		{
			case 10:					color.loadTaggedContent(in); break;
			case 11:				hoverColor.loadTaggedContent(in); break;
			case 12:				grabColor.loadTaggedContent(in); break;
			case 13:					size.loadTaggedContent(in); break;
			default: 										super.loadPropTag(in); break;
		}
	}
    	
	@Override
	protected void storeProps(TaggedWriter out) throws IOException 
	{
		super.storeProps(out);
		color.storeTaggedContentAs(10, out);
		hoverColor.storeTaggedContentAs(11, out);
		grabColor.storeTaggedContentAs(12, out);
		size.storeTaggedContentAs(13, out);
	}
	
	/**
	 * The color fields take their allowed values and display names from DColors.
	 */
	final protected DPropertyEnum color = new DPropertyEnum(this, "color", 49154, 536870911, DColors.VALUES, DColors.NAMES);	
	final protected DPropertyEnum hoverColor = new DPropertyEnum(this, "hoverColor", 49154, 536870911, DColors.VALUES, DColors.NAMES);	
	final protected DPropertyEnum grabColor = new DPropertyEnum(this, "grabColor", 49154, 536870911, DColors.VALUES, DColors.NAMES);	
	final protected DPropertyInt size = new DPropertyInt(this, "size", 32770, 0);	
}
