/*
 * Adds grid style properties to those handled by DTreeStyleNode: colours for the grid, header,
 * indicator, current and selected rows and cells, fast-filter settings, border radius and colour,
 * per-side header and cell border colours, a hideSelection flag and a header font. Tags 10 to 39
 * each stand for one property. loadPropTag sends each tag to its property and hands any other tag
 * to the parent. storeProps writes the parent's properties first, then these. The properties for
 * tags 10 to 24, 28 and 29 are inherited; the rest are declared here.
 */
package inform.agent.mtd.obj.formstyle;

import inform.adt.taggedio.TaggedReader;
import inform.adt.taggedio.TaggedWriter;
import inform.agent.mtd.obj.DColors;
import inform.agent.mtd.obj.DProperty;
import inform.agent.mtd.obj.DPropertyBool;
import inform.agent.mtd.obj.DPropertyEnum;

import java.io.IOException;

public class DGridStyleNode extends DTreeStyleNode
{

	public DGridStyleNode(DProperty object, int classId, int propOptions)
	{
		super(object, classId, propOptions);
	}

	@Override
	protected void loadPropTag(TaggedReader reader) throws IOException
	{
		// The field is chosen by tag number alone, so the position of a tag in the stream has no
		// effect on which property receives its value.
		switch (reader.getCurrentTag())
		{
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
				indicatorColor.loadTaggedContent(reader);
				break;
			}
			case 13:
			{
				currentBorderColor.loadTaggedContent(reader);
				break;
			}
			case 14:
			{
				currentCellColor.loadTaggedContent(reader);
				break;
			}
			case 15:
			{
				currentRowColor.loadTaggedContent(reader);
				break;
			}
			case 16:
			{
				// The properties for tags 16 to 19 and 22 are read the same way as the colours.
				// Their types are set where they are declared, in the parent.
				highlightCurrentCell.loadTaggedContent(reader);
				break;
			}
			case 17:
			{
				highlightCurrentRow.loadTaggedContent(reader);
				break;
			}
			case 18:
			{
				selectedGradient.loadTaggedContent(reader);
				break;
			}
			case 19:
			{
				fastFilterText.loadTaggedContent(reader);
				break;
			}
			case 20:
			{
				fastFilterColor.loadTaggedContent(reader);
				break;
			}
			case 21:
			{
				fastFilterTextColor.loadTaggedContent(reader);
				break;
			}
			case 22:
			{
				fastFilterBooleanHint.loadTaggedContent(reader);
				break;
			}
			case 23:
			{
				currentCellTextColor.loadTaggedContent(reader);
				break;
			}
			case 24:
			{
				currentRowTextColor.loadTaggedContent(reader);
				break;
			}
			// color2 is numbered 25, after the current-row colours, yet storeProps writes it right
			// after color; only the shared tag number ties the two methods together.
			case 25:
			{
				color2.loadTaggedContent(reader);
				break;
			}
			case 26:
			{
				selectedRowColor.loadTaggedContent(reader);
				break;
			}
			case 27:
			{
				selectedRowTextColor.loadTaggedContent(reader);
				break;
			}
			// borderRadius and borderColor at 28 and 29 are inherited fields, unlike their
			// neighbours 25 to 27 and 30 to 39.
			case 28:
			{
				borderRadius.loadTaggedContent(reader);
				break;
			}
			case 29:
			{
				borderColor.loadTaggedContent(reader);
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
			// Only the header font uses loadStyleFont; every other tag in this switch calls
			// loadTaggedContent.
			case 38:
			{
				headerFont.loadStyleFont(reader);
				break;
			}
			case 39:
			{
				hideSelection.loadTaggedContent(reader);
				break;
			}
			// Every tag from 10 to 39 is handled above, so only tags outside that range reach
			// DTreeStyleNode.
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
		// The parent's properties are written before any of tags 10 to 39.
		super.storeProps(writer);
		color.storeTaggedContentAs(10, writer);
		// The write order is not the tag order: color2 (25) follows color (10), and hideSelection
		// (39) comes before headerFont (38). Because loading picks the field by tag, this order
		// can change without affecting reads, as long as each tag still matches loadPropTag.
		color2.storeTaggedContentAs(25, writer);
		headerColor.storeTaggedContentAs(11, writer);
		indicatorColor.storeTaggedContentAs(12, writer);
		currentBorderColor.storeTaggedContentAs(13, writer);
		currentCellColor.storeTaggedContentAs(14, writer);
		currentRowColor.storeTaggedContentAs(15, writer);
		highlightCurrentCell.storeTaggedContentAs(16, writer);
		highlightCurrentRow.storeTaggedContentAs(17, writer);
		selectedGradient.storeTaggedContentAs(18, writer);
		fastFilterText.storeTaggedContentAs(19, writer);
		fastFilterColor.storeTaggedContentAs(20, writer);
		fastFilterTextColor.storeTaggedContentAs(21, writer);
		fastFilterBooleanHint.storeTaggedContentAs(22, writer);
		currentCellTextColor.storeTaggedContentAs(23, writer);
		currentRowTextColor.storeTaggedContentAs(24, writer);
		selectedRowColor.storeTaggedContentAs(26, writer);
		selectedRowTextColor.storeTaggedContentAs(27, writer);
		borderRadius.storeTaggedContentAs(28, writer);
		borderColor.storeTaggedContentAs(29, writer);
		headerCellLeftBorderColor.storeTaggedContentAs(30, writer);
		headerCellTopBorderColor.storeTaggedContentAs(31, writer);
		headerCellRightBorderColor.storeTaggedContentAs(32, writer);
		headerCellBottomBorderColor.storeTaggedContentAs(33, writer);
		cellLeftBorderColor.storeTaggedContentAs(34, writer);
		cellTopBorderColor.storeTaggedContentAs(35, writer);
		cellRightBorderColor.storeTaggedContentAs(36, writer);
		cellBottomBorderColor.storeTaggedContentAs(37, writer);
		hideSelection.storeTaggedContentAs(39, writer);
		headerFont.storeStyleFontAs(38, writer);
	}
	
	/**
	 * The eleven colour properties declared here share the same options, initial argument and
	 * DColors tables. Only the name string passed to each differs.
	 */
	protected final DPropertyEnum color2 = new DPropertyEnum(this, "color2", 49154, 0x1FFFFFFF, DColors.VALUES, DColors.NAMES);
	protected final DPropertyEnum selectedRowColor = new DPropertyEnum(this, "selectedRowColor", 49154, 0x1FFFFFFF, DColors.VALUES, DColors.NAMES);
	protected final DPropertyEnum selectedRowTextColor = new DPropertyEnum(this, "selectedRowTextColor", 49154, 0x1FFFFFFF, DColors.VALUES, DColors.NAMES);
	protected final DPropertyEnum headerCellLeftBorderColor = new DPropertyEnum(this, "headerCellLeftBorderColor", 49154, 0x1FFFFFFF, DColors.VALUES, DColors.NAMES);
	protected final DPropertyEnum headerCellTopBorderColor = new DPropertyEnum(this, "headerCellTopBorderColor", 49154, 0x1FFFFFFF, DColors.VALUES, DColors.NAMES);
	protected final DPropertyEnum headerCellRightBorderColor = new DPropertyEnum(this, "headerCellRightBorderColor", 49154, 0x1FFFFFFF, DColors.VALUES, DColors.NAMES);
	protected final DPropertyEnum headerCellBottomBorderColor = new DPropertyEnum(this, "headerCellBottomBorderColor", 49154, 0x1FFFFFFF, DColors.VALUES, DColors.NAMES);
	protected final DPropertyEnum cellLeftBorderColor = new DPropertyEnum(this, "cellLeftBorderColor", 49154, 0x1FFFFFFF, DColors.VALUES, DColors.NAMES);
	protected final DPropertyEnum cellTopBorderColor = new DPropertyEnum(this, "cellTopBorderColor", 49154, 0x1FFFFFFF, DColors.VALUES, DColors.NAMES);
	protected final DPropertyEnum cellRightBorderColor = new DPropertyEnum(this, "cellRightBorderColor", 49154, 0x1FFFFFFF, DColors.VALUES, DColors.NAMES);
	protected final DPropertyEnum cellBottomBorderColor = new DPropertyEnum(this, "cellBottomBorderColor", 49154, 0x1FFFFFFF, DColors.VALUES, DColors.NAMES);
	/**
	 * hideSelection is created with false, and with the options value 32770, which the integer
	 * properties in this package also use, not the 49154 of the colour enums.
	 */
	protected final DPropertyBool hideSelection = new DPropertyBool(this, "hideSelection", 32770, false);
	/**
	 * headerFont is declared in this class and read and written only through the DStyleFont font
	 * methods under tag 38.
	 */
	protected final DStyleFont headerFont = new DStyleFont(this, "headerFont");
}
