/*
 * Adds checkbox settings on top of the radio-button style: box, mark and edge colours, hover and
 * pushed edge colours, and a border-radius integer, all read and written through tags 10 to 16.
 * Tag 13 is read but never written, and its presence sets the radius to 2. A stream holding tag 13
 * therefore saves that radius under tag 16 the next time it is written. When tags 13 and 16 both
 * appear, the one read later sets the radius.
 */
package inform.agent.mtd.obj.formstyle;

import inform.adt.taggedio.TaggedReader;
import inform.adt.taggedio.TaggedWriter;
import inform.agent.mtd.obj.DProperty;
import inform.agent.mtd.obj.DPropertyInt;

import java.io.IOException;

public class DCheckBoxStyleNode extends DRadioButtonStyleNode {

	public DCheckBoxStyleNode(DProperty parent, int classCode, int flags) {
		super(parent, classCode, flags);
	}

	@Override
	protected void loadPropTag(TaggedReader reader) throws IOException  {
		switch(reader.getCurrentTag()) {
			case 10: this.boxColor.loadTaggedContent(reader); break;
			case 11: this.markColor.loadTaggedContent(reader); break;
			case 12: this.edgeColor.loadTaggedContent(reader); break;
			case 13:
				// tag content is skipped; its presence sets a border radius of 2
				reader.skip();
				// The value is set directly, without loading any content; for example, a 13 read
				// after a 16 carrying 5 leaves the radius at 2.
				this.borderRadius.setValue(2);
				break;
			case 14: this.hoverEdgeColor.loadTaggedContent(reader); break;
			case 15: this.pushEdgeColor.loadTaggedContent(reader); break;
			case 16: this.borderRadius.loadTaggedContent(reader); break;
			default:
				super.loadPropTag(reader);
		}
	}

	@Override
	protected void storeProps(TaggedWriter writer) throws IOException {
		super.storeProps(writer);

		this.boxColor.storeTaggedContentAs(10, writer);
		this.markColor.storeTaggedContentAs(11, writer);
		this.edgeColor.storeTaggedContentAs(12, writer);
		this.hoverEdgeColor.storeTaggedContentAs(14, writer);
		this.pushEdgeColor.storeTaggedContentAs(15, writer);
		// The radius is always written under tag 16, never under 13.
		this.borderRadius.storeTaggedContentAs(16, writer);
	}

	protected final DPropertyInt borderRadius = new DPropertyInt(this, "borderRadius", 0x8002, 0);

}
