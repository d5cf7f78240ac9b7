/*
 * Calendar control of a form, created with control type 31. loadTag maps tag 41 to the layout type
 * and 42 to the datasource, and leaves other tags to the inherited loadTag. storeTaggedContent
 * writes the inherited part, then the datasource and the layout type.
 */
package inform.agent.mtd.obj;

import inform.adt.taggedio.TaggedReader;
import inform.adt.taggedio.TaggedWriter;

import java.io.IOException;

/**
 * Календарь: записи источника данных, размещенные по датам.
 */
public class DFormCalendar extends DFormControl
{
    public DFormCalendar()
    {
        // The no-argument constructor gives a calendar with id 0, all bounds 0 and options 0.
        this(0, 0, 0, 0, 0, 0);
    }

    public DFormCalendar(int id, int left, int top, int right, int bottom, int options)
    {
        super(31, id, left, top, right, bottom, options);
    }

    @Override
    protected void loadTag(TaggedReader in) throws IOException
    {
        switch (in.getCurrentTag())
        {
            case 41: layoutType.loadTaggedContent(in); break;
            case 42: datasourceID.loadTaggedContent(in); break;
            default: super.loadTag(in);
        }
    }

    @Override
    public void storeTaggedContent(int[] header, TaggedWriter out) throws IOException
    {
        super.storeTaggedContent(header, out);
        datasourceID.storeTaggedContentAs(42, out);
        layoutType.storeTaggedContentAs(41, out);
    }

    protected final DPropertyDatasource datasourceID = new DPropertyDatasource(this, "datasourceID");
    protected final DPropertyEnum layoutType = new DPropertyEnum(this, "layoutType", 32770, CALENDAR_LAYOUT_TYPE);
}
