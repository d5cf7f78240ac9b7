/*
 * Serializes a pivot table's style as 39 tagged properties under tags 10 through 48: twenty-three
 * color enums, thirteen integer spacings and three fonts. Loading dispatches on the reader's
 * current tag, sending fonts through loadStyleFont and every other property through
 * loadTaggedContent, and passes any other tag to the superclass. Storing writes the superclass's
 * properties first, then all 39 tags grouped by kind rather than in tag order. Because loading
 * matches by tag number, not by position, that write order does not have to agree with the switch.
 */
package inform.agent.mtd.obj.formstyle;

import inform.adt.taggedio.TaggedReader;
import inform.adt.taggedio.TaggedWriter;
import inform.agent.mtd.obj.DColors;
import inform.agent.mtd.obj.DProperty;
import inform.agent.mtd.obj.DPropertyEnum;
import inform.agent.mtd.obj.DPropertyInt;

import java.io.IOException;

/**
 * Each property's tag must be the same in both methods. The tags form blocks: descriptorGap (10),
 * current and selected state colors (11–17), paddings (18–29), borders (30–41), fonts (42–44),
 * cell colors (45–47) and regionsColor (48).
 */
public class DPivotStyleNode extends DStyleNode {
	
	/**
	 * Passes all three arguments to the superclass; the properties are created by their field
	 * initializers after it returns.
	 */
	public DPivotStyleNode(DProperty object, int classId, int propOptions) {
		super(object, classId, propOptions);
	}

	/**
	 * Picks one property by the current tag. Tags 40 and 41 are listed out of numeric order, which
	 * has no effect, since a switch matches values, not position.
	 */
	@Override
	protected void loadPropTag(TaggedReader reader) throws IOException {
		switch(reader.getCurrentTag()) {
		case 10:
			descriptorGap.loadTaggedContent(reader);
			break;
		case 11:
			currentBorderColor.loadTaggedContent(reader);
			break;
		case 12:
			currentCellColor.loadTaggedContent(reader);
			break;
		case 13:
			currentCellTextColor.loadTaggedContent(reader);
			break;
		case 14:
			currentRowColor.loadTaggedContent(reader);
			break;
		case 15:
			currentRowTextColor.loadTaggedContent(reader);
			break;
		case 16:
			selectedRowColor.loadTaggedContent(reader);
			break;
		case 17:
			selectedRowTextColor.loadTaggedContent(reader);
			break;
		// Within each of the data (18–21), row (22–25) and header (26–29) groups, padding tags run
		// left, right, top, bottom. The border tags below run left, top, right, bottom instead.
		case 18:
			dataPaddingLeft.loadTaggedContent(reader);
			break;
		case 19:
			dataPaddingRight.loadTaggedContent(reader);
			break;
		case 20:
			dataPaddingTop.loadTaggedContent(reader);
			break;
		case 21:
			dataPaddingBottom.loadTaggedContent(reader);
			break;
		case 22:
			rowPaddingLeft.loadTaggedContent(reader);
			break;
		case 23:
			rowPaddingRight.loadTaggedContent(reader);
			break;
		case 24:
			rowPaddingTop.loadTaggedContent(reader);
			break;
		case 25:
			rowPaddingBottom.loadTaggedContent(reader);
			break;
		case 26:
			headerPaddingLeft.loadTaggedContent(reader);
			break;
		case 27:
			headerPaddingRight.loadTaggedContent(reader);
			break;
		case 28:
			headerPaddingTop.loadTaggedContent(reader);
			break;
		case 29:
			headerPaddingBottom.loadTaggedContent(reader);
			break;
		// Border colors come in three groups of four: header 30–33, data 34–37 and row 38–41, each
		// in left, top, right, bottom order.
		case 30:
			headerLeftBorderColor.loadTaggedContent(reader);
			break;
		case 31:
			headerTopBorderColor.loadTaggedContent(reader);
			break;
		case 32:
			headerRightBorderColor.loadTaggedContent(reader);
			break;
		case 33:
			headerBottomBorderColor.loadTaggedContent(reader);
			break;
		case 34:
			dataLeftBorderColor.loadTaggedContent(reader);
			break;
		case 35:
			dataTopBorderColor.loadTaggedContent(reader);
			break;
		case 36:
			dataRightBorderColor.loadTaggedContent(reader);
			break;
		case 37:
			dataBottomBorderColor.loadTaggedContent(reader);
			break;
		case 38:
			rowLeftBorderColor.loadTaggedContent(reader);
			break;
		case 39:
			rowTopBorderColor.loadTaggedContent(reader);
			break;
		case 41:
			rowBottomBorderColor.loadTaggedContent(reader);
			break;
		case 40:
			rowRightBorderColor.loadTaggedContent(reader);
			break;
		// The three fonts are DStyleFont fields with their own read method; data, header and row
		// take tags 42, 43 and 44.
		case 42:
			dataFont.loadStyleFont(reader);
			break;
		case 43:
			headerFont.loadStyleFont(reader);
			break;
		case 44:
			rowFont.loadStyleFont(reader);
			break;
		case 45:
			dataCellColor.loadTaggedContent(reader);
			break;
		case 46:
			headerCellColor.loadTaggedContent(reader);
			break;
		case 47:
			rowCellColor.loadTaggedContent(reader);
			break;
		case 48:
			regionsColor.loadTaggedContent(reader);
			break;
		// Any tag not in 10 to 48 goes to the superclass unchanged.
		default:
			super.loadPropTag(reader);
			break;
		}
	}

