/*
 * Holds one optional notes string, read from and written to a tagged stream under tag 1. load
 * scans every tag of the reader. asBinary writes no tag when notes is null, which gives an empty
 * record.
 */
package inform.agent.schemes;

import inform.adt.taggedio.ByteArrayOutputStream;
import inform.adt.taggedio.TaggedReader;
import inform.adt.taggedio.TaggedWriter;

import java.io.IOException;

/** Заметки страницы или объекта схемы. */
public class SchemePageNotes {
    private static final int TAG_NOTES = 1;

    private String notes = null;

    public String getNotes() {
        return notes;
    }

    public void load(TaggedReader reader) throws IOException {
        // Other tags are passed over by the loop. If TAG_NOTES appears more than once, the last
        // value wins.
        while (reader.next()) {
            if (reader.getCurrentTag() == TAG_NOTES) {
                notes = reader.getUnicode();
            }
        }
    }

    public byte[] asBinary() throws IOException {
        ByteArrayOutputStream os = new ByteArrayOutputStream();
        TaggedWriter writer = new TaggedWriter(os);
        if (notes != null) {
            writer.putUnicode(TAG_NOTES, notes);
        }
        writer.flush();
        return os.toByteArray();
    }
}
