package inform.agent.mtd.obj.report;

import inform.adt.LittleEndian;
import inform.adt.taggedio.ByteArrayOutputStream;
import inform.adt.taggedio.TaggedReader;
import inform.adt.taggedio.TaggedWriter;
import inform.agent.mtd.obj.DColors;
import inform.agent.mtd.obj.DComponent;
import inform.agent.mtd.obj.DFont;
import inform.agent.mtd.obj.DItem;
import inform.agent.mtd.obj.DProperty;
import inform.agent.mtd.obj.DPropertyAction;
import inform.agent.mtd.obj.DPropertyBool;
import inform.agent.mtd.obj.DPropertyEnum;
import inform.agent.mtd.obj.DPropertyInt;
import inform.agent.mtd.obj.DPropertyString;

import java.io.IOException;
import java.util.ArrayList;

/**
 * A report design control. Child controls are not nested tags: each child is written as a tag 6
 * header followed by a tag 202 stream with its own content.
 */
public class DReportControl extends DComponent {

	protected int options;

	/**
	 * @return The parent for the current report control. Can be <code>null</code>.
	 */
	public DReportControl parent() {
		return parent;
	}

	/**
	 * Set parent report control.
	 * 
	 * @param parent
	 *            Set the parent.
	 */
	public void setParent(final DReportControl parent) {
		// Keeps the parent link and both parents' child lists in step. The control leaves the old
		// list before joining the new one, so it is never in two lists. Setting the same parent
		// again does nothing.
		if (this.parent != parent) {
			final DReportControl oldParent = this.parent;
			this.parent = parent;

			if (oldParent != null) {
				oldParent.children.remove(this);
			}
			if (this.parent != null) {
				this.parent.children.add(this);
			}

			// Re-applied on every parent change.
			font.setStorableBy(parentFont, false);
		}
	}

	/**
	 * The script name is "MtdReport." followed by the name mapped from typeId.
	 */
	public DReportControl(final int typeId, final int id, final int options) {
		super(true);
		type.setValue(typeId);
		this.id.setValue(id);
		this.options = options;

		// script name
		dsl = "MtdReport." + DPropertyEnum.mapValue(type.getValue(), DItem.REPORT_CONTROL_VALUES, DItem.REPORT_CONTROL_NAMES);
	}

	/**
	 * Leaves type, id and options at their defaults and does not set dsl.
	 */
	public DReportControl() {
		super(true);
	}

	/**
	 * The header needs at least 3 slots: type, id, options. Options are always written as 0,
	 * whatever this.options holds.
	 */
	void getHeader(final int[] header) {
		header[0] = type.getValue();
		header[1] = id.getValue();
		header[2] = 0; // options
	}

