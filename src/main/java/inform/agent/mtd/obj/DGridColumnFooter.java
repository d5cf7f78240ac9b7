/*
 * An array of footer cells for one grid column. Cells are stored as a tag-1 marker followed by the
 * cell's content. Loading creates a new cell on each tag 1 and routes tags 2–6 into the most
 * recent cell. afterLoad pads the cell list to the footer's row count and, for footers initialized
 * in the legacy way, copies the public old* fields into the single cell.
 */
package inform.agent.mtd.obj;

import inform.adt.taggedio.ByteArrayOutputStream;
import inform.adt.taggedio.TaggedReader;
import inform.adt.taggedio.TaggedWriter;

import java.io.IOException;

public class DGridColumnFooter extends DArray {
    public DGridColumnFooter(DProperty object, String name) {
        super(object, name, 2);
    }

    @Override
    public DProperty loadScriptArrayItem(Object obj) {
        // Each script item becomes a new cell owned by this footer.
        DGridFooterCell item = new DGridFooterCell(this);
        item.loadScriptValue(obj);
        return item;
    }

    @Override
    protected void doAssign(DItem source) {
        // Appends a copy of every cell in the source and skips entries of other types; existing
        // cells here are not removed.
        if (checkAssignType(source, this.getClass())) {
            for (DProperty sourceProperty : ((DGridColumnFooter) source).properties)
                if (checkAssignType(sourceProperty, DGridFooterCell.class)) {
                    DGridFooterCell sourceCell = (DGridFooterCell) sourceProperty;
                    DGridFooterCell footerCell = new DGridFooterCell(this);
                    footerCell.assign(sourceCell);
                    properties.add(footerCell);
                }
        }
    }

    @Override
    public DProperty getDefaultArrayItem() {
        return new DGridFooterCell(this);
    }

    @Override
    public void loadTaggedContent(TaggedReader in) throws IOException {
        // Stays null until the first tag 1, so any tag 2–6 that comes before a marker is ignored.
        DGridFooterCell footerCell = null;
        for (; in.next(); ) {
            switch (in.getCurrentTag()) {
                case 1:
                    footerCell = new DGridFooterCell(this);
                    properties.add(footerCell);
                    break;
                case 2:
                    if (footerCell != null)
                        footerCell.font.loadTaggedContent(in);
                    break;
                case 3:
                    // Tag 3 has no payload; its presence alone sets parentFont to true.
                    if (footerCell != null)
                        footerCell.parentFont.value = true;
                    break;
                case 4:
                    if (footerCell != null)
                        footerCell.color.loadTaggedContent(in);
                    break;
                case 5:
                    if (footerCell != null)
                        footerCell.summaryFunction.loadTaggedContent(in);
                    break;
                case 6:
                    if (footerCell != null)
                        footerCell.onGetData.loadTaggedContent(in);
                    break;
            }
        }
    }

    @Override
    public void storeTaggedContentAs(int tag, TaggedWriter out) throws IOException {
        // Buffers the content so nothing is written for an empty footer; with no cells the buffer
        // size is 0.
        ByteArrayOutputStream data = new ByteArrayOutputStream();
        TaggedWriter stream = new TaggedWriter(data);
        storeTaggedContent(stream);
        stream.flush();
        if (data.size() != 0)
            out.putRaw(tag, data);
    }

    @Override
    public void storeTaggedContent(TaggedWriter out) throws IOException {
        for (DProperty p : properties) {
            // Only footer cells are written; other entries are skipped, each written cell preceded
            // by the tag-1 marker the loader expects.
            if (!(p instanceof DGridFooterCell))
                continue;
            DGridFooterCell footerCell = (DGridFooterCell) (p);
            out.putEmpty(1);
            footerCell.storeTaggedContent(out);
        }
    }

    public DGridFooterCell getCell(int ind) {
        // Returns null for an out-of-range index such as -1 or size(); an in-range entry is cast
        // to a footer cell without a type check.
        if (ind >= 0 && ind < properties.size())
            return (DGridFooterCell) properties.get(ind);
        else
            return null;
    }

    public void oldInit() {
        // Adds a single cell, and only when the list is empty.
        if (properties.isEmpty())
            add(new DGridFooterCell(this));
    }

    private void init(DGridFooter gridFooter) {
        int countRows = gridFooter.properties.size();
        // Pads up to the row count: for example, 1 cell and 3 rows adds 2 cells. Extra cells
        // beyond the row count are never removed.
        for (int i = properties.size(); i < countRows; i++)
            add(new DGridFooterCell(this));
    }

    public void afterLoad(DGridFooter gridFooter) {
        init(gridFooter);

        int countRows = gridFooter.properties.size();

        // The flag is cleared on first use, so the legacy values are applied at most once. They
        // are applied only when the footer was old-initialized and has exactly one row, in which
        // case init guarantees that cell 0 exists.
        if (oldInit) {
            oldInit = false;
            if (gridFooter.isOldInit()) {
                if (countRows == 1) {
                    DGridFooterCell cell = getCell(0);
                    cell.color.setValue(oldColor);
                    cell.font.fontName.setValue(oldFont.fontName);
                    cell.font.size.setValue(oldFont.size);
                    cell.font.color.setValue(oldFont.color);
                    cell.parentFont.setValue(oldParentFont);
                    cell.summaryFunction.setValue(oldSummary);
                }
            }
        }
    }


    /**
     * Public legacy settings set from outside; afterLoad copies them into the single cell when the
     * conditions above hold.
     */
    public int oldColor = 0;
    public int oldSummary = 0;
    public boolean oldInit = false;
    public boolean oldParentFont = true;
    public DGridFont oldFont = new DGridFont();

    /**
     * A plain holder for legacy font values, read field by field in afterLoad.
     */
    public static class DGridFont {
        String fontName = "";
        int size = 0;
        int color = 0;
    }
}
