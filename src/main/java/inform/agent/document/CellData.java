package inform.agent.document;

/**
 * Class for data cell in a document table. The base class contains a list
 * of text items with style.
 */

public class CellData extends Data {

    /// Returns cell row span
    public int getRowSpan()                 { return rowSpan; }

    /// Sets cell row span
    public void setRowSpan(int value)       { rowSpan = value; }

    /// Returns cell column span
    public int getColSpan()                 { return colSpan; }

    /// Sets cell column span
    public void setColSpan(int value)       { colSpan = value; }

    /// Returns the cell best width
    public int getBestWidth()               { return bestWidth; }

    /// Sets the cell best width
    public void setBestWidth(int value)     { bestWidth = value; }

    /// Returns the cell best height
    public int getBestHeight()              { return bestHeight; }

    /// Sets the cell best height
    public void setBestHeight(int value)    { bestHeight = value; }

    /// Returns the cell background color
    public int getColor()                   { return color; }

    /// Sets the cell background color
    public void setColor(int value)         { color = value; }

    /// Returns the cell border color
    public int getBorderColor()             { return borderColor; }

    /// Sets the cell border color
    public void setBorderColor(int value)   { borderColor = value; }

    /// Returns the left border visibility flag
    public boolean getBorderLeftVisible()               { return borderLeftVisible; }

    /// Sets the left border visibility flag
    public void setBorderLeftVisible(boolean value) { borderLeftVisible = value; }

    /// Returns the right border visibility flag
    public boolean getBorderRightVisible()              { return borderRightVisible; }

    /// Sets the right border visibility flag
    public void setBorderRightVisible(boolean value) { borderRightVisible = value; }

    /// Returns the top border visibility flag
    public boolean getBorderTopVisible()                { return borderTopVisible; }

    /// Sets the top border visibility flag
    public void setBorderTopVisible(boolean value) { borderTopVisible = value; }

    /// Returns the bottom border visibility flag
    public boolean getBorderBottomVisible()             { return borderBottomVisible; }

    /// Sets the bottom border visibility flag
    public void setBorderBottomVisible(boolean value) { borderBottomVisible = value; }

    // Field initialization.

    private int rowSpan = 1;
    private int colSpan = 1;
    private int bestWidth = 0;
    private int bestHeight = 0;
    /**
     * Differs from the Table default color, so storeTableCells writes a default cell's color
     * unless the table color is set to this same value.
     */
    private int color = 536870911;
    private int borderColor = 536870911;
    private boolean borderLeftVisible = true;
    private boolean borderRightVisible = true;
    private boolean borderTopVisible = true;
    private boolean borderBottomVisible = true;

    /**
     * Creates an empty data cell. The cell is initialized with one empty
     * default text item of style 0, thus a table cell cannot be really empty.
     */

    public CellData() {
        // A fresh cell always holds exactly one empty style-0 item, which hasContent treats as no
        // content.
        TextItem item = new TextItem();
        item.setStyleNo(0);
        item.paraNo = 0;
        item.setItemText("");
        itemList.add(item);
    }

    /**
     * Assigns the table style attributes from the given cell. This is used for
     * uniform cell styling of all table cells.
     * @param cell the master cell containing the style attributes
     * @param setSize flag to include the best cell size in the attribute assignment
     * @param scaleWidth a value to divide with the best width (if setSize is true)
     * @param scaleHeight a value to divide with the best height (if setSize is true)
     */

    public void assignAttributesFrom(CellData cell, boolean setSize, int scaleWidth, int scaleHeight) {
        color = cell.color;
        borderColor = cell.borderColor;
        borderLeftVisible = cell.borderLeftVisible;
        borderRightVisible = cell.borderRightVisible;
        borderTopVisible = cell.borderTopVisible;
        borderBottomVisible = cell.borderBottomVisible;
        if (setSize) {
            // Integer division truncates, e.g. 301 / 2 gives 150; a scale of 1 copies the size
            // unchanged and 0 throws ArithmeticException.
            bestWidth = cell.bestWidth / scaleWidth;
            bestHeight = cell.bestHeight / scaleHeight;
        }
    }

    /**
     * Checks if the cell has any content, either text or set styling.
     * @param styling if set, a non-default style or paragraph number also counts as content
     * @return true if text and/or styling has been set
     */

    public boolean hasContent(boolean styling) {
        // Two or more items always count as content, even if all are empty.
        if (itemList.size() > 1) {
            return true;
        }
        if (itemList.size() == 1) {
            CustomItem item = itemList.get(0);
            if (styling) {
                // The style test comes first, so a negative (non-text) style number returns true
                // before the TextItem cast is reached.
                return item.styleNo() != 0 ||
                        item.paraNo != 0 ||
                        !((TextItem)item).itemText().isEmpty();
            } else {
                // Only negative style numbers (non-text items such as a Table, -60) count here; a
                // positive text style alone does not.
                return item.styleNo() < 0 || !((TextItem)item).itemText().isEmpty();
            }
        } else {
            // A cell with no items has no content.
            return false;
        }
    }

} // CellData
