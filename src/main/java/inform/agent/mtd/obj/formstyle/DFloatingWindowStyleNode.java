/*
 * Reads tags 10 to 12 into backColor, edgeColor and borderRadius and hands every other tag to the
 * modal-window base class. When storing, it writes the base-class properties first and then these
 * three under the same tags, so they stay paired on reload.
 */
package inform.agent.mtd.obj.formstyle;

import inform.adt.taggedio.TaggedReader;
import inform.adt.taggedio.TaggedWriter;
import inform.agent.mtd.obj.DProperty;

import java.io.IOException;

public class DFloatingWindowStyleNode extends DModalWindowStyleNode {

	public DFloatingWindowStyleNode(DProperty parent, int classCode, int flags) {
		super(parent, classCode, flags);
	}

	@Override
	protected void loadPropTag(TaggedReader reader) throws IOException  {
		// These properties are not declared here, so they come from the base classes; only their
		// tag numbers are set here.
		switch(reader.getCurrentTag()) {
			case 10: this.backColor.loadTaggedContent(reader); break;
			case 11: this.edgeColor.loadTaggedContent(reader); break;
			case 12: this.borderRadius.loadTaggedContent(reader); break;
			default:
				super.loadPropTag(reader);
		}
	}

	@Override
	protected void storeProps(TaggedWriter writer) throws IOException {
		super.storeProps(writer);

		this.backColor.storeTaggedContentAs(10, writer);
		this.edgeColor.storeTaggedContentAs(11, writer);
		this.borderRadius.storeTaggedContentAs(12, writer);
	}

}