	@Override
	protected void loadTag(final TaggedReader in) throws IOException {
		switch (in.getCurrentTag()) {
		case 6:
			// 12 bytes is the three 4-byte little-endian header ints written by
			// storeTaggedContent.
			in.checkCurrentTag(6, 12);
		{
			final int[] header = LittleEndian.toIntArray(in.getRaw());
			// The child's own tags follow in the tag 202 stream. loadDesignControl builds the
			// child under this control from the header.
			DReportComponents.loadDesignControl(header, getOwner(), this, in.getStreamReader(202));
		}
		break;

		case 23:
			tag.loadTaggedContent(in);
			break;

		case 7:
			font.loadTaggedContent(in);
			// An explicit font tag means the control has its own font, so inheriting the parent
			// font is turned off.
			parentFont.setValue(false);
			break;

		case 8:
			vertAlign.loadTaggedContent(in);
			break;

		case 30:
			borders.loadTaggedContent(in);
// A zero mask leaves the styles alone. Otherwise each side whose bit is clear gets style 0. For
// example, borders = 5 (bits 0 and 2) keeps left and top and clears right and bottom.
// storeTaggedContent writes tag 30 before tags 120-123, so style tags read later replace these
// resets.
if (borders.getValue() != 0) {

	// Only the low byte is used; bits 0-3 select the sides.
	byte buff = (byte) (borders.getValue() & 255);
	if ((buff & (1 << BORDER_LINE_LEFT)) == 0) {
		leftBorderStyle.setValue(0);
	}
	if ((buff & (1 << BORDER_LINE_RIGHT)) == 0) {
		rightBorderStyle.setValue(0);
	}
	if ((buff & (1 << BORDER_LINE_TOP)) == 0) {
		topBorderStyle.setValue(0);
	}
	if ((buff & (1 << BORDER_LINE_BOTTOM)) == 0) {
		bottomBorderStyle.setValue(0);
	}
}
			break;

		case 120:
			leftBorderStyle.loadTaggedContent(in);
			break;

		case 121:
			rightBorderStyle.loadTaggedContent(in);
			break;

		case 122:
			topBorderStyle.loadTaggedContent(in);
			break;

		case 123:
			bottomBorderStyle.loadTaggedContent(in);
			break;

		case 124:
			leftBorderColor.loadTaggedContent(in);
			break;

		case 125:
			rightBorderColor.loadTaggedContent(in);
			break;

		case 126:
			topBorderColor.loadTaggedContent(in);
			break;

		case 127:
			bottomBorderColor.loadTaggedContent(in);
			break;

		case 68:
			color.loadTaggedContent(in);
			break;

		case 27:
			description.loadTaggedContent(in);
			break;

		case 36:
			scriptName.loadTaggedContent(in);
			break;

		case 40:
			onGetData.loadTaggedContent(in);
			break;

		case 35:
			onPrint.loadTaggedContent(in);
			break;

		case 33:
			// The presence of tag 33 alone marks the control hidden; no payload is read.
			visible.setValue(false);
			break;

		// Subclasses handle their own tags first and delegate the rest here.
		default:
			// ignore
			break;
		}
	}

	/**
	 * Store report control properties.
	 * 
	 * @param header
	 *            The header of the current tag.
	 * @param out
	 *            Store to the stream.
	 * @throws IOException
	 */
	@Override
	public void storeTaggedContent(final int[] header, final TaggedWriter out) throws IOException {
		// The caller writes this header as the tag 6 payload.
		getHeader(header);

		visible.storeTaggedContentAs(33, out);
		scriptName.storeTaggedContentAs(36, out);
		font.storeTaggedContentAs(7, out);
		vertAlign.storeTaggedContentAs(8, out);
		borders.storeTaggedContentAs(30, out);
		leftBorderStyle.storeTaggedContentAs(120, out);
		rightBorderStyle.storeTaggedContentAs(121, out);
		topBorderStyle.storeTaggedContentAs(122, out);
		bottomBorderStyle.storeTaggedContentAs(123, out);
		leftBorderColor.storeTaggedContentAs(124, out);
		rightBorderColor.storeTaggedContentAs(125, out);
		topBorderColor.storeTaggedContentAs(126, out);
		bottomBorderColor.storeTaggedContentAs(127, out);
		tag.storeTaggedContentAs(23, out);
		description.storeTaggedContentAs(27, out);
		onPrint.storeTaggedContentAs(35, out);
		onGetData.storeTaggedContentAs(40, out);
		color.storeTaggedContentAs(68, out);

		// child control's
		for (final DComponent component : getChildren()) {
			if (component instanceof DReportControl) {
				// not nested tags so we should write the child control to the stream
				final ByteArrayOutputStream data = new ByteArrayOutputStream();
				final TaggedWriter stream = new TaggedWriter(data);
				// 3 ints, 12 bytes, matching checkCurrentTag(6, 12) on load.
				final int[] subHeader = new int[3];
				component.storeTaggedContent(subHeader, stream);
				stream.flush();

				out.putRaw(6, LittleEndian.intArrayToBinary(subHeader, subHeader.length));
				out.putRaw(202, data);
			}
		}
	}

	@Override
	public ArrayList<DComponent> getChildren() {
		return children.getComponents();
	}

