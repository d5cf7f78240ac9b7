/*
 * Adds four integer padding properties to DStyleNode and serves as the parent of the label, modal
 * window and navigation styles. Tags 50 to 53 carry the left, right, top and bottom paddings, and
 * any other tag goes to DStyleNode. storeProps writes DStyleNode's properties before the paddings.
 */
package inform.agent.mtd.obj.formstyle;

import inform.adt.taggedio.TaggedReader;
import inform.adt.taggedio.TaggedWriter;
import inform.agent.mtd.obj.DProperty;
import inform.agent.mtd.obj.DPropertyInt;

import java.io.IOException;

public class DPaddingsStyleNode extends DStyleNode
{

	public DPaddingsStyleNode(DProperty object, int classId, int propOptions)
	{
		super(object, classId, propOptions);
	}

	@Override
	protected void loadPropTag(TaggedReader reader) throws IOException
	{
		switch (reader.getCurrentTag())
		{
			// DModalWindowStyleNode and DNavStyleNode claim their own tags, from 10 to 22, before
			// calling here, so they stay clear of 50 to 53.
			case 50:
			{
				left.loadTaggedContent(reader);
				break;
			}
			case 51:
			{
				right.loadTaggedContent(reader);
				break;
			}
			case 52:
			{
				top.loadTaggedContent(reader);
				break;
			}
			case 53:
			{
				bottom.loadTaggedContent(reader);
				break;
			}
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
		left.storeTaggedContentAs(50, writer);
		right.storeTaggedContentAs(51, writer);
		top.storeTaggedContentAs(52, writer);
		bottom.storeTaggedContentAs(53, writer);
	}
	
	/**
	 * The field is named left but the property is created with the name leftPadding; the other
	 * three follow the same pattern.
	 */
	protected final DPropertyInt left = new DPropertyInt(this, "leftPadding", 32770, 0);
	protected final DPropertyInt right = new DPropertyInt(this, "rightPadding", 32770, 0);
	protected final DPropertyInt top = new DPropertyInt(this, "topPadding", 32770, 0);
	protected final DPropertyInt bottom = new DPropertyInt(this, "bottomPadding", 32770, 0);
}