	/**
	 * Writes in blocks rather than by tag. After the superclass come tags 10–17, then cell colors
	 * as 45, 47, 46, then borders 30–41, then paddings in left, top, right, bottom order (data as
	 * 18, 20, 19, 21), then fonts as 43, 42, 44, and last regionsColor as 48. As a result, tag 45
	 * appears before tag 30 in the output.
	 */
	@Override
	protected void storeProps(TaggedWriter writer) throws IOException {
		super.storeProps(writer);
		descriptorGap.storeTaggedContentAs(10, writer);
		currentBorderColor.storeTaggedContentAs(11, writer);
		currentCellColor.storeTaggedContentAs(12, writer);
		currentCellTextColor.storeTaggedContentAs(13, writer);
		currentRowColor.storeTaggedContentAs(14, writer);
		currentRowTextColor.storeTaggedContentAs(15, writer);
		selectedRowColor.storeTaggedContentAs(16, writer);
		selectedRowTextColor.storeTaggedContentAs(17, writer);
		// Cell colors are written in data, row, header order, which swaps tags 46 and 47 relative
		// to their numbers.
		dataCellColor.storeTaggedContentAs(45, writer);
		rowCellColor.storeTaggedContentAs(47, writer);
		headerCellColor.storeTaggedContentAs(46, writer);
		headerLeftBorderColor.storeTaggedContentAs(30, writer);
		headerTopBorderColor.storeTaggedContentAs(31, writer);
		headerRightBorderColor.storeTaggedContentAs(32, writer);
		headerBottomBorderColor.storeTaggedContentAs(33, writer);
		dataLeftBorderColor.storeTaggedContentAs(34, writer);
		dataTopBorderColor.storeTaggedContentAs(35, writer);
		dataRightBorderColor.storeTaggedContentAs(36, writer);
		dataBottomBorderColor.storeTaggedContentAs(37, writer);
		rowLeftBorderColor.storeTaggedContentAs(38, writer);
		rowTopBorderColor.storeTaggedContentAs(39, writer);
		rowRightBorderColor.storeTaggedContentAs(40, writer);
		rowBottomBorderColor.storeTaggedContentAs(41, writer);
		dataPaddingLeft.storeTaggedContentAs(18, writer);
		dataPaddingTop.storeTaggedContentAs(20, writer);
		dataPaddingRight.storeTaggedContentAs(19, writer);
		dataPaddingBottom.storeTaggedContentAs(21, writer);
		headerPaddingLeft.storeTaggedContentAs(26, writer);
		headerPaddingTop.storeTaggedContentAs(28, writer);
		headerPaddingRight.storeTaggedContentAs(27, writer);
		headerPaddingBottom.storeTaggedContentAs(29, writer);
		rowPaddingLeft.storeTaggedContentAs(22, writer);
		rowPaddingTop.storeTaggedContentAs(24, writer);
		rowPaddingRight.storeTaggedContentAs(23, writer);
		rowPaddingBottom.storeTaggedContentAs(25, writer);
		// Fonts are written with storeStyleFontAs under the same tags 42 to 44 that loadPropTag
		// reads with loadStyleFont, with header first.
		headerFont.storeStyleFontAs(43, writer);
		dataFont.storeStyleFontAs(42, writer);
		rowFont.storeStyleFontAs(44, writer);
		regionsColor.storeTaggedContentAs(48, writer);
	}
	
