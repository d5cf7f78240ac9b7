package inform.agent.document;

import inform.adt.taggedio.ByteArrayOutputStream;
import inform.adt.taggedio.TaggedWriter;

/**
 * A text item of a document: a run of text of one text style inside a paragraph.
 * The text holds no line breaks, a line break starts a new paragraph.
 */

public class TextItem extends CustomItem {

    private int styleNo = 0;
    private String itemText = "";

    /// Returns the text style number
    @Override
    public int styleNo()                    { return styleNo; }

    /// Sets the text style number
    public void setStyleNo(int value)       { styleNo = value; }

    /// Returns the item text
    public String itemText()                { return itemText; }

    /// Sets the item text
    public void setItemText(String value)   { itemText = value; }

    /**
     * Writes the text item to the output stream: kind 1 with the text style
     * number (tag 1) and the text (tag 3).
     * @param out the output stream for the writing operation
     * @throws Throwable
     */

    @Override
    public void store(TaggedWriter out) throws Throwable {
        ByteArrayOutputStream os = new ByteArrayOutputStream();
        TaggedWriter sout = new TaggedWriter(os);

        sout.putInt32(TAG_STYLE, styleNo);
        sout.putString(TAG_DATA, itemText);
        storeItem(out, KIND_TEXT, os, sout);
    }

} // TextItem
