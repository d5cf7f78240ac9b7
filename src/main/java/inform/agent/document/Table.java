package inform.agent.document;

import inform.adt.InformException;
import inform.adt.taggedio.ByteArrayOutputStream;
import inform.adt.taggedio.TaggedWriter;

import java.util.ArrayList;

/**
 * A class for text (document) table. The class contains a list of
 * table rows, which contain a list of data cells.
 */

public class Table extends CustomItem {

    /// Result class for cell lookups and merge checks.
    public static class MergeResult {
        int      r;
        int      c;
        CellData data;
        boolean  value;
    }

    // Field initialization.

    private ArrayList<TableRow> rows;

    /**
     * store omits tags 13 to 18 while these fields hold their defaults, so changing a default
     * changes what is written.
     */
    public int color = 0x00FFFFFF;
    public int cellBorderColor = 0x00000000;
    public int bestWidth = 0;
    public int borderWidth = 0;
    public int cellHPadding = 1;
    public int cellVPadding = 1;
    /**
     * -1 means the spacing is left unset and tags 15 and 16 are not written.
     */
    public int cellHSpacing = -1;
    public int cellVSpacing = -1;
    public boolean borderLeftVisible = true;
    public boolean borderRightVisible = true;
    public boolean borderTopVisible = true;
    public boolean borderBottomVisible = true;

    /**
     * Creates a default empty data table object.
     */

    public Table() {
        rows = new ArrayList<TableRow>();
    }

    /**
     * Returns the type code for the table.
     */

    @Override
    public int styleNo() {
        return -60;
    }

    /**
     * Appends rows of a given size to the cell array.
     * @param rowCount the number of rows
     * @param colCount the number of columns
     */

    public void init(int rowCount, int colCount, Data data) {
        // Rows are appended after any existing ones; use reset to start from an empty table.
        for (int i = 0; i < rowCount; i++) {
            addRow(colCount);
        }
    }

    /**
     * Adds a row to the bottom of the table.
     * @param colCount the number of columns
     * @return the newly inserted row
     */

    public TableRow addRow(int colCount) {
        TableRow tr = new TableRow();
        tr.init(colCount);
        rows.add(tr);

        return tr;
    }

    /**
     * Inserts a row to a given index location
     * @param index the index
     * @param colCount the number of columns
     * @return the newly inserted row
     */

    private TableRow insertRow(int index, int colCount) {
        TableRow tr = new TableRow();
        tr.init(colCount);
        rows.add(index, tr);

        return tr;
    }

    /**
     * Inserts multiple new rows to a given index location
     * @param index the insertion point
     * @param count the number of rows to be inserted
     */

    public void insertRows(int index, int count) {
        for (int i = 0; i < count; i++) {
            // Each row is inserted at the same index, so it lands above the previously inserted
            // one. The width is taken from the first row, so an empty table gets rows with no
            // cells.
            insertRow(index, colCount());
        }
    }

    /**
     * Inserts multiple new columns to a given index location
     * @param index the insertion point
     * @param count the number of columns to be inserted
     */

    public void insertCols(int index, int count) {
        for (int r = 0; r < rows.size(); r++) {
            for (int c = 0; c < count; c++) {
                rows.get(r).insert(index);
            }
        }
    }

    /**
     * Re-initializes the cell array to a given size. Any initial
     * content is deleted.
     * @param rowCount the number of rows
     * @param colCount the number of columns
     */

    public void reset(int rowCount, int colCount) {
        rows.clear();
        for (int i = 0; i < rowCount; i++) {
            addRow(colCount);
        }
    }

    /**
     * Returns a reference to a table row. An exception is thrown on invalid index value.
     * @param index the table row index (zero based)
     * @return the row at given position
     */

    public TableRow getRow(int index) {
        return rows.get(index);
    }

    /**
     * Returns the number of rows in a table.
     * @return the number of rows
     */

    public int rowCount() {
        return rows.size();
    }

    /**
     * Returns the number of columns in a table.
     * @return the number of columns
     */

    public int colCount() {
        // The column count is read from the first row only; all rows are assumed to have the same
        // width.
        if (rows.size() > 0) {
            return rows.get(0).count();
        }
        return 0;
    }

    /**
     * Retrieves a table cell.
     * @param r the row index
     * @param c the column index
     * @return the cell data
     */

    public CellData cells(int r, int c) {
        return rows.get(r).get(c);
    }

