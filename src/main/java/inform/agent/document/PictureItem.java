package inform.agent.document;

import inform.adt.taggedio.ByteArrayOutputStream;
import inform.adt.taggedio.TaggedWriter;

/**
 * A picture item of a document: the image file data (PNG, JPEG, GIF...) placed
 * inside a paragraph.
 */

public class PictureItem extends CustomItem {

    private final byte[] image;

    /**
     * Creates a picture item.
     * @param image the image file data
     */

    public PictureItem(byte[] image) {
        this.image = image;
    }

    /**
     * Returns the type code for the picture.
     */

    @Override
    public int styleNo() {
        return -3;
    }

    /**
     * Writes the picture item to the output stream: kind 2 with the image data (tag 3).
     * @param out the output stream for the writing operation
     * @throws Throwable
     */

    @Override
    public void store(TaggedWriter out) throws Throwable {
        ByteArrayOutputStream os = new ByteArrayOutputStream();
        TaggedWriter sout = new TaggedWriter(os);

        sout.putRaw(TAG_DATA, image);
        storeItem(out, KIND_PICTURE, os, sout);
    }

} // PictureItem
