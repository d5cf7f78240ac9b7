/*
 * Reads and writes the stored settings of a form control, typed 21, that binds to a scheme node, a
 * datasource and a field, and carries print settings, parameter groups and many script handler
 * strings. Loading loops on getNextTag until it returns 0, switches on the tag and passes unknown
 * tags to DFormControl's loadTag. Storing hands the header array to getHeader, then writes each
 * property under the same tag number it is loaded from, except that the four parameter groups and
 * libSelection are written without a tag argument from here. The fields below are the state both
 * directions share.
 */
package inform.agent.mtd.obj;

import inform.adt.taggedio.TaggedReader;
import inform.adt.taggedio.TaggedWriter;

import java.io.IOException;

public class DFormScheme extends DFormControl
{
    /**
     * The bounds go on to DFormControl as left, top, right and bottom together with the fixed type
     * 21.
     */
    public DFormScheme(int id, int left, int top, int right, int bottom, int options)
    { super(21, id, left, top, right, bottom, options); }

    /* read content */

    @Override
    public void loadTaggedContent(TaggedReader in) throws IOException
    {
        int tag;
        // A tag of 0 ends the loop, so an empty stream loads nothing and leaves every property as
        // constructed.
        while ((tag = in.getNextTag()) != 0)
        {
            switch (tag)
            {
                case 41:
                    schemeNodeID.loadTaggedContent(in); break;
                case 42:
                    datasourceID.loadTaggedContent(in); break;
                case 43:
                    datafieldID.loadTaggedContent(in); break;
                case 44:
                    cacheLength.loadTaggedContent(in); break;

                case 121:
                    // The parameter groups, libSelection and printSettings are read through
                    // getStreamReader, unlike the scalar and handler properties, which read
                    // straight from the tag.
                    pluginParameters.loadTaggedContent(in.getStreamReader()); break;
                case 124:
                    libSelection.loadTaggedContent(in.getStreamReader()); break;
                case 60:
                    schemeActionParameters.loadTaggedContent(in.getStreamReader()); break;
                case 79:
                    fcBindingsParameters.loadTaggedContent(in.getStreamReader()); break;
                case 69:
                    bindingsDsParameters.loadTaggedContent(in.getStreamReader()); break;

                case 88:
                    showNavigator.loadTaggedContent(in); break;
                case 47:
                    printSettings.loadTaggedContent(in.getStreamReader()); break;

                case 92:
                    template.loadTaggedContent(in); break;
                case 86:
                    activeBindingIndex.loadTaggedContent(in); break;
                case 93:
                    bindingMode.loadTaggedContent(in); break;
                case 94:
                    extFiles.loadTaggedContent(in); break;
                case 119:
                    keepSettingsID.loadTaggedContent(in); break;
                case 104:
                    bindColor.loadTaggedContent(in); break;

                // Handler tags are not contiguous, for example onClicked is 114 between onSelected
                // 89 and onShow 90, so only the case number ties each field to its tag.
                case 89:
                    onSelected.loadTaggedContent(in); break;
                case 114:
                    onClicked.loadTaggedContent(in); break;
                case 90:
                    onShow.loadTaggedContent(in); break;
                case 115:
                    onRefresh.loadTaggedContent(in); break;
                case 91:
                    onLoaded.loadTaggedContent(in); break;
                case 125:
                    onViewChanged.loadTaggedContent(in); break;

                case 110:
                    onShapeImport.loadTaggedContent(in); break;
                case 111:
                    onShapeExport.loadTaggedContent(in); break;
                case 112:
                    onSchemeImport.loadTaggedContent(in); break;
                case 113:
                    onSchemeExport.loadTaggedContent(in); break;
                case 116:
                    onAddSchemeLayer.loadTaggedContent(in); break;
                case 117:
                    onAfterSchemeSave.loadTaggedContent(in); break;
                case 118:
                    onTopologyNeedCheck.loadTaggedContent(in); break;
                case 127:
                    onBeforeLoadBindings.loadTaggedContent(in); break;
                case 120:
                    onBeforePrimInsert.loadTaggedContent(in); break;
                case 122:
                    onObjGetInfo.loadTaggedContent(in); break;
                case 123:
                    onMouseDrag.loadTaggedContent(in); break;
                case 128:
                    onMouseMove.loadTaggedContent(in); break;
                case 129:
                    onSchemeClose.loadTaggedContent(in); break;
                case 130:
                    onControlClicked.loadTaggedContent(in); break;

                case 126:
                    allowShapeClickAction.loadTaggedContent(in); break;
                default:
                    // Unlisted tags go to DFormControl's loadTag, so a number added as a case here
                    // takes over any handling the parent had for it.
                    super.loadTag(in);
            }
        }
    }

