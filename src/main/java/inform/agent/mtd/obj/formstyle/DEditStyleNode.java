/*
 * Adds text-edit settings on top of the padding style: background, disabled and read-only colours,
 * edge colours for the normal, hover and focus states, and a border-radius integer. loadPropTag
 * reads tags 10 to 16 into these properties and passes every other tag to the base class.
 * storeProps writes the base-class properties first and then these under the same tag numbers, so
 * a saved node reloads into the same fields.
 */
package inform.agent.mtd.obj.formstyle;

import inform.adt.taggedio.TaggedReader;
import inform.adt.taggedio.TaggedWriter;
import inform.agent.mtd.obj.DColors;
import inform.agent.mtd.obj.DProperty;
import inform.agent.mtd.obj.DPropertyEnum;
import inform.agent.mtd.obj.DPropertyInt;

import java.io.IOException;

public class DEditStyleNode extends DPaddingsStyleNode {

	public DEditStyleNode(DProperty parent, int classCode, int flags) {
		super(parent, classCode, flags);
	}

	@Override
	protected void loadPropTag(TaggedReader reader) throws IOException  {
		// Tags 10 to 16 are handled here; all other tags belong to the padding base class and its
		// own bases.
		switch(reader.getCurrentTag()) {
			case 10: this.backColor.loadTaggedContent(reader); break;
			case 11: this.disabledColor.loadTaggedContent(reader); break;
			case 12: this.readOnlyColor.loadTaggedContent(reader); break;
			case 13: this.edgeColor.loadTaggedContent(reader); break;
			case 14: this.hoverEdgeColor.loadTaggedContent(reader); break;
			case 15: this.focusEdgeColor.loadTaggedContent(reader); break;
			case 16: this.borderRadius.loadTaggedContent(reader); break;
			default:
				super.loadPropTag(reader);
		}
	}

	@Override
	protected void storeProps(TaggedWriter writer) throws IOException {
		// The base-class (padding) properties are written first and this node's properties after
		// them.
		super.storeProps(writer);

		// These tag numbers must match the cases in loadPropTag; if only one side changes, the
		// value is lost or read into the wrong property on reload.
		this.backColor.storeTaggedContentAs(10, writer);
		this.disabledColor.storeTaggedContentAs(11, writer);
		this.readOnlyColor.storeTaggedContentAs(12, writer);
		this.edgeColor.storeTaggedContentAs(13, writer);
		this.hoverEdgeColor.storeTaggedContentAs(14, writer);
		this.focusEdgeColor.storeTaggedContentAs(15, writer);
		this.borderRadius.storeTaggedContentAs(16, writer);
	}

	/**
	 * All six colour properties share one set of constructor arguments, and their choices come
	 * from DColors.VALUES paired by index with DColors.NAMES.
	 */
	protected final DPropertyEnum backColor = new DPropertyEnum(this, "backColor", 0xc002, 0x1fffffff, DColors.VALUES, DColors.NAMES);
	protected final DPropertyEnum disabledColor = new DPropertyEnum(this, "disabledColor", 0xc002, 0x1fffffff, DColors.VALUES, DColors.NAMES);
	protected final DPropertyEnum readOnlyColor = new DPropertyEnum(this, "readOnlyColor", 0xc002, 0x1fffffff, DColors.VALUES, DColors.NAMES);
	protected final DPropertyEnum edgeColor = new DPropertyEnum(this, "edgeColor", 0xc002, 0x1fffffff, DColors.VALUES, DColors.NAMES);
	protected final DPropertyEnum hoverEdgeColor = new DPropertyEnum(this, "hoverEdgeColor", 0xc002, 0x1fffffff, DColors.VALUES, DColors.NAMES);
	protected final DPropertyEnum focusEdgeColor = new DPropertyEnum(this, "focusEdgeColor", 0xc002, 0x1fffffff, DColors.VALUES, DColors.NAMES);
	protected final DPropertyInt borderRadius = new DPropertyInt(this, "borderRadius", 0x8002, 0);

}
