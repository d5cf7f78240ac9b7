package inform.agent.document;

import inform.adt.taggedio.ByteArrayOutputStream;
import inform.adt.taggedio.CoreTags;
import inform.adt.taggedio.TaggedWriter;

/**
 * Base class of the document items. An item is a text run, a picture or a table,
 * kept in the item list of a document (Data) or a table cell (CellData).
 * <p>
 * In the tagged text format an item is written as an empty tag of the item kind
 * followed by a nested stream (CoreTags.TAG_STREAM) of the item properties. Every
 * kind (1 - text, 2 - picture, 5 - table) uses the same tags for the paragraph properties: the empty tag 5 marks the
 * item as the start of a new paragraph, tag 6 holds the paragraph style number.
 */

public abstract class CustomItem {

    /// Item kind tag of a text item
    public static final int KIND_TEXT = 1;

    /// Item kind tag of a picture item
    public static final int KIND_PICTURE = 2;

    /// Property tag of the item data (text or picture)
    protected static final int TAG_DATA = 3;

    /// Property tag of the text style number
    protected static final int TAG_STYLE = 1;

    /// Property tag (empty) marking the start of a new paragraph
    protected static final int TAG_NEW_PARAGRAPH = 5;

    /// Property tag of the paragraph style number
    protected static final int TAG_PARA_NO = 6;

    /// Paragraph style number of the paragraph the item belongs to
    public int paraNo = 0;

    private boolean sameAsPrev = false;

    /**
     * Returns the item type code: a text style number (not negative) for text items,
     * a negative code for the other kinds.
     */

    public abstract int styleNo();

    /**
     * Writes the item to the output stream in the tagged text format.
     * @param out the output stream for the writing operation
     * @throws Throwable
     */

    public abstract void store(TaggedWriter out) throws Throwable;

    /**
     * Checks if the item continues the paragraph of the previous item.
     * @return false if the item starts a new paragraph
     */

    public boolean sameAsPrev() {
        return sameAsPrev;
    }

    /**
     * Sets whether the item continues the paragraph of the previous item.
     * @param value false to start a new paragraph with the item
     */

    public void setSameAsPrev(boolean value) {
        sameAsPrev = value;
    }

    /**
     * Writes the paragraph properties and the collected item properties as an
     * item of the given kind.
     * @param out the output stream for the writing operation
     * @param kind the item kind tag
     * @param os the item properties
     * @param sout the writer of the item properties
     * @throws Throwable
     */

    protected void storeItem(TaggedWriter out, int kind, ByteArrayOutputStream os, TaggedWriter sout) throws Throwable {
        if (!sameAsPrev) {
            sout.putEmpty(TAG_NEW_PARAGRAPH);
        }
        sout.putInt32(TAG_PARA_NO, paraNo);
        sout.flush();
        out.putEmpty(kind);
        out.putRaw(CoreTags.TAG_STREAM, os);
    }

} // CustomItem
