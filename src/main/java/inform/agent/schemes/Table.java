/*
 * Writes a table as a graphic block plus its grid. writeTaggedData first writes the base block's
 * tagged output as one raw value under tag 3. It then writes the two side sizes, the column widths
 * and the row heights as little-endian double arrays. Last comes one record per row listing the
 * IDs of its cells, so each row refers to its cells only by ID.
 */
package inform.agent.schemes;

import inform.adt.LittleEndian;
import inform.adt.taggedio.ByteArrayOutputStream;
import inform.adt.taggedio.TaggedWriter;

import java.io.IOException;
import java.util.ArrayList;

/**
 * Таблица: блок из ячеек (Objects) размером SideX x SideY с ширинами столбцов, высотами строк
 * и ячейками по строкам (rows); row - строка, заполняемая при построении.
 */
public class Table extends GraphicBlock {
    private static final int TAG_SIDES = 70;
    private static final int TAG_WIDTHS = 71;
    private static final int TAG_HEIGHTS = 72;
    private static final int TAG_ROW = 73;

    protected double SideX = 0;
    protected double SideY = 0;
    protected final ArrayList<Double> widths = new ArrayList<>();
    protected final ArrayList<Double> heights = new ArrayList<>();
    protected final ArrayList<ArrayList<TableCell>> rows = new ArrayList<>();
    protected ArrayList<TableCell> row = null;

    @Override
    public int shapeType() {
        return 233;
    }

    @Override
    public synchronized void writeTaggedData(TaggedWriter writer, boolean clipboard, boolean simult) throws IOException {
        if (writer == null) {
            return;
        }
        ByteArrayOutputStream os = new ByteArrayOutputStream();
        TaggedWriter subWriter = new TaggedWriter(os);
        // The base data goes into a separate buffer and is nested under tag 3, so its own tags do
        // not mix with tags 70 to 73 at this level.
        super.writeTaggedData(subWriter, clipboard, simult);
        subWriter.flush();
        writer.putRaw(3, os);
        SchemeUtils.writeDoubles(writer, TAG_SIDES, SideX, SideY);
        writer.putRaw(TAG_WIDTHS, LittleEndian.doubleArrayToBinary(toArray(widths)));
        writer.putRaw(TAG_HEIGHTS, LittleEndian.doubleArrayToBinary(toArray(heights)));
        // строка - идентификаторы ее ячеек
        for (ArrayList<TableCell> cells : rows) {
            double[] ids = new double[cells.size()];
            for (int i = 0; i < ids.length; i++) {
                ids[i] = cells.get(i).ID;
            }
            writer.putRaw(TAG_ROW, LittleEndian.doubleArrayToBinary(ids));
        }
    }

    private static double[] toArray(ArrayList<Double> values) {
        // The elements are unboxed, so a null width or height in the list throws
        // NullPointerException.
        return values.stream().mapToDouble(Double::doubleValue).toArray();
    }
}
