/*
 * Reads and writes the tagged content of a diagram control. loadTag sends the current tag to one
 * of five properties and hands any other tag to the base control. storeTaggedContent lets the base
 * write its tags first and then writes each property under the tag its loadTag case reads. Reading
 * is keyed by tag, so the write order does not have to match the order of the switch.
 */
package inform.agent.mtd.obj;

import inform.adt.taggedio.TaggedReader;
import inform.adt.taggedio.TaggedWriter;

import java.io.IOException;

/**
 * Диаграмма по данным источника; используется и в отчете (report.DReportDiagram).
 * Серии и оси хранятся как прочитаны.
 */
public class DFormDiagram extends DFormControl
{
    public DFormDiagram(int id, int left, int top, int right, int bottom, int options)
    {
        super(14, id, left, top, right, bottom, options);
    }

    @Override
    protected void loadTag(TaggedReader in) throws IOException
    {
        // Tags 41, 42, 44, 45 and 46 belong to the diagram. Every other tag, an unknown one
        // included, falls through to the base class.
        switch (in.getCurrentTag())
        {
            case 41: legendAlignment.loadTaggedContent(in); break;
            case 42: datasourceID.loadTaggedContent(in); break;
            case 44: legendStyle.loadTaggedContent(in); break;
            case 45: leftButtonMouseMethod.loadTaggedContent(in); break;
            case 46: caption.loadTaggedContent(in); break;
            default: super.loadTag(in);
        }
    }

    @Override
    public void storeTaggedContent(int[] header, TaggedWriter out) throws IOException
    {
        // The base tags go out first, and the diagram's own properties follow in an order that
        // differs from the tag numbers.
        super.storeTaggedContent(header, out);
        caption.storeTaggedContentAs(46, out);
        datasourceID.storeTaggedContentAs(42, out);
        legendAlignment.storeTaggedContentAs(41, out);
        legendStyle.storeTaggedContentAs(44, out);
        leftButtonMouseMethod.storeTaggedContentAs(45, out);
    }

    /** Заголовок диаграммы. */
    protected final DPropertyString caption = new DPropertyString(this, "caption", 2097154);
    protected final DPropertyDatasource datasourceID = new DPropertyDatasource(this, "datasourceID");
    /** Положение легенды, по умолчанию справа. */
    protected final DPropertyEnum legendAlignment = new DPropertyEnum(this, "legendAlignment", 32770, 1, null,
            DIAGRAM_LEGEND_ALIGMENTS_NAMES, DIAGRAM_LEGEND_ALIGMENTS_TITLES);
    /**
     * legendStyle and leftButtonMouseMethod both default to 0, and each passes a list of names and
     * a list of titles for its values.
     */
    protected final DPropertyEnum legendStyle = new DPropertyEnum(this, "legendStyle", 32770, 0, null,
            DIAGRAM_LEGEND_STYLES_NAMES, DIAGRAM_LEGEND_STYLES_TITLES);
    /** Действие левой кнопки мыши. */
    protected final DPropertyEnum leftButtonMouseMethod = new DPropertyEnum(this, "leftButtonMouseMethod", 32770, 0, null,
            DIAGRAM_CHART_LEFT_BUTTON_MOUSE_METHODS_NAMES, DIAGRAM_CHART_LEFT_BUTTON_MOUSE_METHODS_TITLES);
}
