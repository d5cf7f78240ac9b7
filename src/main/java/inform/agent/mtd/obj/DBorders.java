/*
 * Maps eight border properties to tags 120..127 and back, keeping any tag it does not know.
 * Loading reads tags until the reader runs out and sends unknown tags to unhandled items. Storing
 * writes the eight known properties in fixed tag order and then the unhandled items. As a result,
 * unknown tags survive a round trip but move behind the known ones.
 */
package inform.agent.mtd.obj;

import inform.adt.taggedio.TaggedReader;
import inform.adt.taggedio.TaggedWriter;

import java.io.IOException;

/*
 * Borders of the cells (or the title) of a grid column: style and color of each side,
 * with the tags a report control gives them (120..123 styles, 124..127 colors).
 */
public class DBorders extends DObject {

    public DBorders(DProperty object, String name) {
        super(object, name, PO_IF);
    }

    @Override
    public void loadTaggedContent(TaggedReader in) throws IOException {
        // The loop consumes every remaining tag in the reader, so this object must own the rest of
        // the stream it is given.
        while (in.next()) {
            switch (in.getCurrentTag()) {
                case 120: leftStyle.loadTaggedContent(in); break;
                case 121: rightStyle.loadTaggedContent(in); break;
                case 122: topStyle.loadTaggedContent(in); break;
                case 123: bottomStyle.loadTaggedContent(in); break;
                case 124: leftColor.loadTaggedContent(in); break;
                case 125: rightColor.loadTaggedContent(in); break;
                case 126: topColor.loadTaggedContent(in); break;
                case 127: bottomColor.loadTaggedContent(in); break;
                default: addUnhandled().loadTaggedContent(in); break;
            }
        }
    }

    @Override
    public void storeTaggedContent(TaggedWriter out) throws IOException {
        // Known tags are written in fixed order, whatever order they were read in.
        leftStyle.storeTaggedContentAs(120, out);
        rightStyle.storeTaggedContentAs(121, out);
        topStyle.storeTaggedContentAs(122, out);
        bottomStyle.storeTaggedContentAs(123, out);
        leftColor.storeTaggedContentAs(124, out);
        rightColor.storeTaggedContentAs(125, out);
        topColor.storeTaggedContentAs(126, out);
        bottomColor.storeTaggedContentAs(127, out);
        // Unknown tags read earlier are written back after the known ones.
        for (RawObject item : unhandledItems)
            item.storeTaggedContent(out);
    }

    protected final DPropertyEnum leftStyle = new DPropertyEnum(this, "leftStyle", 32770, 2, BORDER_STYLE);
    protected final DPropertyEnum rightStyle = new DPropertyEnum(this, "rightStyle", 32770, 2, BORDER_STYLE);
    protected final DPropertyEnum topStyle = new DPropertyEnum(this, "topStyle", 32770, 2, BORDER_STYLE);
    protected final DPropertyEnum bottomStyle = new DPropertyEnum(this, "bottomStyle", 32770, 2, BORDER_STYLE);
    protected final DPropertyEnum leftColor = new DPropertyEnum(this, "leftColor", 49154, 0x1FFFFFFF, DColors.VALUES, DColors.NAMES);
    protected final DPropertyEnum rightColor = new DPropertyEnum(this, "rightColor", 49154, 0x1FFFFFFF, DColors.VALUES, DColors.NAMES);
    protected final DPropertyEnum topColor = new DPropertyEnum(this, "topColor", 49154, 0x1FFFFFFF, DColors.VALUES, DColors.NAMES);
    protected final DPropertyEnum bottomColor = new DPropertyEnum(this, "bottomColor", 49154, 0x1FFFFFFF, DColors.VALUES, DColors.NAMES);
}
