/*
 * Reads and writes a data tree control: its data source (42), indicator type (41), the set of
 * lines to draw (44), the way input moves to the next cell (45) and a selection script (89).
 * loadTag maps each of these tags to one property and forwards the rest to the base control.
 * storeTaggedContent writes the base tags, then the data source, then the remaining properties in
 * ascending tag order.
 */
package inform.agent.mtd.obj;

import inform.adt.taggedio.TaggedReader;
import inform.adt.taggedio.TaggedWriter;

import java.io.IOException;

/**
 * Дерево данных: записи источника данных, показанные иерархией.
 */
public class DFormTree extends DFormControl
{
    public DFormTree(int id, int left, int top, int right, int bottom, int options)
    {
        super(20, id, left, top, right, bottom, options);
    }

    @Override
    protected void loadTag(TaggedReader in) throws IOException
    {
        switch (in.getCurrentTag())
        {
            case 41: indicatorType.loadTaggedContent(in); break;
            case 42: datasourceID.loadTaggedContent(in); break;
            case 44: showLines.loadTaggedContent(in); break;
            case 45: nextCellKind.loadTaggedContent(in); break;
            case 89: onSelected.loadTaggedContent(in); break;
            default: super.loadTag(in);
        }
    }

    @Override
    public void storeTaggedContent(int[] header, TaggedWriter out) throws IOException
    {
        super.storeTaggedContent(header, out);
        datasourceID.storeTaggedContentAs(42, out);
        indicatorType.storeTaggedContentAs(41, out);
        showLines.storeTaggedContentAs(44, out);
        nextCellKind.storeTaggedContentAs(45, out);
        onSelected.storeTaggedContentAs(89, out);
    }

    protected final DPropertyDatasource datasourceID = new DPropertyDatasource(this, "datasourceID");
    /**
     * indicatorType takes its values from TREE_INDICATOR_TYPES and is given no explicit default.
     */
    protected final DPropertyEnum indicatorType = new DPropertyEnum(this, "indicatorType", 32770, TREE_INDICATOR_TYPES);
    /** Набор показываемых линий дерева. */
    protected final DPropertyEnumSet showLines = new DPropertyEnumSet(this, "showLines", 32770, TREE_SHOW_LINES);
    /** Переход к следующей ячейке при вводе. */
    protected final DPropertyEnum nextCellKind = new DPropertyEnum(this, "nextCellKind", 32770, TREE_NEXT_CELL_KIND);
    protected final DPropertyString onSelected = new DPropertyString(this, "onSelected", 2097154);
}
