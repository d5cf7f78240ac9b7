/*
 * Adds grid-column style properties to those handled by DTreeColumnStyleNode: color, headerColor
 * and footerColor, eight per-side border colours for header cells and body cells, and headerFont.
 * Each property has a fixed tag number. loadPropTag sends a tag to its property and passes any
 * other tag up to the parent. storeProps writes the parent's properties first, then each of these
 * under the same tags it reads.
 */
package inform.agent.mtd.obj.formstyle;

import inform.adt.taggedio.TaggedReader;
import inform.adt.taggedio.TaggedWriter;
import inform.agent.mtd.obj.DColors;
import inform.agent.mtd.obj.DProperty;
import inform.agent.mtd.obj.DPropertyEnum;

import java.io.IOException;

public class DGridColumnStyleNode extends DTreeColumnStyleNode
{

	public DGridColumnStyleNode(DProperty object, int classId, int propOptions)
	{
		super(object, classId, propOptions);
	}
	
	@Override
	protected void loadPropTag(TaggedReader reader) throws IOException
	{
		// Tags are matched here before the parent sees them, so any tag number the parent also
		// uses would be taken by this class instead.
		switch (reader.getCurrentTag())
		{
			// Tags 10 to 12 and 38 fill properties inherited from the parent, since none of them
			// is declared in this class. Tags 30 to 37 fill the eight border colours declared
			// below.
			case 10:
			{
				color.loadTaggedContent(reader);
				break;
			}
			case 11:
			{
				headerColor.loadTaggedContent(reader);
				break;
			}
			case 12:
			{
				footerColor.loadTaggedContent(reader);
				break;
			}
			case 30:
			{
				headerCellLeftBorderColor.loadTaggedContent(reader);
				break;
			}
			case 31:
			{
				headerCellTopBorderColor.loadTaggedContent(reader);
				break;
			}
			case 32:
			{
				headerCellRightBorderColor.loadTaggedContent(reader);
				break;
			}
			case 33:
			{
				headerCellBottomBorderColor.loadTaggedContent(reader);
				break;
			}
			case 34:
			{
				cellLeftBorderColor.loadTaggedContent(reader);
				break;
			}
			case 35:
			{
				cellTopBorderColor.loadTaggedContent(reader);
				break;
			}
			case 36:
			{
				cellRightBorderColor.loadTaggedContent(reader);
				break;
			}
			case 37:
			{
				cellBottomBorderColor.loadTaggedContent(reader);
				break;
			}
			case 38:
			{
				// The font is read through its own loadStyleFont method, which pairs with
				// storeStyleFontAs on the write side, not through loadTaggedContent.
				headerFont.loadStyleFont(reader);
				break;
			}
			// Any tag other than 10 to 12 and 30 to 38, such as tags 13 to 29, goes to
			// DTreeColumnStyleNode.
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
		// Each tag written here must equal the one loadPropTag reads for the same property.
		// Otherwise a stored value loads into the wrong field or falls through to the parent on
		// the next read.
		super.storeProps(writer);
		color.storeTaggedContentAs(10, writer);
		headerColor.storeTaggedContentAs(11, writer);
		footerColor.storeTaggedContentAs(12, writer);
		headerCellLeftBorderColor.storeTaggedContentAs(30, writer);
		headerCellTopBorderColor.storeTaggedContentAs(31, writer);
		headerCellRightBorderColor.storeTaggedContentAs(32, writer);
		headerCellBottomBorderColor.storeTaggedContentAs(33, writer);
		cellLeftBorderColor.storeTaggedContentAs(34, writer);
		cellTopBorderColor.storeTaggedContentAs(35, writer);
		cellRightBorderColor.storeTaggedContentAs(36, writer);
		cellBottomBorderColor.storeTaggedContentAs(37, writer);
		headerFont.storeStyleFontAs(38, writer);
	}
	
	/**
	 * All eight border colours are built with identical options, initial argument and DColors
	 * value and name tables. Only the name string differs.
	 */
	protected final DPropertyEnum headerCellLeftBorderColor = new DPropertyEnum(this, "headerCellLeftBorderColor", 49154, 0x1FFFFFFF, DColors.VALUES, DColors.NAMES);
	protected final DPropertyEnum headerCellTopBorderColor = new DPropertyEnum(this, "headerCellTopBorderColor", 49154, 0x1FFFFFFF, DColors.VALUES, DColors.NAMES);
	protected final DPropertyEnum headerCellRightBorderColor = new DPropertyEnum(this, "headerCellRightBorderColor", 49154, 0x1FFFFFFF, DColors.VALUES, DColors.NAMES);
	protected final DPropertyEnum headerCellBottomBorderColor = new DPropertyEnum(this, "headerCellBottomBorderColor", 49154, 0x1FFFFFFF, DColors.VALUES, DColors.NAMES);
	protected final DPropertyEnum cellLeftBorderColor = new DPropertyEnum(this, "cellLeftBorderColor", 49154, 0x1FFFFFFF, DColors.VALUES, DColors.NAMES);
	protected final DPropertyEnum cellTopBorderColor = new DPropertyEnum(this, "cellTopBorderColor", 49154, 0x1FFFFFFF, DColors.VALUES, DColors.NAMES);
	protected final DPropertyEnum cellRightBorderColor = new DPropertyEnum(this, "cellRightBorderColor", 49154, 0x1FFFFFFF, DColors.VALUES, DColors.NAMES);
	protected final DPropertyEnum cellBottomBorderColor = new DPropertyEnum(this, "cellBottomBorderColor", 49154, 0x1FFFFFFF, DColors.VALUES, DColors.NAMES);
}