    @Override
    public void storeTaggedContent(int[] header, TaggedWriter out) throws IOException
    {
        // getHeader receives the caller's header array before any tag is written.
        getHeader(header);
        schemeNodeID.storeTaggedContentAs(41, out);
        datasourceID.storeTaggedContentAs(42, out);
        datafieldID.storeTaggedContentAs(43, out);
        cacheLength.storeTaggedContentAs(44, out);
        // printSettings is stored under tag 47 with storeTaggedContentAs, while loading reads it
        // through a stream reader.
        printSettings.storeTaggedContentAs(47, out);
        // Each parameter group is skipped when isEmpty() is true and is stored with no tag passed
        // from here, so the tags it is loaded from (60, 69, 79, 121) do not appear in this method.
        if (!schemeActionParameters.isEmpty())
            schemeActionParameters.storeTaggedContent(out);
        if (!bindingsDsParameters.isEmpty())
            bindingsDsParameters.storeTaggedContent(out);
        if (!fcBindingsParameters.isEmpty())
            fcBindingsParameters.storeTaggedContent(out);
        activeBindingIndex.storeTaggedContentAs(86, out);
        showNavigator.storeTaggedContentAs(88, out);
        onSelected.storeTaggedContentAs(89, out);
        onClicked.storeTaggedContentAs(114, out);
        onShow.storeTaggedContentAs(90, out);
        onRefresh.storeTaggedContentAs(115, out);
        onLoaded.storeTaggedContentAs(91, out);
        onShapeImport.storeTaggedContentAs(110, out);
        onShapeExport.storeTaggedContentAs(111, out);
        onSchemeImport.storeTaggedContentAs(112, out);
        onSchemeExport.storeTaggedContentAs(113, out);
        onAfterSchemeSave.storeTaggedContentAs(117, out);
        onAddSchemeLayer.storeTaggedContentAs(116, out);
        onTopologyNeedCheck.storeTaggedContentAs(118, out);
        onBeforePrimInsert.storeTaggedContentAs(120, out);
        onObjGetInfo.storeTaggedContentAs(122, out);
        onViewChanged.storeTaggedContentAs(125, out);
        onBeforeLoadBindings.storeTaggedContentAs(127, out);
        template.storeTaggedContentAs(92, out);
        keepSettingsID.storeTaggedContentAs(119, out);
        extFiles.storeTaggedContentAs(94, out);
        bindingMode.storeTaggedContentAs(93, out);
        bindColor.storeTaggedContentAs(104, out);
        if (!pluginParameters.isEmpty())
            pluginParameters.storeTaggedContent(out);
        onMouseDrag.storeTaggedContentAs(123, out);
        onMouseMove.storeTaggedContentAs(128, out);
        // Unlike the parameter groups, libSelection has no isEmpty check and is always passed to
        // its own storeTaggedContent.
        libSelection.storeTaggedContent(out);
        onSchemeClose.storeTaggedContentAs(129, out);
        allowShapeClickAction.storeTaggedContentAs(126, out);
        onControlClicked.storeTaggedContentAs(130, out);
    }

    /*    data layout    */

    protected final DPropertyDouble schemeNodeID = new DPropertyDouble(this,"schemeNodeID",2);
    /**
     * datasourceID, datafieldID and cacheLength are integer properties, while schemeNodeID,
     * template, extFiles and keepSettingsID are DPropertyDouble values.
     */
    protected final DPropertyInt datasourceID = new DPropertyInt(this,"datasourceID",32770);
    protected final DPropertyInt datafieldID = new DPropertyInt(this,"datafieldID",32770);
    protected final DPropertyInt cacheLength = new DPropertyInt(this,"cacheLength",32770);

