/*
 * Modal window style: backColor, edgeColor and borderRadius under tags 10 to 12, added to the four
 * paddings at tags 50 to 53 from DPaddingsStyleNode. Loading claims tags 10 to 12 and passes every
 * other tag up. Storing writes the base and padding properties first, then these three.
 */
package inform.agent.mtd.obj.formstyle;

import inform.adt.taggedio.TaggedReader;
import inform.adt.taggedio.TaggedWriter;
import inform.agent.mtd.obj.DColors;
import inform.agent.mtd.obj.DProperty;
import inform.agent.mtd.obj.DPropertyEnum;
import inform.agent.mtd.obj.DPropertyInt;

import java.io.IOException;

public class DModalWindowStyleNode extends DPaddingsStyleNode
{
	public DModalWindowStyleNode(DProperty object, int classId, int propOptions)
	{
		super(object, classId, propOptions);
	}
	
	@Override
	protected void loadPropTag(TaggedReader reader) throws IOException
	{
		switch (reader.getCurrentTag())
		{
			case 10:
			{
				backColor.loadTaggedContent(reader);
				break;
			}
			case 11:
			{
				edgeColor.loadTaggedContent(reader);
				break;
			}
			case 12:
			{
				borderRadius.loadTaggedContent(reader);
				break;
			}
			// Tags other than 10 to 12, including the padding tags 50 to 53, continue to
			// DPaddingsStyleNode.
			default:
			{
				super.loadPropTag(reader);
				break;
			}
		}
	}
	
	@Override
	protected void storeProps(TaggedWriter writer) throws IOException
	{
		super.storeProps(writer);
		backColor.storeTaggedContentAs(10, writer);
		edgeColor.storeTaggedContentAs(11, writer);
		borderRadius.storeTaggedContentAs(12, writer);
	}
	
	protected final DPropertyEnum backColor = new DPropertyEnum(this, "backColor", 49154, 0x1FFFFFFF, DColors.VALUES, DColors.NAMES);
	protected final DPropertyEnum edgeColor = new DPropertyEnum(this, "edgeColor", 49154, 0x1FFFFFFF, DColors.VALUES, DColors.NAMES);
	/**
	 * Unlike the two colour enums above, borderRadius is an integer property, created with 0.
	 */
	protected final DPropertyInt borderRadius = new DPropertyInt(this, "borderRadius", 32770, 0);
}
