/*
 * Reads and writes a label control. It shows either its caption (tag 46) or the value of a
 * data-source field (tags 42 and 43), with an alignment (97) and a click script (73). loadTag
 * handles these five tags and forwards the rest to the base control. storeTaggedContent writes the
 * base tags first, then these five in ascending tag order.
 */
package inform.agent.mtd.obj;

import inform.adt.taggedio.TaggedReader;
import inform.adt.taggedio.TaggedWriter;

import java.io.IOException;

/**
 * Надпись формы: текст заголовка или значение поля источника данных.
 */
public class DFormLabel extends DFormControl
{
    public DFormLabel()
    {
        // Delegates to the full constructor with the id, bounds and options all zero.
        this(0, 0, 0, 0, 0, 0);
    }

    public DFormLabel(int id, int left, int top, int right, int bottom, int options)
    {
        super(1, id, left, top, right, bottom, options);
    }

    @Override
    protected void loadTag(TaggedReader in) throws IOException
    {
        switch (in.getCurrentTag())
        {
            case 42: datasourceID.loadTaggedContent(in); break;
            case 43: datafieldID.loadTaggedContent(in); break;
            case 46: caption.loadTaggedContent(in); break;
            case 73: onClick.loadTaggedContent(in); break;
            case 97: alignment.loadTaggedContent(in); break;
            default: super.loadTag(in);
        }
    }

    @Override
    public void storeTaggedContent(int[] header, TaggedWriter out) throws IOException
    {
        super.storeTaggedContent(header, out);
        datasourceID.storeTaggedContentAs(42, out);
        datafieldID.storeTaggedContentAs(43, out);
        caption.storeTaggedContentAs(46, out);
        onClick.storeTaggedContentAs(73, out);
        alignment.storeTaggedContentAs(97, out);
    }

    protected final DPropertyString caption = new DPropertyString(this, "caption", 2097154);
    /**
     * alignment uses the same FORM_CONTROL_ALIGNMENT values as the alignment of the edit control.
     */
    protected final DPropertyEnum alignment = new DPropertyEnum(this, "alignment", 32770, FORM_CONTROL_ALIGNMENT);
    protected final DPropertyDatasource datasourceID = new DPropertyDatasource(this, "datasourceID");
    protected final DPropertyInt datafieldID = new DPropertyInt(this, "datafieldID", 32770);
    protected final DPropertyString onClick = new DPropertyString(this, "onClick", 2097154);
}