    /**
     * Writes the table object to the output stream. The method serves the purpose of
     * tagged text format, the table object is therefore used here the same way it is
     * processed in the tagged text format context.
     * @param out the output stream for the writing operation
     * @throws Throwable
     */

    @Override
    public void store(TaggedWriter out) throws Throwable {
        ByteArrayOutputStream os = new ByteArrayOutputStream();
        TaggedWriter sout = new TaggedWriter(os);

        sout.putInt32(1, rows.size());
        // Requires at least one row; rows.get(0) throws IndexOutOfBoundsException on an empty
        // table.
        sout.putInt32(2, rows.get(0).count());
        sout.putInt32(11, color);
        sout.putInt32(12, cellBorderColor);
        if (bestWidth != 0) {
            sout.putInt32(13, bestWidth);
        }
        if (borderWidth != 0) {
            sout.putInt32(14, borderWidth);
        }
        if (cellHSpacing != -1) {
            sout.putInt32(15, cellHSpacing);
        }
        if (cellVSpacing != -1) {
            sout.putInt32(16, cellVSpacing);
        }
        if (cellHPadding != 1) {
            sout.putInt32(17, cellHPadding);
        }
        if (cellVPadding != 1) {
            sout.putInt32(18, cellVPadding);
        }
        if (!borderLeftVisible || !borderRightVisible || !borderTopVisible || !borderBottomVisible) {
            // Each hidden side sets one byte. For example, hidden left and top give 0x00FF00FF.
            // This is the reverse of the per-cell flag, where a set byte means visible.
            int bf = 0x00;
            if (!borderLeftVisible) {
                bf |= 0x000000FF;
            }
            if (!borderRightVisible) {
                bf |= 0x0000FF00;
            }
            if (!borderTopVisible) {
                bf |= 0x00FF0000;
            }
            if (!borderBottomVisible) {
                bf |= 0xFF000000;
            }
            sout.putInt32(19, bf);
        }
        storeTableCells(sout);
        if (!sameAsPrev()) {
            sout.putEmpty(5);
        }
        sout.putInt32(6, paraNo);
        sout.flush();
        if (os.size() > 0) {
            out.putEmpty(5);
            out.putRaw(202, os);
        }
    }

    /**
     * Writes the table cells to the output stream. The method serves the purpose of
     * tagged text format. Released (null) cells are skipped and not written.
     * @param out the output stream for the writing operation
     * @throws Throwable
     */

    public void storeTableCells(TaggedWriter out) throws Throwable {
        ByteArrayOutputStream os = new ByteArrayOutputStream();
        TaggedWriter sout = new TaggedWriter(os);

        for (int i = 0; i < rowCount(); i++) {
            // Positions released by a merge are null and are skipped. Each written cell carries
            // its own row and column (tags 3 and 4), so a gap does not shift later cells.
            for (int j = 0; j < colCount(); j++) {
                CellData cell = cells(i, j);
                if (cell != null) {
                    sout.putEmpty(1);
                    sout.putInt32(3, i);
                    sout.putInt32(4, j);
                    // Best size is always written, while spans are written only when not 1.
                    sout.putInt32(5, cell.getBestWidth());
                    sout.putInt32(6, cell.getBestHeight());
                    if (cell.getRowSpan() != 1) {
                        sout.putInt32(7, cell.getRowSpan());
                    }
                    if (cell.getColSpan() != 1) {
                        sout.putInt32(8, cell.getColSpan());
                    }
                    // A cell color equal to the table color is omitted.
                    if (cell.getColor() != color) {
                        sout.putInt32(11, cell.getColor());
                    }
                    if (cell.getBorderColor() != cellBorderColor) {
                        sout.putInt32(12, cell.getBorderColor());
                    }
                    // Here a set byte means visible. A cell with all four borders visible writes
                    // 0xFFFFFFFF.
                    int bf = 0x00;
                    if (cell.getBorderLeftVisible()) {
                        bf |= 0x000000FF;
                    }
                    if (cell.getBorderRightVisible()) {
                        bf |= 0x0000FF00;
                    }
                    if (cell.getBorderTopVisible()) {
                        bf |= 0x00FF0000;
                    }
                    if (cell.getBorderBottomVisible()) {
                        bf |= 0xFF000000;
                    }
                    sout.putInt32(9, bf);
                    cell.store(sout, 10);
                    sout.putEmpty(2);
                }
            }
        }
        sout.flush();
        out.putEmpty(4);
        out.putRaw(202, os);
    }

