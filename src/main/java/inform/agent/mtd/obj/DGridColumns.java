package inform.agent.mtd.obj;

import inform.adt.taggedio.TaggedReader;
import inform.adt.taggedio.TaggedWriter;

import java.io.IOException;

/**
 * The columns of a grid or the nested columns of a column. In the tagged content the count of
 * columns (tag 41) is followed by the tags of each column, each column ending with tag 45.
 */
public class DGridColumns extends DArray
{
    public DGridColumns(DProperty object, String name)
    {
        super(object, name, 2);
    }

    @Override
    public DProperty getDefaultArrayItem()
    {
        return new DGridColumn(this);
    }

    /**
     * Reads {@link #columnsCount} columns; the current tag is the count tag 41.
     */
    @Override
    public void loadTaggedContent(TaggedReader in) throws IOException
    {
        for (int i = 0; i < columnsCount; ++i)
        {
            DGridColumn column = new DGridColumn(this);
            column.loadTaggedContent(in);
            properties.add(column);
        }
    }

    @Override
    public void storeTaggedContent(TaggedWriter out) throws IOException
    {
        out.putInt32(TAG_COLUMNS_COUNT, properties.size());
        for (DProperty column : properties)
        {
            column.storeTaggedContent(out);
            out.putEmpty(TAG_COLUMN_END);
        }
    }

    /** The count of columns read from tag 41 before the columns are loaded. */
    public int columnsCount = 0;

    static final int TAG_COLUMNS_COUNT = 41;
    private static final int TAG_COLUMN_END = 45;
}