	/**
	 * All twenty-three color properties use the same option value and range argument and choose
	 * from DColors.VALUES and DColors.NAMES.
	 */
	protected final DPropertyEnum currentBorderColor = new DPropertyEnum(this, "currentBorderColor", 
			49154, 
			536870911, 
			DColors.VALUES,
			DColors.NAMES);
	protected final DPropertyEnum currentCellColor = new DPropertyEnum(this, "currentCellColor", 
			49154, 
			536870911, 
			DColors.VALUES,
			DColors.NAMES);
	protected final DPropertyEnum currentCellTextColor = new DPropertyEnum(this, "currentCellTextColor", 
			49154, 
			536870911, 
			DColors.VALUES,
			DColors.NAMES);
	protected final DPropertyEnum currentRowColor = new DPropertyEnum(this, "currentRowColor", 
			49154, 
			536870911, 
			DColors.VALUES,
			DColors.NAMES);
	protected final DPropertyEnum currentRowTextColor = new DPropertyEnum(this, "currentRowTextColor", 
			49154, 
			536870911, 
			DColors.VALUES,
			DColors.NAMES);
	protected final DPropertyEnum selectedRowColor = new DPropertyEnum(this, "selectedRowColor", 
			49154, 
			536870911, 
			DColors.VALUES,
			DColors.NAMES);
	protected final DPropertyEnum selectedRowTextColor = new DPropertyEnum(this, "selectedRowTextColor", 
			49154, 
			536870911, 
			DColors.VALUES,
			DColors.NAMES);
	protected final DPropertyEnum dataCellColor = new DPropertyEnum(this, "dataCellColor", 
			49154, 
			536870911, 
			DColors.VALUES,
			DColors.NAMES);
	protected final DPropertyEnum rowCellColor = new DPropertyEnum(this, "rowCellColor", 
			49154, 
			536870911, 
			DColors.VALUES,
			DColors.NAMES);
	protected final DPropertyEnum headerCellColor = new DPropertyEnum(this, "headerCellColor", 
			49154, 
			536870911, 
			DColors.VALUES,
			DColors.NAMES);
	protected final DPropertyEnum headerLeftBorderColor = new DPropertyEnum(this, "headerLeftBorderColor", 
			49154, 
			536870911, 
			DColors.VALUES,
			DColors.NAMES);
	protected final DPropertyEnum headerTopBorderColor = new DPropertyEnum(this, "headerTopBorderColor", 
			49154, 
			536870911, 
			DColors.VALUES,
			DColors.NAMES);
	protected final DPropertyEnum headerRightBorderColor = new DPropertyEnum(this, "headerRightBorderColor", 
			49154, 
			536870911, 
			DColors.VALUES,
			DColors.NAMES);
	protected final DPropertyEnum headerBottomBorderColor = new DPropertyEnum(this, "headerBottomBorderColor", 
			49154, 
			536870911, 
			DColors.VALUES,
			DColors.NAMES);
	protected final DPropertyEnum dataLeftBorderColor = new DPropertyEnum(this, "dataLeftBorderColor", 
			49154, 
			536870911, 
			DColors.VALUES,
			DColors.NAMES);
	protected final DPropertyEnum dataTopBorderColor = new DPropertyEnum(this, "dataTopBorderColor", 
			49154, 
			536870911, 
			DColors.VALUES,
			DColors.NAMES);
	protected final DPropertyEnum dataRightBorderColor = new DPropertyEnum(this, "dataRightBorderColor", 
			49154, 
			536870911, 
			DColors.VALUES,
			DColors.NAMES);
	protected final DPropertyEnum dataBottomBorderColor = new DPropertyEnum(this, "dataBottomBorderColor", 
			49154, 
			536870911, 
			DColors.VALUES,
			DColors.NAMES);
	protected final DPropertyEnum rowLeftBorderColor = new DPropertyEnum(this, "rowLeftBorderColor", 
			49154, 
			536870911, 
			DColors.VALUES,
			DColors.NAMES);
	protected final DPropertyEnum rowTopBorderColor = new DPropertyEnum(this, "rowTopBorderColor", 
			49154, 
			536870911, 
			DColors.VALUES,
			DColors.NAMES);
	/**
	 * rowBottomBorderColor is declared before rowRightBorderColor, yet its tag is 41 and
	 * rowRightBorderColor's is 40; declaration order plays no part in the tags.
	 */
	protected final DPropertyEnum rowBottomBorderColor = new DPropertyEnum(this, "rowBottomBorderColor", 
			49154, 
			536870911, 
			DColors.VALUES,
			DColors.NAMES);
	protected final DPropertyEnum rowRightBorderColor = new DPropertyEnum(this, "rowRightBorderColor", 
			49154, 
			536870911, 
			DColors.VALUES,
			DColors.NAMES);
	protected final DPropertyEnum regionsColor = new DPropertyEnum(this, "regionsColor", 
			49154, 
			536870911, 
			DColors.VALUES,
			DColors.NAMES);
	