    /**
     * Gets main cell of the data cell located at the given position. The main cell is
     * at upper left position of the area, where this given data cell can be even found.
     * @param _r the row index of the data cell
     * @param _c the column index of the data cell
     * @return the position and data of the main cell
     */

    public MergeResult getMainCell(int _r, int _c) {
        MergeResult result = new MergeResult();
        result.r = _r;
        result.c = _c;

        // A non-null position is its own main cell.
        if (cells(result.r, result.c) != null) {
            result.data = cells(result.r, result.c);
            return result;
        }
        // In each row, step left to the nearest stored cell and accept it if its spans reach the
        // target. Otherwise go up one row and start again from the target column. For example,
        // with a 2x2 cell at (0,0), a query for (1,1) finds nothing in row 1 and resolves to (0,0)
        // from row 0. If no covering cell exists, r drops below 0 and rows.get throws.
        while (true) {
            TableRow row = rows.get(result.r);
            while (row.get(result.c) == null && result.c > 0) {
                result.c--;
            }
            if (row.get(result.c) != null &&
                    row.get(result.c).getColSpan() > (_c - result.c) &&
                    row.get(result.c).getRowSpan() > (_r - result.r)) {
                result.data = row.get(result.c);
                return result;
            }
            result.c = _c;
            result.r--;
        }
    }

    /**
     * Checks whether data cells can be merged and if so, returns
     * merging parameters in a return class.
     * @param row the cell location row index
     * @param col the cell location column index
     * @param colSpan the number of columns to merge
     * @param rowSpan the number of rows to merge
     * @return a structure with corrected input values modified so that they are inside the range of
     * the table, value field is set true if merging is even possible
     */

    private MergeResult startMergeCells(int row, int col, Integer colSpan, Integer rowSpan) {
        MergeResult result = new MergeResult();
        // Here r and c hold the spans, not a position. They are clipped to the table edge: with 5
        // rows, row 3 and rowSpan 4 gives r = 2.
        result.r = (int)rowSpan;
        result.c = (int)colSpan;
        result.value = false;

        if (row + result.r > rows.size()) {
            result.r = rows.size() - row;
        }
        if (col + result.c > rows.get(row).count()) {
            result.c = rows.get(row).count() - col;
        }
        // A block of at most 1x1 after clipping needs no merge, so the result is false.
        if (result.r < 2 && result.c < 2) {
            return result;
        }
        // A span below 1 remains only for a start column past the row end or for negative input
        // spans.
        if (result.r < 1 || result.c < 1) {
            throw new InformException("Error in startMergeCells: rowSpan or colSpan less one.");
        }
        CellData cd = cells(row, col);
        // Merging is possible only from a stored cell whose current spans are smaller than the
        // block in at least one direction.
        result.value = (cd != null && (cd.getRowSpan() < result.r || cd.getColSpan() < result.c));

        return result;
    }

    /**
     * Checks if it is possible to merge the given table cell block. The function works on the table
     * proper so it actually calls startMergeCells to normalize the starting parameters.
     * @param row the cell location row index
     * @param col the cell location column index
     * @param colSpan the number of columns to merge
     * @param rowSpan the number of rows to merge
     * @return true if merging is possible, false otherwise
     */

    private boolean canMergeCells(int row, int col, int colSpan, int rowSpan) {
        CellData cell = null;
        MergeResult mResult = startMergeCells(row, col, colSpan, rowSpan);

        // Check if parameter manipulation was successful.
        if (!mResult.value) {
            return false;
        }

        Boolean flag = false;

        // startMergeCells returned true, so the start cell is non-null and is its own main cell.
        MergeResult mainCell = getMainCell(row, col);
        // Check that every cell of the merging block lies fully inside the block.
        for (int r = row; r < row + rowSpan; r++) {
            for (int c = col; c < col + colSpan; c++) {
                if (cells(r, c) != null) {
                    cell = cells(r, c);
                    mResult.r = r;
                    mResult.c = c;
                } else {
                    mResult = getMainCell(r, c);
                    cell = mResult.data;
                }
                // Every cell touched must lie wholly inside the block; any cell sticking out stops
                // the merge.
                if (mResult.r < row || mResult.c < col
                        || mResult.r + cell.getRowSpan() > row + rowSpan
                        || mResult.c + cell.getColSpan() > col + colSpan) {
                    return false;
                }
                // The result is true only if the block contains at least one cell other than the
                // start cell.
                if (cell != mainCell.data) {
                    flag = true;
                }
            }
        }
        return flag;
    }

