/*
 * Maps a page style's properties to tags 10 through 26 of a tagged stream, on top of the padding
 * properties its superclass handles. On load, the reader's current tag picks the one property that
 * reads the content, and any other tag is handed to the superclass. On store, the superclass
 * writes first, then each property is written under the same tag it is loaded from. The properties
 * are ten color enums, four integers and three flags, all final fields bound to this node.
 */
package inform.agent.mtd.obj.formstyle;

import inform.adt.taggedio.TaggedReader;
import inform.adt.taggedio.TaggedWriter;
import inform.agent.mtd.obj.DColors;
import inform.agent.mtd.obj.DProperty;
import inform.agent.mtd.obj.DPropertyBool;
import inform.agent.mtd.obj.DPropertyEnum;
import inform.agent.mtd.obj.DPropertyInt;

import java.io.IOException;

/**
 * Adding a property means giving it one unused tag in both loadPropTag and storeProps. If the two
 * numbers differ, a stored value comes back in the wrong property or falls through to the
 * superclass.
 */
public class DPagesStyleNode extends DPaddingsStyleNode {

	/**
	 * Passes all three arguments straight to the superclass; the property fields below are created
	 * by their initializers only after that call returns.
	 */
	public DPagesStyleNode(DProperty object, int classId, int propOptions) {
		super(object, classId, propOptions);
	}

	/**
	 * Reads only the tag the reader currently points at. The property is picked by tag number
	 * alone, so the order in which tags 10 to 26 arrive makes no difference here.
	 */
	@Override
	protected void loadPropTag(TaggedReader reader) throws IOException {
		switch(reader.getCurrentTag()) {
		case 10:
			backColor.loadTaggedContent(reader);
			break;
		case 11:
			headerColor.loadTaggedContent(reader);
			break;
		case 12:
			disabledHeaderColor.loadTaggedContent(reader);
			break;
		case 13:
			activePageEdgeColor.loadTaggedContent(reader);
			break;
		case 14:
			lineColor.loadTaggedContent(reader);
			break;
		case 15:
			topMarginHeaderColor.loadTaggedContent(reader);
			break;
		case 16:
			lineWidth.loadTaggedContent(reader);
			break;
		case 17:
			allCaps.loadTaggedContent(reader);
			break;
		case 18:
			boldActive.loadTaggedContent(reader);
			break;
		case 19:
			topMarginHeader.loadTaggedContent(reader);
			break;
		case 20:
			headerBottomLineColor.loadTaggedContent(reader);
			break;
		case 21:
			headerBottomLineWidth.loadTaggedContent(reader);
			break;
		case 22:
			borderRadius.loadTaggedContent(reader);
			break;
		case 23:
			disabledEdgeColor.loadTaggedContent(reader);
			break;
		case 24:
			dontDrawPagesBottomLines.loadTaggedContent(reader);
			break;
		case 25:
			activePageTextColor.loadTaggedContent(reader);
			break;
		case 26:
			hoveredPageEdgeColor.loadTaggedContent(reader);
			break;
		// Tags outside 10 to 26 are not rejected here; the superclass decides what to do with
		// them.
		default:
			super.loadPropTag(reader);
			break;
		}
	}

