/*
 * A table cell is a paragraph that also has a row span, a column span and a cell type. parseTag
 * handles tags 80 to 82 and hands every other tag to Paragraph. writeTaggedData writes the
 * paragraph data first, then only those of the three values that differ from their defaults of 1,
 * 1 and 0.
 */
package inform.agent.schemes;

import inform.adt.taggedio.TaggedReader;
import inform.adt.taggedio.TaggedReaderException;
import inform.adt.taggedio.TaggedWriter;

import java.io.IOException;

/** Ячейка таблицы: надпись с объединением строк и столбцов; cellType 1 - ячейка-контейнер. */
public class TableCell extends Paragraph {
    private static final int TAG_ROW_SPAN = 80;
    private static final int TAG_COL_SPAN = 81;
    private static final int TAG_CELL_TYPE = 82;

    protected int rowSpan = 1;
    protected int colSpan = 1;
    protected int cellType = 0;

    @Override
    public int shapeType() {
        return 234;
    }

    @Override
    protected void parseTag(SchemeParser Parser, TaggedReader reader) throws IOException, TaggedReaderException {
        switch (reader.getCurrentTag()) {
            // Each tag just overwrites its field, so the order of tags in the stream does not
            // matter.
            case TAG_ROW_SPAN -> rowSpan = reader.getInt();
            case TAG_COL_SPAN -> colSpan = reader.getInt();
            case TAG_CELL_TYPE -> cellType = reader.getInt();
            default -> super.parseTag(Parser, reader);
        }
    }

    @Override
    public synchronized void writeTaggedData(TaggedWriter writer, boolean clipboard, boolean simult) throws IOException {
        if (writer == null) {
            return;
        }
        super.writeTaggedData(writer, clipboard, simult);
        // Default values are left out. A plain 1x1 cell of type 0 adds no tags; a cell spanning
        // two rows adds only TAG_ROW_SPAN with the value 2.
        if (rowSpan != 1) {
            writer.putInt32(TAG_ROW_SPAN, rowSpan);
        }
        if (colSpan != 1) {
            writer.putInt32(TAG_COL_SPAN, colSpan);
        }
        if (cellType != 0) {
            writer.putInt32(TAG_CELL_TYPE, cellType);
        }
    }
}
