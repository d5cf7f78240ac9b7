/*
 * Maps the tagged content of an edit control to its properties: the data binding (source and
 * field), read-only and multi-line flags, alignment, an input mask, a length limit, the right-hand
 * button's action and two event scripts. loadTag sends each of its ten tags to one property and
 * forwards any other tag to the base control. storeTaggedContent writes the base tags first and
 * then every property under the tag it is read from.
 */
package inform.agent.mtd.obj;

import inform.adt.taggedio.TaggedReader;
import inform.adt.taggedio.TaggedWriter;

import java.io.IOException;

/**
 * Поле ввода значения поля источника данных, с необязательной кнопкой справа.
 */
public class DFormEdit extends DFormControl
{
    public DFormEdit()
    {
        // Delegates to the full constructor with the id, the four bounds and the options all set
        // to zero.
        this(0, 0, 0, 0, 0, 0);
    }

    public DFormEdit(int id, int left, int top, int right, int bottom, int options)
    {
        super(2, id, left, top, right, bottom, options);
    }

    @Override
    protected void loadTag(TaggedReader in) throws IOException
    {
        switch (in.getCurrentTag())
        {
            case 27: onValidate.loadTaggedContent(in); break;
            case 42: datasourceID.loadTaggedContent(in); break;
            case 43: datafieldID.loadTaggedContent(in); break;
            case 53: readOnly.loadTaggedContent(in); break;
            case 65: buttonAction.loadTaggedContent(in); break;
            case 71: onButtonClick.loadTaggedContent(in); break;
            case 97: alignment.loadTaggedContent(in); break;
            case 109: editMask.loadTaggedContent(in); break;
            case 128: multiLine.loadTaggedContent(in); break;
            case 130: maxLength.loadTaggedContent(in); break;
            default: super.loadTag(in);
        }
    }

    @Override
    public void storeTaggedContent(int[] header, TaggedWriter out) throws IOException
    {
        // The write order differs from the tag numbers: 65 follows 130, and 27 and 71 come last.
        // loadTag handles each tag on its own, so it accepts them in any order.
        super.storeTaggedContent(header, out);
        datasourceID.storeTaggedContentAs(42, out);
        datafieldID.storeTaggedContentAs(43, out);
        readOnly.storeTaggedContentAs(53, out);
        alignment.storeTaggedContentAs(97, out);
        editMask.storeTaggedContentAs(109, out);
        multiLine.storeTaggedContentAs(128, out);
        maxLength.storeTaggedContentAs(130, out);
        buttonAction.storeTaggedContentAs(65, out);
        onValidate.storeTaggedContentAs(27, out);
        onButtonClick.storeTaggedContentAs(71, out);
    }

    protected final DPropertyDatasource datasourceID = new DPropertyDatasource(this, "datasourceID");
    protected final DPropertyInt datafieldID = new DPropertyInt(this, "datafieldID", 32770);
    protected final DPropertyBool readOnly = new DPropertyBool(this, "readOnly", 32770);
    protected final DPropertyEnum alignment = new DPropertyEnum(this, "alignment", 32770, FORM_CONTROL_ALIGNMENT);
    protected final DPropertyString editMask = new DPropertyString(this, "editMask", 2097154);
    /**
     * multiLine is the only property here given an explicit default (false). The others are built
     * without a default argument.
     */
    protected final DPropertyBool multiLine = new DPropertyBool(this, "multiLine", 4098, false);
    protected final DPropertyInt maxLength = new DPropertyInt(this, "maxLength", 32770);
    /** Действие кнопки справа. */
    protected final DPropertyAction buttonAction = new DPropertyAction(this, "buttonAction");
    protected final DPropertyString onValidate = new DPropertyString(this, "onValidate", 2097154);
    protected final DPropertyString onButtonClick = new DPropertyString(this, "onButtonClick", 2097154);
}
