/*
 * Holds a button's style settings (colours for the normal, hover, pushed, focused and disabled
 * states, text colours, edge colours, border radius, shadow and an animation flag) and moves them
 * to and from a tagged stream. Reading goes through loadPropTag, which the reader's current tag
 * steers to one property per tag, while storeProps writes the base-class properties and then every
 * property here under its own tag. The tag numbers in the two methods must stay paired, or a saved
 * value reloads into another field or ends up in the base class.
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

public class DButtonStyleNode extends DStyleNode {

	public DButtonStyleNode(DProperty parent, int classCode, int flags) {
		super(parent, classCode, flags);
	}

	@Override
	protected void loadPropTag(TaggedReader reader) throws IOException  {
		// Dispatch is by tag number alone, so the tags may arrive in any order; tag 23, for
		// example, fills edgeColor even though it comes after the disabled colours.
		switch(reader.getCurrentTag()) {
			case 10: this.backColor.loadTaggedContent(reader); break;
			case 11: this.hoverColor.loadTaggedContent(reader); break;
			case 12: this.hoverEdgeColor.loadTaggedContent(reader); break;
			case 13: this.pushColor.loadTaggedContent(reader); break;
			case 14: this.pushEdgeColor.loadTaggedContent(reader); break;
			case 15: this.focusColor.loadTaggedContent(reader); break;
			case 16: this.focusEdgeColor.loadTaggedContent(reader); break;
			case 17: this.borderRadius.loadTaggedContent(reader); break;
			case 19: this.drawAnimation.loadTaggedContent(reader); break;
			case 20: this.shadow.loadTaggedContent(reader); break;
			case 21: this.disabledBackColor.loadTaggedContent(reader); break;
			case 22: this.disabledEdgeColor.loadTaggedContent(reader); break;
			case 23: this.edgeColor.loadTaggedContent(reader); break;
			case 24: this.hoveredFontColor.loadTaggedContent(reader); break;
			case 25: this.pushedFontColor.loadTaggedContent(reader); break;
			case 26: this.disabledFontColor.loadTaggedContent(reader); break;
			case 27: this.focusedFontColor.loadTaggedContent(reader); break;
			// Tag 18 and any number outside 10 to 27 fall through to the base class, which keeps
			// the inherited properties readable.
			default:
				super.loadPropTag(reader);
		}
	}

	@Override
	protected void storeProps(TaggedWriter writer) throws IOException {
		// Base-class properties are written before these, but loading pairs values with fields by
		// tag number, not by position in the stream.
		super.storeProps(writer);

		// Each tag number here must equal the case that reads the same field in loadPropTag; tag
		// 18 is skipped in both places.
		this.backColor.storeTaggedContentAs(10, writer);
		this.hoverColor.storeTaggedContentAs(11, writer);
		this.hoverEdgeColor.storeTaggedContentAs(12, writer);
		this.pushColor.storeTaggedContentAs(13, writer);
		this.pushEdgeColor.storeTaggedContentAs(14, writer);
		this.focusColor.storeTaggedContentAs(15, writer);
		this.focusEdgeColor.storeTaggedContentAs(16, writer);
		this.borderRadius.storeTaggedContentAs(17, writer);
		this.drawAnimation.storeTaggedContentAs(19, writer);
		this.shadow.storeTaggedContentAs(20, writer);
		this.disabledBackColor.storeTaggedContentAs(21, writer);
		this.disabledEdgeColor.storeTaggedContentAs(22, writer);
		this.edgeColor.storeTaggedContentAs(23, writer);
		this.hoveredFontColor.storeTaggedContentAs(24, writer);
		this.pushedFontColor.storeTaggedContentAs(25, writer);
		this.disabledFontColor.storeTaggedContentAs(26, writer);
		this.focusedFontColor.storeTaggedContentAs(27, writer);
	}

	/**
	 * All fourteen colour properties share one set of constructor arguments, and their choices
	 * come from DColors.VALUES paired by index with DColors.NAMES.
	 */
	protected final DPropertyEnum backColor = new DPropertyEnum(this, "backColor", 0xc002, 0x1fffffff, DColors.VALUES, DColors.NAMES);
	protected final DPropertyEnum edgeColor = new DPropertyEnum(this, "edgeColor", 0xc002, 0x1fffffff, DColors.VALUES, DColors.NAMES);
	protected final DPropertyEnum hoverColor = new DPropertyEnum(this, "hoverColor", 0xc002, 0x1fffffff, DColors.VALUES, DColors.NAMES);
	protected final DPropertyEnum hoverEdgeColor = new DPropertyEnum(this, "hoverEdgeColor", 0xc002, 0x1fffffff, DColors.VALUES, DColors.NAMES);
	protected final DPropertyEnum pushColor = new DPropertyEnum(this, "pushColor", 0xc002, 0x1fffffff, DColors.VALUES, DColors.NAMES);
	protected final DPropertyEnum pushEdgeColor = new DPropertyEnum(this, "pushEdgeColor", 0xc002, 0x1fffffff, DColors.VALUES, DColors.NAMES);
	protected final DPropertyEnum focusColor = new DPropertyEnum(this, "focusColor", 0xc002, 0x1fffffff, DColors.VALUES, DColors.NAMES);
	protected final DPropertyEnum focusEdgeColor = new DPropertyEnum(this, "focusEdgeColor", 0xc002, 0x1fffffff, DColors.VALUES, DColors.NAMES);
	protected final DPropertyEnum disabledEdgeColor = new DPropertyEnum(this, "disabledEdgeColor", 0xc002, 0x1fffffff, DColors.VALUES, DColors.NAMES);
	protected final DPropertyEnum disabledBackColor = new DPropertyEnum(this, "disabledBackColor", 0xc002, 0x1fffffff, DColors.VALUES, DColors.NAMES);
	protected final DPropertyEnum hoveredFontColor = new DPropertyEnum(this, "hoveredFontColor", 0xc002, 0x1fffffff, DColors.VALUES, DColors.NAMES);
	protected final DPropertyEnum pushedFontColor = new DPropertyEnum(this, "pushedFontColor", 0xc002, 0x1fffffff, DColors.VALUES, DColors.NAMES);
	protected final DPropertyEnum disabledFontColor = new DPropertyEnum(this, "disabledFontColor", 0xc002, 0x1fffffff, DColors.VALUES, DColors.NAMES);
	protected final DPropertyEnum focusedFontColor = new DPropertyEnum(this, "focusedFontColor", 0xc002, 0x1fffffff, DColors.VALUES, DColors.NAMES);
	/**
	 * The two integer properties are stored under tags 17 (borderRadius) and 20 (shadow).
	 */
	protected final DPropertyInt borderRadius = new DPropertyInt(this, "borderRadius", 0x8002, 0);
	protected final DPropertyInt shadow = new DPropertyInt(this, "shadow", 0x8002, 0);
	/**
	 * This boolean travels under tag 19, which sits between the integer tags 17 and 20.
	 */
	protected final DPropertyBool drawAnimation = new DPropertyBool(this, "drawAnimation", 0x8002, false);

}
