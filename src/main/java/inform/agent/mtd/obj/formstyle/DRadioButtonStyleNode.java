/*
 * Stores a radio button style's five colors (box, mark, edge, hover edge and pushed edge) under
 * tags 10 to 14, leaving all other tags to the superclass.
 */
package inform.agent.mtd.obj.formstyle;

import inform.adt.taggedio.TaggedReader;
import inform.adt.taggedio.TaggedWriter;
import inform.agent.mtd.obj.DColors;
import inform.agent.mtd.obj.DProperty;
import inform.agent.mtd.obj.DPropertyEnum;

import java.io.IOException;

public class DRadioButtonStyleNode extends DStyleNode {
	
	public DRadioButtonStyleNode(DProperty object, int classId, int propOptions) {
		super(object, classId, propOptions);
	}

	/**
	 * Each of tags 10 to 14 loads one color. A color's tag must match the one storeProps uses, or
	 * a saved value returns in a different field.
	 */
	@Override
	protected void loadPropTag(TaggedReader reader) throws IOException {
		switch(reader.getCurrentTag()) {
		case 10:
			boxColor.loadTaggedContent(reader);
			break;
		case 11:
			markColor.loadTaggedContent(reader);
			break;
		case 12:
			edgeColor.loadTaggedContent(reader);
			break;
		case 13:
			hoverEdgeColor.loadTaggedContent(reader);
			break;
		case 14:
			pushEdgeColor.loadTaggedContent(reader);
			break;
		default:
			super.loadPropTag(reader);
			break;
		}
	}

	/**
	 * Writes the superclass's properties first, then tags 10 through 14 in ascending order.
	 */
	@Override
	protected void storeProps(TaggedWriter writer) throws IOException {
		super.storeProps(writer);
		boxColor.storeTaggedContentAs(10, writer);
		markColor.storeTaggedContentAs(11, writer);
		edgeColor.storeTaggedContentAs(12, writer);
		hoverEdgeColor.storeTaggedContentAs(13, writer);
		pushEdgeColor.storeTaggedContentAs(14, writer);
	}
	
	/**
	 * All five colors take the same option value and range argument and select from DColors.VALUES
	 * and DColors.NAMES.
	 */
	protected final DPropertyEnum boxColor = new DPropertyEnum(this, "boxColor", 
			49154, 
			536870911, 
			DColors.VALUES,
			DColors.NAMES);	
	
	protected final DPropertyEnum markColor = new DPropertyEnum(this, "markColor", 
			49154, 
			536870911,
			DColors.VALUES,
			DColors.NAMES);
	
	protected final DPropertyEnum edgeColor = new DPropertyEnum(this, "edgeColor", 
			49154, 
			536870911,
			DColors.VALUES,
			DColors.NAMES);
	
	protected final DPropertyEnum hoverEdgeColor = new DPropertyEnum(this, "hoverEdgeColor", 
			49154, 
			536870911, 
			DColors.VALUES,
			DColors.NAMES);
	
	protected final DPropertyEnum pushEdgeColor = new DPropertyEnum(this, "pushEdgeColor", 
			49154, 
			536870911, 
			DColors.VALUES,
			DColors.NAMES);
}