	/**
	 * Collects this control and every descendant with a script name, depth-first, parent before
	 * children.
	 */
	public void getPublicIds(final ArrayList<DProperty> publicIds) {
		if (!scriptName.isEmpty()) {
			publicIds.add(this);
		}
		for (final DProperty property : children.getProperties()) {
			if (property instanceof DReportControl) {
				((DReportControl) property).getPublicIds(publicIds);
			}
		}
	}

	// *******************************************************************
	// * Report parts
	// *******************************************************************

	/** The type of the report control. */
	protected final DPropertyEnum type = new DPropertyEnum(this, "control", 32769, REPORT_CONTROL_VALUES, REPORT_CONTROL_NAMES);
	/** The report control's parent. */
	protected DReportControl parent = null;
	/** The control's event handler. */
	protected final DPropertyAction action = new DPropertyAction(this, "action");
	/** Collection of child controls. */
	protected DReportControls children = new DReportControls(this, "controls");
	/** The text color of the control. */
	protected final DPropertyEnum color = new DPropertyEnum(this, "color", 49154, 0x1FFFFFFF, DColors.VALUES, DColors.NAMES);
	/** The text font of the control. */
	protected final DFont font = new DFont(this, "font");
	/** The inheriting parent font. */
	protected final DPropertyBool parentFont = new DPropertyBool(this, "parentFont", 4098, true);
	/** The flag of the control visibility. */
	protected final DPropertyBool visible = new DPropertyBool(this, "visible", 2, true);
	/** The OnPrint event handler. */
	protected final DPropertyString onPrint = new DPropertyString(this, "onPrint", 2097154);
	/** The OnGetData event handler. */
	protected final DPropertyString onGetData = new DPropertyString(this, "onGetData", 2097154);
	/** The control vertical align. */
	protected final DPropertyEnum vertAlign = new DPropertyEnum(this, "vertAlign", 32770, 0, DItem.REPORT_VERT_ALIGN);

	/** Left border color of the control. */
	protected final DPropertyEnum leftBorderColor = new DPropertyEnum(this, "leftBorderColor", 49154, 0x1FFFFFFF,
			DColors.VALUES, DColors.NAMES);
	/** Right border color of the control. */
	protected final DPropertyEnum rightBorderColor = new DPropertyEnum(this, "rightBorderColor", 49154, 0x1FFFFFFF,
			DColors.VALUES, DColors.NAMES);
	/** Top border color of the control. */
	protected final DPropertyEnum topBorderColor = new DPropertyEnum(this, "topBorderColor", 49154, 0x1FFFFFFF,
			DColors.VALUES, DColors.NAMES);
	/** Bottom border color of the control. */
	protected final DPropertyEnum bottomBorderColor = new DPropertyEnum(this, "bottomBorderColor", 49154, 0x1FFFFFFF,
			DColors.VALUES, DColors.NAMES);

	/** Left border style of the control. */
	protected final DPropertyEnum leftBorderStyle = new DPropertyEnum(this, "leftBorderStyle", 32770, 2, DItem.REPORT_BORDER_STYLE_2D);
	/** Right border style of the control. */
	protected final DPropertyEnum rightBorderStyle = new DPropertyEnum(this, "rightBorderStyle", 32770, 2, DItem.REPORT_BORDER_STYLE_2D);
	/** Top border style of the control. */
	protected final DPropertyEnum topBorderStyle = new DPropertyEnum(this, "topBorderStyle", 32770, 2, DItem.REPORT_BORDER_STYLE_2D);
	/** Bottom border style of the control. */
	protected final DPropertyEnum bottomBorderStyle = new DPropertyEnum(this, "bottomBorderStyle", 32770, 2, DItem.REPORT_BORDER_STYLE_2D);
	/** The text tag of the control. */
	protected final DPropertyInt tag = new DPropertyInt(this, "tag", 32770);
	/** The borders bit mask of the control. */
	protected final DPropertyInt borders = new DPropertyInt(this, "borders", 32770, 0);

	/**
	 * Bit positions in the borders mask.
	 */
	private static int BORDER_LINE_LEFT = 0;
	private static int BORDER_LINE_RIGHT = 1;
	private static int BORDER_LINE_TOP = 2;
	private static int BORDER_LINE_BOTTOM = 3;
}
