/*
 * Navigation bar style. It holds button colours for the normal, hover, pushed and checked states
 * with matching edge colours, navSeparatorColor and navBGColor, and three integer properties for
 * border radii and buttonsInterval. These sit on top of DPaddingsStyleNode's four paddings. Tags
 * 10 to 22 map one-to-one onto these thirteen properties. loadPropTag routes those tags and passes
 * any other to the padding handler. storeProps writes the base and padding properties first, then
 * tags 10 to 22 in numeric order.
 */
package inform.agent.mtd.obj.formstyle;

import inform.adt.taggedio.TaggedReader;
import inform.adt.taggedio.TaggedWriter;
import inform.agent.mtd.obj.DColors;
import inform.agent.mtd.obj.DProperty;
import inform.agent.mtd.obj.DPropertyEnum;
import inform.agent.mtd.obj.DPropertyInt;

import java.io.IOException;

public class DNavStyleNode extends DPaddingsStyleNode
{

	public DNavStyleNode(DProperty object, int classId, int propOptions)
	{
		super(object, classId, propOptions);
	}
	
	@Override
	protected void loadPropTag(TaggedReader reader) throws IOException
	{
		// Tags 10 to 22 are all claimed here, so only tags outside that range, such as the padding
		// tags 50 to 53, reach the parent.
		switch (reader.getCurrentTag())
		{
			case 10:
			{
				buttonColor.loadTaggedContent(reader);
				break;
			}
			case 11:
			{
				buttonHoverColor.loadTaggedContent(reader);
				break;
			}
			case 12:
			{
				buttonHoverEdgeColor.loadTaggedContent(reader);
				break;
			}
			case 13:
			{
				buttonPushColor.loadTaggedContent(reader);
				break;
			}
			case 14:
			{
				buttonPushEdgeColor.loadTaggedContent(reader);
				break;
			}
			case 15:
			{
				buttonCheckColor.loadTaggedContent(reader);
				break;
			}
			case 16:
			{
				buttonCheckEdgeColor.loadTaggedContent(reader);
				break;
			}
			case 17:
			{
				navSeparatorColor.loadTaggedContent(reader);
				break;
			}
			case 18:
			{
				navBGColor.loadTaggedContent(reader);
				break;
			}
			case 19:
			{
				// buttonEdgeColor is declared second among the fields but uses tag 19. The tag,
				// not the declaration order, decides where it is read and written.
				buttonEdgeColor.loadTaggedContent(reader);
				break;
			}
			case 20:
			{
				// Tags 20 to 22 are integer properties; tags 10 to 19 are colour enums.
				edgeButtonsExternalBorderRadius.loadTaggedContent(reader);
				break;
			}
			case 21:
			{
				buttonsInternalBorderRadius.loadTaggedContent(reader);
				break;
			}
			case 22:
			{
				buttonsInterval.loadTaggedContent(reader);
				break;
			}
			// A tag outside 10 to 22 goes to DPaddingsStyleNode, which handles 50 to 53 itself and
			// passes the rest on to DStyleNode.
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
		// The base and padding properties are written before tags 10 to 22, so in a stream from
		// this node tags 50 to 53 come ahead of the navigation tags.
		super.storeProps(writer);
		buttonColor.storeTaggedContentAs(10, writer);
		buttonHoverColor.storeTaggedContentAs(11, writer);
		buttonHoverEdgeColor.storeTaggedContentAs(12, writer);
		buttonPushColor.storeTaggedContentAs(13, writer);
		buttonPushEdgeColor.storeTaggedContentAs(14, writer);
		buttonCheckColor.storeTaggedContentAs(15, writer);
		buttonCheckEdgeColor.storeTaggedContentAs(16, writer);
		navSeparatorColor.storeTaggedContentAs(17, writer);
		navBGColor.storeTaggedContentAs(18, writer);
		buttonEdgeColor.storeTaggedContentAs(19, writer);
		edgeButtonsExternalBorderRadius.storeTaggedContentAs(20, writer);
		buttonsInternalBorderRadius.storeTaggedContentAs(21, writer);
		// This tag, 22, must remain the one case 22 of loadPropTag reads, or buttonsInterval would
		// reload into another field.
		buttonsInterval.storeTaggedContentAs(22, writer);
	}
	
	/**
	 * All ten colour properties are built with the same options, initial argument and DColors
	 * value and name tables. Only the name string differs between them.
	 */
	protected final DPropertyEnum buttonColor = new DPropertyEnum(this, "buttonColor", 49154, 0x1FFFFFFF, DColors.VALUES, DColors.NAMES);
	protected final DPropertyEnum buttonEdgeColor = new DPropertyEnum(this, "buttonEdgeColor", 49154, 0x1FFFFFFF, DColors.VALUES, DColors.NAMES);
	protected final DPropertyEnum buttonHoverColor = new DPropertyEnum(this, "buttonHoverColor", 49154, 0x1FFFFFFF, DColors.VALUES, DColors.NAMES);
	protected final DPropertyEnum buttonHoverEdgeColor = new DPropertyEnum(this, "buttonHoverEdgeColor", 49154, 0x1FFFFFFF, DColors.VALUES, DColors.NAMES);
	protected final DPropertyEnum buttonPushColor = new DPropertyEnum(this, "buttonPushColor", 49154, 0x1FFFFFFF, DColors.VALUES, DColors.NAMES);
	protected final DPropertyEnum buttonPushEdgeColor = new DPropertyEnum(this, "buttonPushEdgeColor", 49154, 0x1FFFFFFF, DColors.VALUES, DColors.NAMES);
	protected final DPropertyEnum buttonCheckColor = new DPropertyEnum(this, "buttonCheckColor", 49154, 0x1FFFFFFF, DColors.VALUES, DColors.NAMES);
	protected final DPropertyEnum buttonCheckEdgeColor = new DPropertyEnum(this, "buttonCheckEdgeColor", 49154, 0x1FFFFFFF, DColors.VALUES, DColors.NAMES);
	protected final DPropertyEnum navSeparatorColor = new DPropertyEnum(this, "navSeparatorColor", 49154, 0x1FFFFFFF, DColors.VALUES, DColors.NAMES);
	protected final DPropertyEnum navBGColor = new DPropertyEnum(this, "navBGColor", 49154, 0x1FFFFFFF, DColors.VALUES, DColors.NAMES);
	/**
	 * The three integer properties are created with 0 and with the same options value as the
	 * padding integers in DPaddingsStyleNode.
	 */
	protected final DPropertyInt edgeButtonsExternalBorderRadius = new DPropertyInt(this, "edgeButtonsExternalBorderRadius", 32770, 0);
	protected final DPropertyInt buttonsInternalBorderRadius = new DPropertyInt(this, "buttonsInternalBorderRadius", 32770, 0);
	protected final DPropertyInt buttonsInterval = new DPropertyInt(this, "buttonsInterval", 32770, 0);
}
