package inform.agent.document;

import java.util.ArrayList;

/**
 * A row of a document table: a list of data cells. A cell covered by a merged
 * cell is released and kept as null.
 */

public class TableRow {

    private final ArrayList<CellData> cells = new ArrayList<CellData>();

    /**
     * Fills the row with new empty cells.
     * @param colCount the number of cells
     */

    public void init(int colCount) {
        for (int i = 0; i < colCount; i++) {
            cells.add(new CellData());
        }
    }

    /**
     * Inserts a new empty cell to a given index location.
     * @param index the insertion point
     */

    public void insert(int index) {
        cells.add(index, new CellData());
    }

    /**
     * Returns the number of cells (including released ones).
     * @return the number of cells
     */

    public int count() {
        return cells.size();
    }

    /**
     * Returns the cell at a given position.
     * @param index the column index
     * @return the cell data, null for a released cell
     */

    public CellData get(int index) {
        return cells.get(index);
    }

    /**
     * Releases the cell at a given position: the cell is covered by a merged cell.
     * @param index the column index
     */

    public void releaseCell(int index) {
        cells.set(index, null);
    }

} // TableRow
