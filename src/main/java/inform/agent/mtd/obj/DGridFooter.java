/*
 * An array of grid footer rows, whose stream also carries the parent grid's selectionFooter flag.
 * Loading starts a new row on each tag 1 and fills the latest row from the tags that follow. Tag 6
 * is forwarded to the owning grid instead. Storing writes the bare tag 6 when the flag is set,
 * then a tag-1 marker and the content for each row.
 */
package inform.agent.mtd.obj;

import inform.adt.taggedio.TaggedReader;
import inform.adt.taggedio.TaggedWriter;

import java.io.IOException;

public class DGridFooter extends DArray {

    public DGridFooter(DProperty object, String name) {
        super(object, name, 2);
        // parentGrid is set only when the owner is a DFormGrid; otherwise it stays null, so tag 6
        // is ignored on load and never written.
        if (this.object instanceof DFormGrid) {
            parentGrid = (DFormGrid) this.object;
        }
    }

    @Override
    public DProperty loadScriptArrayItem(Object obj) {
        DGridFooterRow item = new DGridFooterRow(this);
        item.loadScriptValue(obj);
        return item;
    }

    @Override
    protected void doAssign(DItem source) {
        if (checkAssignType(source, this.getClass())) {
            for (DProperty sourceProperty : ((DGridFooter) source).properties)
                if (checkAssignType(sourceProperty, DGridFooterRow.class)) {
                    DGridFooterRow sourceRow = (DGridFooterRow) sourceProperty;
                    DGridFooterRow row = new DGridFooterRow(this);
                    row.assign(sourceRow);
                    properties.add(row);
                }
        }
    }

    @Override
    public DProperty getDefaultArrayItem() {
        return new DGridFooterRow(this);
    }

    @Override
    public void loadTaggedContent(TaggedReader in) throws IOException {
        // Stays null until the first tag 1, so row-level tags that come before it are ignored.
        DGridFooterRow footerRow = null;
        for (; in.next(); ) {
            switch (in.getCurrentTag()) {
                case 1:
                    footerRow = new DGridFooterRow(this);
                    properties.add(footerRow);
                    break;
                case 2:
                // Tags 2 and 5 both load into caption; if both appear, whichever comes later wins.
                case 5:
                    if (footerRow != null)
                        footerRow.caption.loadTaggedContent(in);
                    break;
                case 3:
                    if (footerRow != null)
                        footerRow.captionAlign.loadTaggedContent(in);
                    break;
                case 4:
                    // Tag 4 has no payload; its presence alone hides the row.
                    if (footerRow != null)
                        footerRow.visible.value = false;
                    break;
                case 6:
                    if (parentGrid != null)
                        parentGrid.selectionFooter.loadTaggedContent(in);
                    break;
                case 7:
                    if (footerRow != null)
                        footerRow.onGetFooterData.loadTaggedContent(in);
                    break;
            }
        }
    }

    @Override
    public void storeTaggedContent(TaggedWriter out) throws IOException {
        // The selection flag is written once, before any row, and only when it is true.
        if (parentGrid != null && parentGrid.selectionFooter.value)
            out.putEmpty(6);
        for (DProperty p : properties) {
            if (!(p instanceof DGridFooterRow))
                continue;
            DGridFooterRow footerRow = (DGridFooterRow) (p);
            out.putEmpty(1);
            footerRow.storeTaggedContent(out);
        }
    }

    public void oldInit() {
        // Marks the footer and appends one row; DGridColumnFooter.afterLoad reads this mark
        // through isOldInit to decide whether to apply legacy cell values.
        oldInit = true;
        add(new DGridFooterRow(this));
    }

    public boolean isOldInit() {
        return oldInit;
    }

    private boolean oldInit = false;
    protected DFormGrid parentGrid = null;
}
