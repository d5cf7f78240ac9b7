package inform.agent.document;

import inform.adt.taggedio.ByteArrayOutputStream;
import inform.adt.taggedio.CoreTags;
import inform.adt.taggedio.TaggedWriter;

import java.util.ArrayList;

/**
 * A document (AsmoDoc): the list of items (text, pictures, tables) split into
 * paragraphs. An item either starts a new paragraph or continues the paragraph
 * of the previous item (see CustomItem.sameAsPrev()). The class is also the base
 * of a table cell, whose content is a document of its own.
 * <p>
 * In the tagged text format a document is the sequence of its items.
 */

public class Data {

    /// The document items
    protected final ArrayList<CustomItem> itemList = new ArrayList<CustomItem>();

    /**
     * Appends an item to the document. The first item of a document always starts
     * a paragraph, and so does a table and the item after it; an empty placeholder
     * text item (see CellData) is replaced.
     * @param item the item
     */

    public void add(CustomItem item) {
        if (isEmpty()) {
            itemList.clear();
        }
        if (itemList.isEmpty() || item instanceof Table || lastItem() instanceof Table) {
            item.setSameAsPrev(false);
        }
        itemList.add(item);
    }

    /**
     * Returns the last item of the document.
     * @return the last item, null for an empty document
     */

    public CustomItem lastItem() {
        return itemList.isEmpty() ? null : itemList.get(itemList.size() - 1);
    }

    /**
     * Checks if the document holds nothing or only one empty text item.
     * @return true for an empty document
     */

    public boolean isEmpty() {
        if (itemList.isEmpty()) {
            return true;
        }
        CustomItem item = itemList.get(0);
        return itemList.size() == 1 && item instanceof TextItem && ((TextItem)item).itemText().isEmpty();
    }

    /**
     * Moves the content of another document to the end of this one, starting a new
     * paragraph. The source keeps one empty text item.
     * @param source the document to take the items from
     */

    public void moveFrom(Data source) {
        if (source.isEmpty()) {
            return;
        }
        if (isEmpty()) {
            itemList.clear();
        }
        source.itemList.get(0).setSameAsPrev(false);
        itemList.addAll(source.itemList);
        source.itemList.clear();

        TextItem item = new TextItem();
        item.setStyleNo(0);
        item.paraNo = 0;
        item.setItemText("");
        source.itemList.add(item);
    }

    /**
     * Writes the document items to the output stream.
     * @param out the output stream for the writing operation
     * @throws Throwable
     */

    public void store(TaggedWriter out) throws Throwable {
        for (CustomItem item : itemList) {
            item.store(out);
        }
    }

    /**
     * Writes the document as a nested stream: the empty tag given and the stream
     * (CoreTags.TAG_STREAM) of the document items.
     * @param out the output stream for the writing operation
     * @param tag the tag marking the document
     * @throws Throwable
     */

    public void store(TaggedWriter out, int tag) throws Throwable {
        ByteArrayOutputStream os = new ByteArrayOutputStream();
        TaggedWriter sout = new TaggedWriter(os);

        store(sout);
        sout.flush();
        out.putEmpty(tag);
        out.putRaw(CoreTags.TAG_STREAM, os);
    }

    /**
     * Returns the document in the tagged text format.
     * @return the document bytes
     * @throws Throwable
     */

    public byte[] toByteArray() throws Throwable {
        ByteArrayOutputStream os = new ByteArrayOutputStream();
        TaggedWriter out = new TaggedWriter(os);

        store(out);
        out.flush();
        return os.toByteArray();
    }

} // Data