	/**
	 * The twelve paddings and descriptorGap share one option value and take 0 as their last
	 * argument.
	 */
	protected final DPropertyInt headerPaddingLeft = new DPropertyInt(this, "headerPaddingLeft",
			32770,
			0);
	protected final DPropertyInt headerPaddingTop = new DPropertyInt(this, "headerPaddingTop",
			32770,
			0);	
	protected final DPropertyInt headerPaddingRight = new DPropertyInt(this, "headerPaddingRight",
			32770,
			0);
	protected final DPropertyInt headerPaddingBottom = new DPropertyInt(this, "headerPaddingBottom",
			32770,
			0);	
	protected final DPropertyInt dataPaddingLeft = new DPropertyInt(this, "dataPaddingLeft",
			32770,
			0);
	protected final DPropertyInt dataPaddingTop = new DPropertyInt(this, "dataPaddingTop",
			32770,
			0);	
	protected final DPropertyInt dataPaddingRight = new DPropertyInt(this, "dataPaddingRight",
			32770,
			0);
	protected final DPropertyInt dataPaddingBottom = new DPropertyInt(this, "dataPaddingBottom",
			32770,
			0);	
	protected final DPropertyInt rowPaddingLeft = new DPropertyInt(this, "rowPaddingLeft",
			32770,
			0);
	protected final DPropertyInt rowPaddingTop = new DPropertyInt(this, "rowPaddingTop",
			32770,
			0);	
	protected final DPropertyInt rowPaddingRight = new DPropertyInt(this, "rowPaddingRight",
			32770,
			0);
	protected final DPropertyInt rowPaddingBottom = new DPropertyInt(this, "rowPaddingBottom",
			32770,
			0);
	protected final DPropertyInt descriptorGap = new DPropertyInt(this, "descriptorGap",
			32770,
			0);
	
	/**
	 * Each font is built from only this node and its name, with no option or range arguments like
	 * the other properties.
	 */
	protected final DStyleFont headerFont = new DStyleFont(this, "headerFont");
	protected final DStyleFont dataFont = new DStyleFont(this, "dataFont");
	protected final DStyleFont rowFont = new DStyleFont(this, "rowFont");
	
}
