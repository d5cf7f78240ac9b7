/*
 * Holds a calendar's style settings and moves them to and from a tagged stream: day, event and
 * hidden-event radii, day padding, colours for the current and external period, the current day,
 * weekends and the hovered, pushed and focused day states, plus several drawing flags. loadPropTag
 * reads each tag from 11 to 40 into its own property and hands every other tag to the base class.
 * storeProps writes the base-class properties first and then these, in an order that differs from
 * tag order. Order does not matter, because reading works by tag number alone.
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
 * Adds thirty style properties to those of its base class, each under a tag number from 11 to 40.
 */
public class DCalendarStyleNode extends DStyleNode {

	public DCalendarStyleNode(DProperty parent, int classCode, int flags) {
		super(parent, classCode, flags);
	}

	@Override
	protected void loadPropTag(TaggedReader reader) throws IOException  {
		// Tags 11 to 40 are all taken here with no gaps, so tag 10 and anything past 40 go to the
		// base class.
		switch(reader.getCurrentTag()) {
			// The three border-radius integers take the first tags, 11 to 13; in a 13-case stream,
			// for instance, hiddenEventsBorderRadius is filled.
			case 11: this.dayBorderRadius.loadTaggedContent(reader); break;
			case 12: this.eventBorderRadius.loadTaggedContent(reader); break;
			case 13: this.hiddenEventsBorderRadius.loadTaggedContent(reader); break;
			case 14: this.defaultEventColor.loadTaggedContent(reader); break;
			case 15: this.defaultEventBackgroundColor.loadTaggedContent(reader); break;
			case 16: this.currentPeriodColor.loadTaggedContent(reader); break;
			case 17: this.currentPeriodEdgeColor.loadTaggedContent(reader); break;
			case 18: this.externalPeriodColor.loadTaggedContent(reader); break;
			case 19: this.externalPeriodEdgeColor.loadTaggedContent(reader); break;
			case 20: this.currentDayColor.loadTaggedContent(reader); break;
			case 21: this.currentDayEdgeColor.loadTaggedContent(reader); break;
			case 22: this.dayHoveredColor.loadTaggedContent(reader); break;
			case 23: this.dayHoveredEdgeColor.loadTaggedContent(reader); break;
			case 24: this.dayPushedColor.loadTaggedContent(reader); break;
			case 25: this.dayPushedEdgeColor.loadTaggedContent(reader); break;
			case 26: this.dayFocusedColor.loadTaggedContent(reader); break;
			case 27: this.dayFocusedEdgeColor.loadTaggedContent(reader); break;
			// dayPadding uses tag 28 even though the store side writes it right after the radii,
			// so a new field needs its tag kept in step on both sides, not its position.
			case 28: this.dayPadding.loadTaggedContent(reader); break;
			case 29: this.dayFocusedShadow.loadTaggedContent(reader); break;
			case 30: this.hiddenEventsColor.loadTaggedContent(reader); break;
			case 31: this.hiddenEventsEdgeColor.loadTaggedContent(reader); break;
			case 32: this.drawEventsBorder.loadTaggedContent(reader); break;
			case 33: this.dotUsePrimaryColor.loadTaggedContent(reader); break;
			case 34: this.weekendColor.loadTaggedContent(reader); break;
			case 35: this.weekendEdgeColor.loadTaggedContent(reader); break;
			case 36: this.weekendTitleColor.loadTaggedContent(reader); break;
			case 37: this.drawHolidayCaption.loadTaggedContent(reader); break;
			case 38: this.drawHolidayBorder.loadTaggedContent(reader); break;
			case 39: this.eventHoverColor.loadTaggedContent(reader); break;
			case 40: this.eventHoverEdgeColor.loadTaggedContent(reader); break;
			// Any tag not listed above is passed up so that the inherited properties are still
			// read.
			default:
				super.loadPropTag(reader);
		}
	}