    protected final DPropertyBool showNavigator = new DPropertyBool(this,"showNavigator",4098,false);

    protected final DPropertyString onSelected = new DPropertyString(this,"onSelected",2097154);
    protected final DPropertyString onShow = new DPropertyString(this,"onShow",2097154);
    protected final DPropertyString onLoaded = new DPropertyString(this,"onLoaded",2097154);

    protected final DPropertyDouble template = new DPropertyDouble(this,"templateID",2);
    protected final DPropertyBool bindingMode = new DPropertyBool(this,"bindingMode",4098,false);
    protected final DPropertyDouble extFiles = new DPropertyDouble(this,"extFilesID",2);
    /**
     * activeBindingIndex takes -1 as an extra trailing constructor argument, unlike the other
     * integer properties here.
     */
    protected final DPropertyInt activeBindingIndex = new DPropertyInt(this,"activeBindingIndex", 32770,-1);

    /**
     * The four parameter groups are built from this control alone, with no property name, and are
     * the only fields stored behind an isEmpty check.
     */
    protected final DParametersPlugin pluginParameters = new DParametersPlugin(this);
    protected final DParametersFcBinding fcBindingsParameters = new DParametersFcBinding(this);
    protected final DParametersBindingDs bindingsDsParameters = new DParametersBindingDs(this);
    protected final DParametersSchemeAction schemeActionParameters = new DParametersSchemeAction(this);

    protected final DFieldPrintSettings printSettings = new DFieldPrintSettings(this,"printSettings");

    protected final DPropertyInt bindColor = new DPropertyInt(this,"bindColor", 49152);

    protected final DPropertyString onShapeImport = new DPropertyString(this,"onShapeImport",2097154);
    protected final DPropertyString onShapeExport = new DPropertyString(this,"onShapeExport",2097154);
    protected final DPropertyString onSchemeImport = new DPropertyString(this,"onSchemeImport",2097154);
    protected final DPropertyString onSchemeExport = new DPropertyString(this,"onSchemeExport",2097154);
    protected final DPropertyString onSchemeClose = new DPropertyString(this,"onSchemeClose",2097154);
    protected final DPropertyString onClicked = new DPropertyString(this,"onClicked",2097154);
    protected final DPropertyString onRefresh = new DPropertyString(this,"onRefresh",2097154);
    protected final DPropertyString onAddSchemeLayer = new DPropertyString(this,"onAddSchemeLayer",2097154);
    protected final DPropertyString onAfterSchemeSave = new DPropertyString(this,"onAfterSchemeSave",2097154);
    /**
     * onTopologyNeedCheck is built with option value 524290, where every other handler string here
     * uses 2097154.
     */
    protected final DPropertyString onTopologyNeedCheck = new DPropertyString(this,"onTopologyNeedCheck",524290);
    protected final DPropertyDouble keepSettingsID = new DPropertyDouble(this,"keepSettingsID",2);
    protected final DPropertyString onBeforePrimInsert = new DPropertyString(this,"onBeforePrimInsert",2097154);
    protected final DPropertyString onObjGetInfo = new DPropertyString(this,"onObjGetInfo",2097154);
    protected final DPropertyString onMouseDrag = new DPropertyString(this,"onMouseDrag",2097154);
    /**
     * Loaded from tag 124 through getStreamReader, and stored with no tag argument and no empty
     * check.
     */
    protected final DFieldLibSelection libSelection = new DFieldLibSelection(this,"libSelection");
    protected final DPropertyString onViewChanged = new DPropertyString(this,"onViewChanged",2097154);
    protected final DPropertyBool allowShapeClickAction = new DPropertyBool(this,"allowShapeClickAction",4098,false);
    protected final DPropertyString onBeforeLoadBindings = new DPropertyString(this,"onBeforeLoadBindings",2097154);
    protected final DPropertyString onMouseMove = new DPropertyString(this,"onMouseMove",2097154);
    protected final DPropertyString onControlClicked = new DPropertyString(this,"onControlClicked",2097154);
}
