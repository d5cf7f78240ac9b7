/*
 * Analytic table control of a form, created with control type 30. loadTag routes tags 41, 42 and
 * 44 to the hide kind, the datasource and the presentation kind, and leaves every other tag to the
 * inherited loadTag. storeTaggedContent writes the inherited part first, then these three.
 */
package inform.agent.mtd.obj;

import inform.adt.taggedio.TaggedReader;
import inform.adt.taggedio.TaggedWriter;

import java.io.IOException;

/**
 * Аналитическая таблица: сводное представление данных источника.
 */
public class DFormAnaliticTable extends DFormControl
{
    public DFormAnaliticTable(int id, int left, int top, int right, int bottom, int options)
    {
        super(30, id, left, top, right, bottom, options);
    }

    @Override
    protected void loadTag(TaggedReader in) throws IOException
    {
        switch (in.getCurrentTag())
        {
            case 41: hideKind.loadTaggedContent(in); break;
            case 42: datasourceID.loadTaggedContent(in); break;
            case 44: presentationKind.loadTaggedContent(in); break;
            default: super.loadTag(in);
        }
    }

    @Override
    public void storeTaggedContent(int[] header, TaggedWriter out) throws IOException
    {
        super.storeTaggedContent(header, out);
        // The datasource (42) is written before tag 41, so the output order follows this method,
        // not the tag numbers; loading accepts the tags in any order because loadTag switches on
        // each tag.
        datasourceID.storeTaggedContentAs(42, out);
        hideKind.storeTaggedContentAs(41, out);
        presentationKind.storeTaggedContentAs(44, out);
    }

    protected final DPropertyDatasource datasourceID = new DPropertyDatasource(this, "datasourceID");
    /** Показ строк с нулевыми значениями. */
    protected final DPropertyEnum hideKind = new DPropertyEnum(this, "hideKind", 32770, ANALITIC_HIDE_KIND);
    protected final DPropertyEnum presentationKind = new DPropertyEnum(this, "presentationKind", 32770, ANALITIC_PRESENTATION_KIND);
}
