/*
 * Adds per-contour point counts to a Polyline shape and reports shape type 213. parse takes the
 * counts the inherited parser stored in PointsCounts. writeTaggedData writes the inherited data
 * and then, when Counts is non-empty, appends the counts as a little-endian int array under tag
 * 25, nested in a block under tag 24.
 */
package inform.agent.schemes;

import inform.adt.LittleEndian;
import inform.adt.taggedio.ByteArrayOutputStream;
import inform.adt.taggedio.TaggedReader;
import inform.adt.taggedio.TaggedReaderException;
import inform.adt.taggedio.TaggedWriter;

import java.io.IOException;

/** Область: замкнутые контуры из кривых Безье; Counts - число точек в каждом контуре. */
public class Region extends Polyline {
    protected int[] Counts = null;

    @Override
    public int shapeType() {
        return 213;
    }

    @Override
    protected void parse(SchemeParser Parser, TaggedReader reader) throws IOException, TaggedReaderException {
        super.parse(Parser, reader);
        // Counts refers to the same array object as PointsCounts, so a change through either field
        // shows in the other.
        Counts = PointsCounts;
    }

    @Override
    public synchronized void writeTaggedData(TaggedWriter writer, boolean clipboard, boolean simult) throws IOException {
        if (writer == null) {
            return;
        }
        super.writeTaggedData(writer, clipboard, simult);
        // A null or empty Counts writes no tag 24 block, and nothing follows the inherited tags.
        if (Counts != null && Counts.length > 0) {
            ByteArrayOutputStream os = new ByteArrayOutputStream();
            TaggedWriter w = new TaggedWriter(os);
            w.putRaw(25, LittleEndian.intArrayToBinary(Counts, Counts.length));
            // Flushing before the embed makes sure the inner tag has reached os when it is copied
            // under tag 24.
            w.flush();
            writer.putRaw(24, os);
        }
    }
}
