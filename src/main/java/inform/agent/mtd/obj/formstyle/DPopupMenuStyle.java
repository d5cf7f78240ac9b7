/*
 * Adds tags 10, 11 and 12 for background color, edge color and border radius on top of the
 * modal-window style it extends, intercepting these three tags before the superclass sees them.
 */
package inform.agent.mtd.obj.formstyle;

import inform.adt.taggedio.TaggedReader;
import inform.adt.taggedio.TaggedWriter;
import inform.agent.mtd.obj.DProperty;

import java.io.IOException;

public class DPopupMenuStyle extends DModalWindowStyleNode {

	public DPopupMenuStyle(DProperty object, int classId, int propOptions) {
		super(object, classId, propOptions);
	}
	
	/**
	 * backColor, edgeColor and borderRadius are inherited; none is declared in this class.
	 */
	@Override
	protected void loadPropTag(TaggedReader reader) throws IOException {
		switch(reader.getCurrentTag()) {
		case 10:
			backColor.loadTaggedContent(reader);
			break;
		case 11:
			edgeColor.loadTaggedContent(reader);
			break;
		case 12:
			borderRadius.loadTaggedContent(reader);
			break;
		default:
			super.loadPropTag(reader);
			break;
		}
	}

	/**
	 * Superclass properties are written first, then tags 10 to 12 in order.
	 */
	@Override
	protected void storeProps(TaggedWriter writer) throws IOException {
		super.storeProps(writer);
		backColor.storeTaggedContentAs(10, writer);
		edgeColor.storeTaggedContentAs(11, writer);
		borderRadius.storeTaggedContentAs(12, writer);
	}
}