	@Override
	protected void storeProps(TaggedWriter writer) throws IOException {
		// Base-class properties come first in the stream, followed by this node's thirty
		// properties.
		super.storeProps(writer);

		// The radii (tags 11 to 13) and the padding (tag 28) are written as a group, before the
		// colours whose tags begin at 14.
		this.dayBorderRadius.storeTaggedContentAs(11, writer);
		this.eventBorderRadius.storeTaggedContentAs(12, writer);
		this.hiddenEventsBorderRadius.storeTaggedContentAs(13, writer);
		// dayPadding's tag is 28 but it is written fourth; this works because loadPropTag matches
		// by tag, so the written order is free to change.
		this.dayPadding.storeTaggedContentAs(28, writer);
		// The hidden-events colours (tags 30 and 31) are also written early, next to their border
		// radius.
		this.hiddenEventsColor.storeTaggedContentAs(30, writer);
		this.hiddenEventsEdgeColor.storeTaggedContentAs(31, writer);
		this.defaultEventColor.storeTaggedContentAs(14, writer);
		this.defaultEventBackgroundColor.storeTaggedContentAs(15, writer);
		this.currentPeriodColor.storeTaggedContentAs(16, writer);
		this.currentPeriodEdgeColor.storeTaggedContentAs(17, writer);
		this.externalPeriodColor.storeTaggedContentAs(18, writer);
		this.externalPeriodEdgeColor.storeTaggedContentAs(19, writer);
		this.currentDayColor.storeTaggedContentAs(20, writer);
		this.currentDayEdgeColor.storeTaggedContentAs(21, writer);
		this.dayHoveredColor.storeTaggedContentAs(22, writer);
		this.dayHoveredEdgeColor.storeTaggedContentAs(23, writer);
		this.dayPushedColor.storeTaggedContentAs(24, writer);
		this.dayPushedEdgeColor.storeTaggedContentAs(25, writer);
		this.dayFocusedColor.storeTaggedContentAs(26, writer);
		this.dayFocusedEdgeColor.storeTaggedContentAs(27, writer);
		// Weekend colours follow the day-state colours, with tags 34 to 36 written in ascending
		// order.
		this.weekendColor.storeTaggedContentAs(34, writer);
		this.weekendEdgeColor.storeTaggedContentAs(35, writer);
		this.weekendTitleColor.storeTaggedContentAs(36, writer);
		// Tag 38 is written before 37 here; a reader that keys on the tag loads both correctly.
		this.drawHolidayBorder.storeTaggedContentAs(38, writer);
		this.drawHolidayCaption.storeTaggedContentAs(37, writer);
		// The boolean flags come last (tags 29, 32 and 33), and then the event hover colours (39
		// and 40).
		this.dayFocusedShadow.storeTaggedContentAs(29, writer);
		this.drawEventsBorder.storeTaggedContentAs(32, writer);
		this.dotUsePrimaryColor.storeTaggedContentAs(33, writer);
		this.eventHoverColor.storeTaggedContentAs(39, writer);
		this.eventHoverEdgeColor.storeTaggedContentAs(40, writer);
	}

