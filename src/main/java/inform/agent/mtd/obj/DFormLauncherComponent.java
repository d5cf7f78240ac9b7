/*
 * Describes a non-visual component that launches a form, and moves its settings to and from a
 * tagged stream. Loading walks the stream tag by tag and hands each tag number to the matching
 * property field. Tags it does not know go to the parent class. Storing writes every property
 * under the same tag numbers, in a fixed order that differs from the load switch. The property
 * fields below are the state that both directions share. Custom action, parameters and form
 * overrides are read through sub-stream readers rather than inline.
 */
package inform.agent.mtd.obj;

import inform.adt.taggedio.ByteArrayOutputStream;
import inform.adt.taggedio.TaggedReader;
import inform.adt.taggedio.TaggedWriter;

import java.io.IOException;

public class DFormLauncherComponent extends NonVisualComponent
{
    /**
     * The public constructor fixes the component type at 1, so a plain launcher always reports
     * that type.
     */
    public DFormLauncherComponent(int id, int options, String dslLib)
    { super(1, id, options, dslLib); }

    /**
     * Lets subclasses supply their own type while keeping this tag layout.
     */
    protected DFormLauncherComponent(int type, int id, int options, String dslLib)
    { super(type, id, options, dslLib); }

    @Override
    public void loadTaggedContent(TaggedReader in) throws IOException
    {
        // Runs until next() reports no further tag, so an empty stream leaves every property as
        // constructed.
        while (in.next())
            loadTag(in);
    }

    @Override
    protected void loadTag(TaggedReader in) throws IOException
    {
        // Dispatch is by tag number alone, so the order in which storeTaggedContent writes tags
        // does not affect loading.
        switch (in.getCurrentTag())
        {
            case 40:
                formObsolate.loadTaggedContent(in); break;
            case 42:
                standalone.loadTaggedContent(in); break;
            case 43:
                source.loadTaggedContent(in); break;
            case 44:
                destination.loadTaggedContent(in); break;
            case 45:
                // Tag 45 carries the action value; the custom action then comes from a sub-stream
                // reader, which pairs with the raw tag-202 block that storeTaggedContent writes
                // right after tag 45 when the action is nonzero.
                action.loadTaggedContent(in);
                customAction.loadTaggedContent(in.getSubStreamReader()); break;
            case 46:
                newWindow.loadTaggedContent(in); break;
            case 47:
                parameters.loadTaggedContent(in.getSubStreamReader()); break;
            case 48:
                createNewForm.loadTaggedContent(in); break;
            case 49:
                form.loadTaggedContent(in); break;
            case 57:
                isolatedDatamodel.loadTaggedContent(in); break;
            case 58:
                storeParams.loadTaggedContent(in); break;
            case 59:
                frame.loadTaggedContent(in); break;
            case 61:
                similarWindow.loadTaggedContent(in); break;
            case 63:
                viewType.loadTaggedContent(in); break;
            case 64:
                formDocking.loadTaggedContent(in); break;
            case 65:
                dockPosition.loadTaggedContent(in); break;
            case 66:
                // Store writes tag 66 empty and places the override data in the raw block after
                // it, so it is read through a sub-stream reader.
                overridedProps.loadTaggedContent(in.getSubStreamReader()); break;
            case 67:
                askParams.loadTaggedContent(in); break;
            case 68:
                onShow.loadTaggedContent(in); break;
            case 69:
                onHide.loadTaggedContent(in); break;
            case 71:
                caption.loadTaggedContent(in); break;
            case 72:
                onBeforeExecute.loadTaggedContent(in); break;
            case 73:
                onAfterExecute.loadTaggedContent(in); break;
            case 74:
                separatedConfig.loadTaggedContent(in); break;
            case 75:
                onInitialize.loadTaggedContent(in); break;
            default:
                // Tag 22, which storeTaggedContent writes for the inherited description field, has
                // no case here and reaches this call.
                super.loadTag(in);
        }
    }

