/*
 * Reads and writes a document control's properties in tagged form and passes the common control
 * tags to the base class. The node identifier is handled apart from the rest. It travels as an
 * empty marker tag 83 followed by tag 151, which holds the value, and it is written only when it
 * is greater than zero.
 */
package inform.agent.mtd.obj;

import inform.adt.taggedio.TaggedReader;
import inform.adt.taggedio.TaggedWriter;

import java.io.IOException;

/**
 * Документ формы; узел документа и событие генерации хранятся как у документа отчета
 * (report.DReportDocument).
 */
public class DFormDocument extends DFormControl
{
    public DFormDocument(int id, int left, int top, int right, int bottom, int options)
    {
        super(27, id, left, top, right, bottom, options);
    }

    @Override
    protected void loadTag(TaggedReader in) throws IOException
    {
        switch (in.getCurrentTag())
        {
            case 42: datasourceID.loadTaggedContent(in); break;
            case 43: datafieldID.loadTaggedContent(in); break;
            case 83:
                // идентификатор узла - в следующем теге 151
                if (in.getNextTag() == 151)
                    nodeID.loadTaggedContent(in);
                break;
            case 100: onBeforeGenerate.loadTaggedContent(in); break;
            default: super.loadTag(in);
        }
    }

    @Override
    public void storeTaggedContent(int[] header, TaggedWriter out) throws IOException
    {
        super.storeTaggedContent(header, out);
        // This check keeps store in step with load. With the default 0.0, neither 83 nor 151 is
        // written, so a reload leaves nodeID at 0.0. With 12.0, out gets 83 and then 151 = 12.0,
        // which the case 83 branch reads back.
        if (nodeID.getValue() > 0.0)
        {
            out.putEmpty(83);
            nodeID.storeTaggedContentAs(151, out);
        }
        datasourceID.storeTaggedContentAs(42, out);
        datafieldID.storeTaggedContentAs(43, out);
        onBeforeGenerate.storeTaggedContentAs(100, out);
    }

    protected final DPropertyMetadataNode nodeID = new DPropertyMetadataNode(this, "nodeID", 2, 0.0);
    protected final DPropertyDatasource datasourceID = new DPropertyDatasource(this, "datasourceID");
    protected final DPropertyInt datafieldID = new DPropertyInt(this, "datafieldID", 32770);
    protected final DPropertyString onBeforeGenerate = new DPropertyString(this, "onBeforeGenerate", 2097154);
}
