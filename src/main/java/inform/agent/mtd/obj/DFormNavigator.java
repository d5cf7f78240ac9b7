/*
 * Reads and writes a navigator control. Its only own property is its data source, kept under tag
 * 42. Every other tag is handled by the base control, and on store the base tags are written
 * before the data source.
 */
package inform.agent.mtd.obj;

import inform.adt.taggedio.TaggedReader;
import inform.adt.taggedio.TaggedWriter;

import java.io.IOException;

/**
 * Навигатор данных: кнопки перемещения и изменения записей источника данных.
 */
public class DFormNavigator extends DFormControl
{
    public DFormNavigator(int id, int left, int top, int right, int bottom, int options)
    {
        super(12, id, left, top, right, bottom, options);
    }

    @Override
    protected void loadTag(TaggedReader in) throws IOException
    {
        switch (in.getCurrentTag())
        {
            case 42: datasourceID.loadTaggedContent(in); break;
            default: super.loadTag(in);
        }
    }

    @Override
    public void storeTaggedContent(int[] header, TaggedWriter out) throws IOException
    {
        super.storeTaggedContent(header, out);
        datasourceID.storeTaggedContentAs(42, out);
    }

    protected final DPropertyDatasource datasourceID = new DPropertyDatasource(this, "datasourceID");
}