    @Override
    public void storeTaggedContent(int[] header, TaggedWriter out) throws IOException
    {
        // The header array is handed to getHeader before any property is written.
        getHeader(header);
        form.storeTaggedContentAs(49, out);
        newWindow.storeTaggedContentAs(46, out);
        createNewForm.storeTaggedContentAs(48, out);
        description.storeTaggedContentAs(22, out);
        isolatedDatamodel.storeTaggedContentAs(57, out);
        storeParams.storeTaggedContentAs(58, out);
        frame.storeTaggedContentAs(59, out);
        viewType.storeTaggedContentAs(63, out);
        formDocking.storeTaggedContentAs(64, out);
        dockPosition.storeTaggedContentAs(65, out);

        // The action value is always written; the custom action block below depends on it.
        action.storeTaggedContentAs(45, out);
        // For example, an action of 0 writes only tag 45, and customAction is not saved at all.
        if (action.value != 0)
        {
            ByteArrayOutputStream subData = new ByteArrayOutputStream();
            TaggedWriter subOut = new TaggedWriter(subData);
            customAction.storeTaggedContent(subOut);
            // Flushing pushes any buffered output into subData before putRaw copies it under tag
            // 202.
            subOut.flush();
            out.putRaw(202, subData);
        }
        // Parameters are written by storeTaggedContentAsNonEmptyStream under tag 47; on load, tag
        // 47 is read through a sub-stream reader.
        parameters.storeTaggedContentAsNonEmptyStream(47, out);

        // When both explicitShow and explicitHide are 0, neither tag 66 nor its block is written,
        // so on reload overridedProps keeps its constructed values.
        if (overridedProps.explicitShow.value != 0 || overridedProps.explicitHide.value != 0)
        {
            // The empty tag 66 only marks that override data follows; the content itself goes in
            // the tag-202 raw block.
            out.putEmpty(66);
            ByteArrayOutputStream data = new ByteArrayOutputStream();
            TaggedWriter subOut = new TaggedWriter(data);
            overridedProps.storeTaggedContent(subOut);
            subOut.flush();
            out.putRaw(202, data);
        }

        askParams.storeTaggedContentAs(67, out);
        similarWindow.storeTaggedContentAs(61, out);

        onShow.storeTaggedContentAs(68, out);
        onHide.storeTaggedContentAs(69, out);
        onBeforeExecute.storeTaggedContentAs(72, out);
        onAfterExecute.storeTaggedContentAs(73, out);
        onInitialize.storeTaggedContentAs(75, out);
        caption.storeTaggedContentAs(71, out);

        separatedConfig.storeTaggedContentAs(74, out);

        // Tags 40 and 42 to 44 are written last, after all the newer fields.
        formObsolate.storeTaggedContentAs(40, out);
        standalone.storeTaggedContentAs(42, out);
        source.storeTaggedContentAs(43, out);
        destination.storeTaggedContentAs(44, out);
    }

    /*    data layout    */
    private final String viewTypes[] = { "window", "frame", "docable" };

    /**
     * Each property is built with this component as owner and a name string. The int passed
     * alongside is given here as it stands.
     */
    protected final DPropertyNodeRef form = new DPropertyNodeRef(this,"formID",2);
    protected final DPropertyNodeRef formObsolate = new DPropertyNodeRef(this,"formObsolateID",2);
    protected final DPropertyBool newWindow= new DPropertyBool(this,"newWindow",2);
    protected final DPropertyBool createNewForm = new DPropertyBool(this,"createNewForm",2);
    protected final DPropertyBool standalone = new DPropertyBool(this,"standalone",2);
    protected final DPropertyInt source = new DPropertyInt(this, "sourceID", 32770);
    protected final DPropertyInt destination = new DPropertyInt(this, "destinationID", 32770);
    protected final DPropertyInt action = new DPropertyInt(this, "action", 32770);
    protected final DFieldAction customAction = new DFieldAction(this, "customAction");
    protected final DOverrideFormProps overridedProps = new DOverrideFormProps(this, "overridedProps");
    protected final DPropertyBool isolatedDatamodel = new DPropertyBool(this, "isolatedDatamodel", 2);
    /**
     * storeParams and askParams take an extra true argument that none of the other booleans are
     * given.
     */
    protected final DPropertyBool storeParams = new DPropertyBool(this, "storeParams", 8194, true);
    protected final DPropertyInt frame = new DPropertyInt(this, "frameID", 32770);
    protected final DPropertyBool similarWindow = new DPropertyBool(this, "similarWindow", 2);
    /**
     * The enum gets the three names held in viewTypes, declared just above.
     */
    protected final DPropertyEnum viewType = new DPropertyEnum(this, "viewType", 32770, viewTypes);
    protected final DPropertyInt formDocking = new DPropertyInt(this, "formDocking", 32770);
    protected final DPropertyInt dockPosition = new DPropertyInt(this, "dockPosition", 32770);
    protected final DPropertyBool askParams = new DPropertyBool(this, "askParams", 8194, true);
    protected final DPropertyString onShow = new DPropertyString(this, "onShow", 2097154);
    protected final DPropertyString onHide = new DPropertyString(this, "onHide", 2097154);
    protected final DPropertyString caption = new DPropertyString(this, "caption", 2097154);
    protected final DPropertyString onBeforeExecute = new DPropertyString(this, "onBeforeExecute", 2097154);
    protected final DPropertyString onAfterExecute = new DPropertyString(this, "onAfterExecute", 2097154);
    protected final DPropertyBool separatedConfig = new DPropertyBool(this, "separatedConfig", 2);
    protected final DPropertyString onInitialize = new DPropertyString(this, "onInitialize", 2097154);

    /**
     * Parameters are the one field with a launch-binding type, kept apart from the simple
     * properties.
     */
    protected final DLaunchBindings parameters = new DLaunchBindings(this, "parameters");
}