	/**
	 * Writes the superclass's properties first, then tags 10 to 26 in ascending order. For
	 * example, lineWidth, loaded from tag 16, is written as 16 between topMarginHeaderColor (15)
	 * and allCaps (17).
	 */
	@Override
	protected void storeProps(TaggedWriter writer) throws IOException {
		super.storeProps(writer);
		backColor.storeTaggedContentAs(10, writer);
		headerColor.storeTaggedContentAs(11, writer);
		disabledHeaderColor.storeTaggedContentAs(12, writer);
		activePageEdgeColor.storeTaggedContentAs(13, writer);
		lineColor.storeTaggedContentAs(14, writer);
		topMarginHeaderColor.storeTaggedContentAs(15, writer);
		lineWidth.storeTaggedContentAs(16, writer);
		allCaps.storeTaggedContentAs(17, writer);
		boldActive.storeTaggedContentAs(18, writer);
		topMarginHeader.storeTaggedContentAs(19, writer);
		headerBottomLineColor.storeTaggedContentAs(20, writer);
		headerBottomLineWidth.storeTaggedContentAs(21, writer);
		borderRadius.storeTaggedContentAs(22, writer);
		disabledEdgeColor.storeTaggedContentAs(23, writer);
		dontDrawPagesBottomLines.storeTaggedContentAs(24, writer);
		activePageTextColor.storeTaggedContentAs(25, writer);
		hoveredPageEdgeColor.storeTaggedContentAs(26, writer);
	}
	
	/**
	 * Every color property here takes the same option value and range argument, with
	 * DColors.VALUES and DColors.NAMES, so all ten share one set of choices.
	 */
	protected final DPropertyEnum backColor = new DPropertyEnum(this, "backColor",
			49154,
			536870911,
			DColors.VALUES,
			DColors.NAMES);
	protected final DPropertyEnum headerColor = new DPropertyEnum(this, "headerColor",
			49154,
			536870911,
			DColors.VALUES,
			DColors.NAMES);
	protected final DPropertyEnum disabledHeaderColor = new DPropertyEnum(this, "disabledHeaderColor",
			49154,
			536870911,
			DColors.VALUES,
			DColors.NAMES);
	protected final DPropertyEnum activePageEdgeColor = new DPropertyEnum(this, "activePageEdgeColor",
			49154,
			536870911,
			DColors.VALUES,
			DColors.NAMES);
	protected final DPropertyEnum lineColor = new DPropertyEnum(this, "lineColor",
			49154,
			536870911,
			DColors.VALUES,
			DColors.NAMES);
	protected final DPropertyEnum topMarginHeaderColor = new DPropertyEnum(this, "topMarginHeaderColor",
			49154,
			536870911,
			DColors.VALUES,
			DColors.NAMES);
	protected final DPropertyEnum headerBottomLineColor = new DPropertyEnum(this, "headerBottomLineColor",
			49154,
			536870911,
			DColors.VALUES,
			DColors.NAMES);
	protected final DPropertyEnum disabledEdgeColor = new DPropertyEnum(this, "disabledEdgeColor",
			49154,
			536870911,
			DColors.VALUES,
			DColors.NAMES);
	protected final DPropertyEnum activePageTextColor = new DPropertyEnum(this, "activePageTextColor",
			49154,
			536870911,
			DColors.VALUES,
			DColors.NAMES);
	protected final DPropertyEnum hoveredPageEdgeColor = new DPropertyEnum(this, "hoveredPageEdgeColor",
			49154,
			536870911,
			DColors.VALUES,
			DColors.NAMES);
	/**
	 * The four integer properties share one option value and take 0 as their last argument.
	 */
	protected final DPropertyInt lineWidth = new DPropertyInt(this, "lineWidth",
			32770,
			0);
	protected final DPropertyInt topMarginHeader = new DPropertyInt(this, "topMarginHeader",
			32770,
			0);
	protected final DPropertyInt headerBottomLineWidth = new DPropertyInt(this, "headerBottomLineWidth",
			32770,
			0);
	protected final DPropertyInt borderRadius = new DPropertyInt(this, "borderRadius",
			32770,
			0);
	protected final DPropertyBool allCaps = new DPropertyBool(this, "allCaps",
			32770,
			false);
	protected final DPropertyBool boldActive = new DPropertyBool(this, "boldActive",
			32770,
			false);
	/**
	 * This is the only flag whose last argument is true; allCaps and boldActive take false.
	 */
	protected final DPropertyBool dontDrawPagesBottomLines = new DPropertyBool(this, "dontDrawPagesBottomLines",
			32770,
			true);

	
}