    /**
     * Determines the "best width" of a merged cell.
     * Within a row, positive widths are summed; a negative width takes priority,
     * discards any positive sum and negative widths are summed instead.
     * Across rows, a negative row result takes priority over positive ones;
     * otherwise the greatest positive or the smallest negative result is chosen.
     * @param row first row of merge block
     * @param col first column of merge block
     * @param colSpan number of columns in merge block
     * @param rowSpan number of rows in merge block
     * @return the cell width determined by the algorithm described above
     */

    private int getBestWidth(int row, int col, int colSpan, int rowSpan) {
        int result = 0;
        // For each row in merge block...
        for (int r = row; r < row + rowSpan; r++) {
            int bw = 0;
            // For each column of the merge block...
            for (int c = col; c < col + colSpan; c++) {
                CellData cell = cells(r, c);
                if (cell != null) {
                    // Zero widths are ignored. A positive width after a negative one in the same
                    // row is ignored as well. For example, a row of 100, -30 and -20 gives -50,
                    // and a row of 100 and 50 gives 150.
                    if (cell.getBestWidth() > 0) {
                        if (bw >= 0) {
                            bw += cell.getBestWidth();
                        }
                    } else if (cell.getBestWidth() < 0) {
                        if (bw > 0) {
                            bw = 0;
                        }
                        bw += cell.getBestWidth();
                    }
                }
            }
            // Compare result with last calculated best width.
            if ((result >= 0 && (bw < 0 || bw > result)) ||
                    (result < 0 && bw < result)) {
                result = bw;
            }
        }
        return result;
    }

    /**
     * Does the actual merge of data cells. It is important to understand that
     * it can overwrite a set of cells with other cells. Before calling this,
     * check if the cell block is valid. If changeBestWidth is true, the best
     * width will be re-calculated from other cells.
     * @param row the cell location row index
     * @param col the cell location column index
     * @param colSpan the number of columns to merge
     * @param rowSpan the number of rows to merge
     * @param changeBestWidth if true, best width will be re-calculated
     */

    private void doMergeCells(int row, int col, int colSpan, int rowSpan, boolean changeBestWidth) {
        // Determine upper left corner cell (that receives the data of the others).
        CellData vampire = cells(row, col);

        // The width is computed before the other cells are released, because getBestWidth reads
        // them.
        if (changeBestWidth) {
            vampire.setBestWidth(getBestWidth(row, col, colSpan, rowSpan));
        }

        for (int r = row; r < row + rowSpan; r++) {
            for (int c = col; c < col + colSpan; c++) {
                CellData victim = cells(r, c);
                // Null positions inside the block were already covered, and the upper left cell is
                // kept.
                if (victim != null && victim != vampire) {
                    // Only cells with content are moved into the main cell.
                    if (victim.hasContent(false)) {
                        vampire.moveFrom(victim);
                    }
                    rows.get(r).releaseCell(c);
                }
            }
        }
        // The spans are set last; until then the upper left cell keeps its old spans.
        vampire.setColSpan(colSpan);
        vampire.setRowSpan(rowSpan);
    }

    /**
     * Merges data cells into one, selected cell. The highest cell (upper left corner)
     * is selected as the one and only remaining cell.
     * @param row the cell location row index
     * @param col the cell location column index
     * @param colSpan the number of columns to merge
     * @param rowSpan the number of rows to merge
     * @param changeBestWidth if true, best width will be re-calculated
     */

    public void mergeCells(int row, int col, int colSpan, int rowSpan, boolean changeBestWidth) {
        MergeResult mResult = startMergeCells(row, col, colSpan, rowSpan);
        if (!mResult.value) {
            return;
        }
        // The clipped spans replace the arguments, so canMergeCells and doMergeCells never index
        // past the table edge. Note that colSpan comes before rowSpan here.
        colSpan = mResult.c;
        rowSpan = mResult.r;
        if (!canMergeCells(row, col, colSpan, rowSpan)) {
            return;
        }
        doMergeCells(row, col, colSpan, rowSpan, changeBestWidth);
    }

} // Table.java
