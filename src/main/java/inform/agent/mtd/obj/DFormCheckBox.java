/*
 * Check box control of a form, created with control type 4 and bound to a datasource and a field
 * by id. loadTag maps tags 41, 42, 43, 46, 53 and 73 to allowGrayed, the datasource, the field id,
 * the caption, readOnly and onClick. storeTaggedContent writes the inherited part first, then
 * these six in the order caption, datasource, field, readOnly, allowGrayed, onClick.
 */
package inform.agent.mtd.obj;

import inform.adt.taggedio.TaggedReader;
import inform.adt.taggedio.TaggedWriter;

import java.io.IOException;

/**
 * Флажок, отображающий логическое значение поля источника данных.
 */
public class DFormCheckBox extends DFormControl
{
    public DFormCheckBox(int id, int left, int top, int right, int bottom, int options)
    {
        super(4, id, left, top, right, bottom, options);
    }

    @Override
    protected void loadTag(TaggedReader in) throws IOException
    {
        switch (in.getCurrentTag())
        {
            case 41: allowGrayed.loadTaggedContent(in); break;
            case 42: datasourceID.loadTaggedContent(in); break;
            case 43: datafieldID.loadTaggedContent(in); break;
            case 46: caption.loadTaggedContent(in); break;
            case 53: readOnly.loadTaggedContent(in); break;
            case 73: onClick.loadTaggedContent(in); break;
            // Any tag not listed falls through to the inherited loadTag, so tags shared by all
            // controls are still read.
            default: super.loadTag(in);
        }
    }

    @Override
    public void storeTaggedContent(int[] header, TaggedWriter out) throws IOException
    {
        // The inherited store also fills the header array passed in, so the caller gets the type,
        // id and bounds along with the tags.
        super.storeTaggedContent(header, out);
        caption.storeTaggedContentAs(46, out);
        datasourceID.storeTaggedContentAs(42, out);
        datafieldID.storeTaggedContentAs(43, out);
        readOnly.storeTaggedContentAs(53, out);
        allowGrayed.storeTaggedContentAs(41, out);
        onClick.storeTaggedContentAs(73, out);
    }

    protected final DPropertyString caption = new DPropertyString(this, "caption", 2097154);
    protected final DPropertyDatasource datasourceID = new DPropertyDatasource(this, "datasourceID");
    protected final DPropertyInt datafieldID = new DPropertyInt(this, "datafieldID", 32770);
    protected final DPropertyBool readOnly = new DPropertyBool(this, "readOnly", 32770);
    /** Третье, неопределенное состояние для пустого значения. */
    protected final DPropertyBool allowGrayed = new DPropertyBool(this, "allowGrayed", 4098, false);
    protected final DPropertyString onClick = new DPropertyString(this, "onClick", 2097154);
}
