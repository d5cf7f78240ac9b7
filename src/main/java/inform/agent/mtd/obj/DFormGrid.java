package inform.agent.mtd.obj;

import inform.adt.taggedio.ByteArrayOutputStream;
import inform.adt.taggedio.TaggedReader;
import inform.adt.taggedio.TaggedWriter;

import java.io.IOException;

/**
 * Grid (table view) control: its columns and footer rows. The other tags of the grid are kept as read.
 * The footer is stored like the footer of a column: its tags are the data of tag 127.
 */
public class DFormGrid extends DFormControl
{
    public DFormGrid(int id, int left, int top, int right, int bottom, int options)
    {
        super(FORM_CONTROL_GRID, id, left, top, right, bottom, options);
    }

    @Override
    protected void loadTag(TaggedReader in) throws IOException
    {
        switch (in.getCurrentTag())
        {
            case DGridColumns.TAG_COLUMNS_COUNT:
                columns.columnsCount = in.getInt();
                columns.loadTaggedContent(in);
                break;
            case TAG_FOOTER:
                footer.loadTaggedContent(in.getStreamReader());
                break;
            default:
                super.loadTag(in);
        }
    }

    /*
     * The footer of each column gets a cell for each footer row of the grid.
     */
    @Override
    public void afterLoad()
    {
        afterLoad(columns);
    }

    private void afterLoad(DGridColumns columns)
    {
        for (DProperty property : columns.properties)
        {
            DGridColumn column = (DGridColumn)property;
            column.footer.afterLoad(footer);
            afterLoad(column.columns);
        }
    }

    @Override
    public void storeTaggedContent(int[] header, TaggedWriter out) throws IOException
    {
        if (!columns.isEmpty())
            columns.storeTaggedContent(out);
        ByteArrayOutputStream data = new ByteArrayOutputStream();
        TaggedWriter stream = new TaggedWriter(data);
        footer.storeTaggedContent(stream);
        stream.flush();
        if (data.size() != 0)
            out.putRaw(TAG_FOOTER, data);
        super.storeTaggedContent(header, out);
    }

    private static final int TAG_FOOTER = 127;

    protected final DGridColumns columns = new DGridColumns(this, "columns");
    protected final DPropertyBool selectionFooter = new DPropertyBool(this, "selectionFooter", 4098, false);
    protected final DGridFooter footer = new DGridFooter(this, "footer");
}