	/**
	 * All colour properties are built with the same arguments and draw their choices from
	 * DColors.VALUES paired by index with DColors.NAMES.
	 */
	protected final DPropertyEnum hiddenEventsColor = new DPropertyEnum(this, "hiddenEventsColor", 0xc002, 0x1fffffff, DColors.VALUES, DColors.NAMES);
	protected final DPropertyEnum hiddenEventsEdgeColor = new DPropertyEnum(this, "hiddenEventsEdgeColor", 0xc002, 0x1fffffff, DColors.VALUES, DColors.NAMES);
	protected final DPropertyEnum defaultEventColor = new DPropertyEnum(this, "defaultEventColor", 0xc002, 0x1fffffff, DColors.VALUES, DColors.NAMES);
	protected final DPropertyEnum defaultEventBackgroundColor = new DPropertyEnum(this, "defaultEventBackgroundColor", 0xc002, 0x1fffffff, DColors.VALUES, DColors.NAMES);
	protected final DPropertyEnum currentPeriodColor = new DPropertyEnum(this, "currentPeriodColor", 0xc002, 0x1fffffff, DColors.VALUES, DColors.NAMES);
	protected final DPropertyEnum currentPeriodEdgeColor = new DPropertyEnum(this, "currentPeriodEdgeColor", 0xc002, 0x1fffffff, DColors.VALUES, DColors.NAMES);
	protected final DPropertyEnum externalPeriodColor = new DPropertyEnum(this, "externalPeriodColor", 0xc002, 0x1fffffff, DColors.VALUES, DColors.NAMES);
	protected final DPropertyEnum externalPeriodEdgeColor = new DPropertyEnum(this, "externalPeriodEdgeColor", 0xc002, 0x1fffffff, DColors.VALUES, DColors.NAMES);
	protected final DPropertyEnum currentDayColor = new DPropertyEnum(this, "currentDayColor", 0xc002, 0x1fffffff, DColors.VALUES, DColors.NAMES);
	protected final DPropertyEnum currentDayEdgeColor = new DPropertyEnum(this, "currentDayEdgeColor", 0xc002, 0x1fffffff, DColors.VALUES, DColors.NAMES);
	protected final DPropertyEnum dayHoveredColor = new DPropertyEnum(this, "dayHoveredColor", 0xc002, 0x1fffffff, DColors.VALUES, DColors.NAMES);
	protected final DPropertyEnum dayHoveredEdgeColor = new DPropertyEnum(this, "dayHoveredEdgeColor", 0xc002, 0x1fffffff, DColors.VALUES, DColors.NAMES);
	protected final DPropertyEnum dayPushedColor = new DPropertyEnum(this, "dayPushedColor", 0xc002, 0x1fffffff, DColors.VALUES, DColors.NAMES);
	protected final DPropertyEnum dayPushedEdgeColor = new DPropertyEnum(this, "dayPushedEdgeColor", 0xc002, 0x1fffffff, DColors.VALUES, DColors.NAMES);
	protected final DPropertyEnum dayFocusedColor = new DPropertyEnum(this, "dayFocusedColor", 0xc002, 0x1fffffff, DColors.VALUES, DColors.NAMES);
	protected final DPropertyEnum dayFocusedEdgeColor = new DPropertyEnum(this, "dayFocusedEdgeColor", 0xc002, 0x1fffffff, DColors.VALUES, DColors.NAMES);
	protected final DPropertyEnum weekendColor = new DPropertyEnum(this, "weekendColor", 0xc002, 0x1fffffff, DColors.VALUES, DColors.NAMES);
	protected final DPropertyEnum weekendEdgeColor = new DPropertyEnum(this, "weekendEdgeColor", 0xc002, 0x1fffffff, DColors.VALUES, DColors.NAMES);
	protected final DPropertyEnum weekendTitleColor = new DPropertyEnum(this, "weekendTitleColor", 0xc002, 0x1fffffff, DColors.VALUES, DColors.NAMES);
	protected final DPropertyEnum eventHoverColor = new DPropertyEnum(this, "eventHoverColor", 0xc002, 0x1fffffff, DColors.VALUES, DColors.NAMES);
	protected final DPropertyEnum eventHoverEdgeColor = new DPropertyEnum(this, "eventHoverEdgeColor", 0xc002, 0x1fffffff, DColors.VALUES, DColors.NAMES);
	/**
	 * The four integer properties, three radii and a padding, are each built with 0 as their last
	 * argument.
	 */
	protected final DPropertyInt dayBorderRadius = new DPropertyInt(this, "dayBorderRadius", 0x8002, 0);
	protected final DPropertyInt eventBorderRadius = new DPropertyInt(this, "eventBorderRadius", 0x8002, 0);
	protected final DPropertyInt hiddenEventsBorderRadius = new DPropertyInt(this, "hiddenEventsBorderRadius", 0x8002, 0);
	protected final DPropertyInt dayPadding = new DPropertyInt(this, "dayPadding", 0x8002, 0);
	/**
	 * drawHolidayBorder, drawHolidayCaption and drawEventsBorder are built with true, while
	 * dayFocusedShadow and dotUsePrimaryColor are built with false.
	 */
	protected final DPropertyBool drawHolidayBorder = new DPropertyBool(this, "drawHolidayBorder", 0x8002, true);
	protected final DPropertyBool drawHolidayCaption = new DPropertyBool(this, "drawHolidayCaption", 0x8002, true);
	protected final DPropertyBool dayFocusedShadow = new DPropertyBool(this, "dayFocusedShadow", 0x8002, false);
	protected final DPropertyBool drawEventsBorder = new DPropertyBool(this, "drawEventsBorder", 0x8002, true);
	protected final DPropertyBool dotUsePrimaryColor = new DPropertyBool(this, "dotUsePrimaryColor", 0x8002, false);

}
