/*
 * Adds a tree column's body, header and footer colors (tags 10 to 12) and a header font (tag 29)
 * to the base style properties.
 */
package inform.agent.mtd.obj.formstyle;

import inform.adt.taggedio.TaggedReader;
import inform.adt.taggedio.TaggedWriter;
import inform.agent.mtd.obj.DColors;
import inform.agent.mtd.obj.DProperty;
import inform.agent.mtd.obj.DPropertyEnum;

import java.io.IOException;

public class DTreeColumnStyleNode extends DStyleNode
{
	public DTreeColumnStyleNode(DProperty object, int classId, int propOptions)
	{
		super(object, classId, propOptions);
	}
	
	@Override
	protected void loadPropTag(TaggedReader in)  throws IOException 
	{
		switch (in.getCurrentTag())
		{
			case 10:			        color.loadTaggedContent(in); break;
			case 11:            headerColor.loadTaggedContent(in); break;
			case 12:            footerColor.loadTaggedContent(in); break;
			// The header font arrives as a nested style-font block, parsed by loadStyleFont rather
			// than the plain property loader.
			case 29:		headerFont.loadStyleFont(in); break;	
			default: 										super.loadPropTag(in); break;
		}
	}
    	
	@Override
	protected void storeProps(TaggedWriter out) throws IOException 
	{
		super.storeProps(out);
		color.storeTaggedContentAs(10, out);
		headerColor.storeTaggedContentAs(11, out);
		footerColor.storeTaggedContentAs(12, out);
		// Written last and always, as a nested block under tag 29, whatever the base node's
		// useParentFont flag says about its own font.
		headerFont.storeStyleFontAs(29, out);
	}
	
	final protected DPropertyEnum color = new DPropertyEnum(this, "color", 49154, 536870911, DColors.VALUES, DColors.NAMES);	
	final protected DPropertyEnum headerColor = new DPropertyEnum(this, "headerColor", 49154, 536870911, DColors.VALUES, DColors.NAMES);	
	final protected DPropertyEnum footerColor = new DPropertyEnum(this, "footerColor", 49154, 536870911, DColors.VALUES, DColors.NAMES);	
	final protected DStyleFont headerFont = new DStyleFont(this, "headerFont");	
}
