/*
 * Holds the full design of a report and moves it between a tagged binary stream and a script-like
 * text form. loadTaggedContent walks the reader tag by tag. It sends each tag to one property
 * object, a band, the datamodel or the component list, and sets flags that record which optional
 * sections were present; tags it does not handle go to the superclass loadTag. storeTaggedContent
 * writes the same state back, using those flags to decide whether the page setup, store and
 * password entries are emitted. Several groups are nested as an empty marker tag followed by a
 * tag-202 raw payload, the same shape the reader expects. storeTextContent instead renders
 * parameters, datamodel, components, child controls, report properties and the client script as
 * labelled text regions.
 */
package inform.agent.mtd.obj.report;

import inform.adt.LittleEndian;
import inform.adt.taggedio.ByteArrayOutputStream;
import inform.adt.taggedio.TaggedReader;
import inform.adt.taggedio.TaggedWriter;
import inform.agent.ServerSideHost;
import inform.agent.mtd.obj.DComponent;
import inform.agent.mtd.obj.DDatamodel;
import inform.agent.mtd.obj.DItem;
import inform.agent.mtd.obj.DParameters;
import inform.agent.mtd.obj.DProperty;
import inform.agent.mtd.obj.DPropertyBool;
import inform.agent.mtd.obj.DPropertyDatasource;
import inform.agent.mtd.obj.DPropertyDouble;
import inform.agent.mtd.obj.DPropertyEnum;
import inform.agent.mtd.obj.DPropertyEnumSet;
import inform.agent.mtd.obj.DPropertyInt;
import inform.agent.mtd.obj.DPropertyString;

import java.io.IOException;
import java.util.ArrayList;

import org.mozilla.javascript.ScriptableObject;

// Report ////////////////////////////////////////////////////////////////////

/**
 * Report object.
 */
public class DReport extends DReportControl {

    ////////////////////////////////////////////////////////////////////////////
    // Static Fields
    ////////////////////////////////////////////////////////////////////////////

    protected static final String[]
            PROTECTION_OBJECT_SET = {"object", "scenario", "formatCells", "formatColumns", "formatRows", "insertColumns", "insertRows", "insertHyperlinks", "deleteColumns", "deleteRows", "selLockedCells", "sort", "autoFilter", "pivotTables", "selUnlockedCells"};

    ////////////////////////////////////////////////////////////////////////////
    // Protected Fields
    ////////////////////////////////////////////////////////////////////////////

    private final int[] numberTypes = new int[]{3, 6, 7, 8, 9, 10, 11, 12, 13};

    /**
     * Passed together with numberTypes when outputType is built below; both arrays hold nine
     * entries, so an edit to one needs a matching edit to the other.
     */
    private final String[] outputTypes = new String[]{"Html", "PDF", "PhxDoc", "Text", "WordDocx", "XLSX", "ODT", "ODS", "ServerPDF"};

    /**
     * Read from either tag 105 or tag 134 on load, but always written back as tag 134, so a stream
     * using 105 is rewritten under the other number.
     */
    protected final DPropertyString pageCaption = new DPropertyString(this, "pageCaption", 2097154);

    /**
     * dimension travels only inside the extended tag-166 section, as sub-tag 18.
     */
    protected final DPropertyString dimension = new DPropertyString(this, "dimension", 524290);
    protected final DPropertyString password = new DPropertyString(this, "password", 524290);

    /**
     * Page width and height are read and written together as tag 1: 16 bytes, with sizeX as a
     * little-endian double at offset 0 and sizeY at offset 8.
     */
    protected final DPropertyDouble sizeX = new DPropertyDouble(this, "sizeX", 512);
    protected final DPropertyDouble sizeY = new DPropertyDouble(this, "sizeY", 512);

    /**
     * The four margins share tag 2: 32 bytes of little-endian doubles, with left, top, right and
     * bottom at offsets 0, 8, 16 and 24.
     */
    protected final DPropertyDouble marginsLeft = new DPropertyDouble(this, "marginsLeft", 512);
    protected final DPropertyDouble marginsTop = new DPropertyDouble(this, "marginsTop", 512);
    protected final DPropertyDouble marginsRight = new DPropertyDouble(this, "marginsRight", 512);
    protected final DPropertyDouble marginsBottom = new DPropertyDouble(this, "marginsBottom", 512);

    /**
     * Tag 41; loading it also marks the page setup as present, and it is written back only
     * together with the size and margins. duplex exists only as extended sub-tag 21.
     */
    protected final DPropertyEnum orientation = new DPropertyEnum(this, "orientation", 32768, DReport.REPORT_PAGE_ORIENTATION);
    protected final DPropertyEnum duplex = new DPropertyEnum(this, "duplex", 32768, DReport.REPORT_DUPLEX_MODE);

    /**
     * Top-level tags 85 and 86, written back under the same numbers.
     */
    protected final DPropertyInt maxPagesPerWidth = new DPropertyInt(this, "maxPagesPerWidth", 32770);
    protected final DPropertyInt maxPagesPerHeight = new DPropertyInt(this, "maxPagesPerHeight", 32770);
    /**
     * The mask 0x7FFF has exactly fifteen low bits set, one for each name in
     * PROTECTION_OBJECT_SET. The first-sheet set travels only as extended sub-tag 6; the global
     * set may arrive as top-level tag 158 or as sub-tag 8, but is written only as sub-tag 8.
     */
    protected final DPropertyEnumSet firstSheetProtObjs = new DPropertyEnumSet(this, "firstSheetProtObjs", 65538, 0x7FFF, DReport.PROTECTION_OBJECT_SET);
    protected final DPropertyEnumSet globalSheetProtObjs = new DPropertyEnumSet(this, "globalSheetProtObjs", 65538, 0x7FFF, DReport.PROTECTION_OBJECT_SET);

    /**
     * Tag 32 on both load and store.
     */
    protected final DPropertyEnum outputType = new DPropertyEnum(this, "outputType", 32770, numberTypes, outputTypes);
    protected final DPropertyString copyFileName = new DPropertyString(this, "copyFileName", 524290);
    protected final DPropertyBool notShow = new DPropertyBool(this, "notShow", 36866);
    protected final DPropertyInt zoomValue = new DPropertyInt(this, "zoomValue", 32770);
    protected final DPropertyInt symPerLine = new DPropertyInt(this, "symPerLine", 32770);
    protected final DPropertyInt linePerPage = new DPropertyInt(this, "linePerPage", 32770);
    /**
     * firstPage and lastPage are read from top-level tags 162 and 163 or from extended sub-tags 12
     * and 13, and are written in both places; on load whichever of the two appears later in the
     * stream wins.
     */
    protected final DPropertyInt firstPage = new DPropertyInt(this, "firstPage", 32770);
    protected final DPropertyInt lastPage = new DPropertyInt(this, "lastPage", 32770);
    protected final DPropertyBool pageEnumeration = new DPropertyBool(this, "pageEnumeration", 36866);
    protected final DPropertyBool useXlsScale = new DPropertyBool(this, "useXlsScale", 36866);

    protected final DPropertyDouble headerMargin = new DPropertyDouble(this, "headerMargin", 512);
    protected final DPropertyDouble footerMargin = new DPropertyDouble(this, "footerMargin", 512);
    protected final DPropertyBool pageBreakPreview = new DPropertyBool(this, "pageBreakPreview", 36866);
    protected final DPropertyBool calcFreePageSpace = new DPropertyBool(this, "calcFreePageSpace", 36866);
    /**
     * Extended sub-tag 32, with the companion script name below as sub-tag 33; neither has a
     * top-level tag.
     */
    protected final DPropertyDouble postProcessingModuleId = new DPropertyDouble(this, "postProcessingModuleId", 2);
    protected final DPropertyString postProcessingBlobParamScriptName = new DPropertyString(this, "postProcessingBlobParamScriptName", 524290);

    /**
     * Extended sub-tags 35 and 37 only.
     */
    protected final DPropertyBool hideFirstSheet = new DPropertyBool(this, "hideFirstSheet", 32770);
    protected final DPropertyInt activeSheet = new DPropertyInt(this, "activeSheet", 32770);
    protected final DPropertyBool markAsFinal = new DPropertyBool(this, "markAsFinal", 36866);

    /**
     * Loaded from top-level tags 153 and 151 or from extended sub-tags 3 and 2, but written only
     * into the extended section, so a top-level copy moves there after one save.
     */
    protected final DPropertyString pageInitChars = new DPropertyString(this, "pageInitChars", 524290);
    protected final DPropertyString caretMoveChars = new DPropertyString(this, "caretMoveChars", 524290);

    /**
     * Each password is loaded together with its flag (reportProtect, firstSheetProtect,
     * useGlobalSheetPswd) and stored only while that flag is set. reportPassword has no top-level
     * tag, only extended sub-tag 4.
     */
    protected final DPropertyString reportPassword = new DPropertyString(this, "reportPassword", 524290);
    protected final DPropertyString firstSheetPassword = new DPropertyString(this, "firstSheetPassword", 524290);
    protected final DPropertyString globalSheetPassword = new DPropertyString(this, "globalSheetPassword", 524290);

    /**
     * Top-level tags 131, 133 and 111, written back under the same numbers.
     */
    protected final DPropertyBool printDocument = new DPropertyBool(this, "printDocument", 36866);
    protected final DPropertyBool gridLines = new DPropertyBool(this, "gridLines", 40962);
    protected final DPropertyBool blackAndWhite = new DPropertyBool(this, "blackAndWhite", 36866);

    /**
     * Read from top-level tags 164 and 165 or extended sub-tags 14 and 15; like firstPage, both
     * forms are written on store.
     */
    protected final DPropertyInt xlsScale = new DPropertyInt(this, "xlsScale", 65538);
    protected final DPropertyBool pageEnumerationFromFirstPage = new DPropertyBool(this, "pageEnumerationFromFirstPage", 32770);
    /**
     * Tags 65 and 66 for the page-number location and alignment.
     */
    protected final DPropertyEnum pageEnumerationLocation = new DPropertyEnum(this, "pageEnumerationLocation", 32770, 0, DReport.REPORT_ENUM_LOCATION);
    protected final DPropertyEnum pageEnumerationAlign = new DPropertyEnum(this, "pageEnumerationAlign", 32770, 0, DReport.REPORT_ENUM_ALIGN);

    /**
     * Tag 146.
     */
    protected final DPropertyEnum txtReportCodepage = new DPropertyEnum(this, "txtReportCodepage", 32770, 0, DReport.REPORT_TXT_CODE_PAGE);

    ////////////////////////////////////////////////////////////////////////////
// Public Fields
////////////////////////////////////////////////////////////////////////////

    public final ServerSideHost ssHost;

    ////////////////////////////////////////////////////////////////////////////
    // Private Fields
    ////////////////////////////////////////////////////////////////////////////

    private final DPropertyString script = new DPropertyString(this, "script", 2097154);

    /**
     * Read from and written to a nested stream under tag 152. Its parameters, named nodes and
     * properties also form the first two regions of the text output.
     */
    private final DDatamodel datamodel = new DDatamodel(this, "MtdReport", DParameters.Kind.Client);
    /**
     * Filled from the nested stream behind tag 56. In the text output only its non-control
     * component properties are listed.
     */
    private final DReportComponents components = new DReportComponents(this, 4, "MtdReport");

    /**
     * Store settings live in a nested stream under tag 95, as sub-tags 1 to 4. Reading tag 95 sets
     * storeEnabled, and only then is the section written back.
     */
    protected final DPropertyDatasource storeDatasource = new DPropertyDatasource(this, "storeDatasource", 2);
    protected final DPropertyInt storeField = new DPropertyInt(this, "storeField", 32770);
    protected final DPropertyInt storeFileNameField = new DPropertyInt(this, "storeFileNameField", 32770);
    protected final DPropertyInt storeFileExtField = new DPropertyInt(this, "storeFileExtField", 32770);

    /**
     * Event scripts kept under tags 25, 52 and 90 respectively.
     */
    private final DPropertyString onInitialize = new DPropertyString(this, "onInitialize", 2097154);
    private final DPropertyString onAfterInputParams = new DPropertyString(this, "onAfterInputParams", 2097154);
    private final DPropertyString onFinalize = new DPropertyString(this, "onFinalize", 2097154);

    /**
     * Each band stays null until its tag (3 header, 4 body, 5 footer) yields a control;
     * storeTaggedContent skips any band that is still null.
     */
    private DReportControl headerBand = null;
    private DReportControl footerBand = null;
    private DReportControl bodyBand = null;

    /**
     * Set true only when the matching password tag is loaded, and never reset here. They decide
     * whether the passwords are written, and storeEnabled decides the tag-95 section.
     */
    private boolean reportProtect = false;
    private boolean firstSheetProtect = false;
    private boolean useGlobalSheetPswd = false;
    private boolean storeEnabled = false;

    /**
     * Decoded from the bitmask in tag 92 and re-encoded on store. The defaults equal a mask of 0,
     * so a report without tag 92 reads and writes back the same values.
     */
    private boolean customizable = false;
    private boolean showProgress = true;
    private boolean oneTable = false;
    private boolean markerBelow = false;

    /**
     * Set by loading tag 1, 2 or 41; it gates writing all three of them together.
     */
    private boolean pageSetupEnabled = false;

    ////////////////////////////////////////////////////////////////////////////
    // Constants
    ////////////////////////////////////////////////////////////////////////////

    private static final int REPORT_OPTION_CUSTOMIZABLE = 0x0001;
    /**
     * A set bit turns progress display off, so it maps to the inverse of showProgress on both load
     * and store.
     */
    private static final int REPORT_OPTION_DONT_SHOW_PROGRESS = 0x0002;
    private static final int REPORT_OPTION_IS_ONE_TABLE = 0x0004;
    private static final int REPORT_OPTION_MARKER_BELOW = 0x0008;

    ////////////////////////////////////////////////////////////////////////////
    // Constructor
    ////////////////////////////////////////////////////////////////////////////

    public DReport(final ServerSideHost ssHost) {
        super();
        this.ssHost = ssHost;
        // Uses the same name that is given to the datamodel and the component list above.
        dsl = "MtdReport";
        children.setScriptable(false);
    }

    ////////////////////////////////////////////////////////////////////////////
// DItem  Methods
////////////////////////////////////////////////////////////////////////////

    @Override
    public void loadTaggedContent(final TaggedReader in) throws IOException {
        // Reads until the reader is exhausted, and each case consumes the current tag. Values
        // reachable from two tags are simply overwritten, so the last one in the stream wins.
        // Fields without a tag in the stream keep their construction defaults.
        while (in.next()) {
            switch (in.getCurrentTag()) {
                case 1: {
                    // page size: two little-endian doubles
                    byte[] data = in.getRaw();
                    int offset = 0;
                    sizeX.setValue(LittleEndian.getDouble(data, offset));
                    offset += 8;
                    sizeY.setValue(LittleEndian.getDouble(data, offset));
                    // Marking the page setup present makes storeTaggedContent write tags 1, 2 and
                    // 41 back.
                    pageSetupEnabled = true;
                }
                break;
                case 2: {
                    // margins: four little-endian doubles
                    byte[] data = in.getRaw();
                    int offset = 0;
                    marginsLeft.setValue(LittleEndian.getDouble(data, offset));
                    offset += 8;
                    marginsTop.setValue(LittleEndian.getDouble(data, offset));
                    offset += 8;
                    marginsRight.setValue(LittleEndian.getDouble(data, offset));
                    offset += 8;
                    marginsBottom.setValue(LittleEndian.getDouble(data, offset));
                    pageSetupEnabled = true;
                }
                break;
                case 3: {
                    // Checks the tag against 3 and 12; 12 is the byte size of the three-int header
                    // that storeTaggedContent writes for a band.
                    in.checkCurrentTag(3, 12);
                    int[] header = LittleEndian.toIntArray(in.getRaw());
                    // The first header int is replaced by 1 whatever the stream held, before the
                    // design control is built from the nested tag-202 stream.
                    header[0] = 1;
                    DReportControl newControl = DReportComponents.loadDesignControl(header, getOwner(), this, in.getStreamReader(202));
                    // A null result keeps any band loaded earlier instead of clearing it.
                    if (newControl != null) headerBand = newControl;
                }
                break;
                case 4: {
                    in.checkCurrentTag(4, 12);
                    int[] header = LittleEndian.toIntArray(in.getRaw());
                    header[0] = 1;
                    DReportControl newControl = DReportComponents.loadDesignControl(header, getOwner(), this, in.getStreamReader(202));
                    if (newControl != null) bodyBand = newControl;
                }
                break;
                case 5: {
                    in.checkCurrentTag(5, 12);
                    int[] header = LittleEndian.toIntArray(in.getRaw());
                    header[0] = 1;
                    DReportControl newControl = DReportComponents.loadDesignControl(header, getOwner(), this, in.getStreamReader(202));
                    if (newControl != null) footerBand = newControl;
                }
                break;
                // Tags 24 and 26 both fill the client script; store writes it back only as 24.
                case 24:
                case 26:
                    script.loadTaggedContent(in);
                    break;
                case 25:
                    onInitialize.loadTaggedContent(in);
                    break;
                case 32:
                    outputType.loadTaggedContent(in);
                    break;
                case 41:
                    orientation.loadTaggedContent(in);
                    pageSetupEnabled = true;
                    break;
                case 52:
                    onAfterInputParams.loadTaggedContent(in);
                    break;
                case 56:
                    // Tag 56 is just a marker. Its own payload is skipped, and the component list
                    // is read from the nested stream in tag 202 that follows it.
                    in.skip();
                    components.loadTaggedContent(in.getStreamReader(202), this, this);
                    break;
                case 64:
                    pageEnumeration.loadTaggedContent(in);
                    break;
                case 65:
                    pageEnumerationLocation.loadTaggedContent(in);
                    break;
                case 66:
                    pageEnumerationAlign.loadTaggedContent(in);
                    break;
                case 67:
                    pageEnumerationFromFirstPage.loadTaggedContent(in);
                    break;
                case 85:
                    maxPagesPerWidth.loadTaggedContent(in);
                    break;
                case 86:
                    maxPagesPerHeight.loadTaggedContent(in);
                    break;
                case 90:
                    onFinalize.loadTaggedContent(in);
                    break;
                case 92: {
                    // For options 5 (0x0001 | 0x0004) this gives customizable and oneTable true
                    // and markerBelow false. showProgress is true because bit 0x0002 is clear.
                    int outputOptions = in.getInt();
                    customizable = (outputOptions & REPORT_OPTION_CUSTOMIZABLE) != 0;
                    showProgress = (outputOptions & REPORT_OPTION_DONT_SHOW_PROGRESS) == 0;
                    oneTable = (outputOptions & REPORT_OPTION_IS_ONE_TABLE) != 0;
                    markerBelow = (outputOptions & REPORT_OPTION_MARKER_BELOW) != 0;
                }
                break;
                case 95: {
                    // Set as soon as the tag is seen, even if the nested stream holds no sub-tags,
                    // so the section is always written back.
                    storeEnabled = true;
                    in.skip();
                    TaggedReader subReader = in.getStreamReader(202);
                    // Sub-tags other than 1 to 4 are passed over without effect.
                    while (subReader.next()) {
                        switch (subReader.getCurrentTag()) {
                            case 1:
                                storeDatasource.loadTaggedContent(subReader);
                                break;
                            case 2:
                                storeField.loadTaggedContent(subReader);
                                break;
                            case 3:
                                storeFileNameField.loadTaggedContent(subReader);
                                break;
                            case 4:
                                storeFileExtField.loadTaggedContent(subReader);
                                break;
                        }
                    }
                }
                break;
                case 96:
                    copyFileName.loadTaggedContent(in);
                    break;
                case 97:
                    notShow.loadTaggedContent(in);
                    break;
                case 99:
                    zoomValue.loadTaggedContent(in);
                    break;
                case 105:
                case 134:
                    pageCaption.loadTaggedContent(in);
                    break;
                case 111:
                    blackAndWhite.loadTaggedContent(in);
                    break;
                case 131:
                    printDocument.loadTaggedContent(in);
                    break;
                case 133:
                    gridLines.loadTaggedContent(in);
                    break;
                case 146:
                    txtReportCodepage.loadTaggedContent(in);
                    break;
                case 148:
                    symPerLine.loadTaggedContent(in);
                    break;
                case 149:
                    linePerPage.loadTaggedContent(in);
                    break;
                // Tag 150 carries nothing to load; storeTaggedContent writes it as an empty tag at
                // the very start.
                case 150:
                    break;
                case 151:
                    caretMoveChars.loadTaggedContent(in);
                    break;
                case 152: {
                    in.skip();
                    // Same marker-then-202 shape as tag 56, here feeding the datamodel.
                    datamodel.loadTaggedContent(in.getStreamReader(202));
                }
                break;
                case 153:
                    pageInitChars.loadTaggedContent(in);
                    break;
                case 154:
                    // accessRights is inherited and is written back under the same tag 154.
                    accessRights.loadTaggedContent(in);
                    break;
                case 155:
                    firstSheetPassword.loadTaggedContent(in);
                    // Receiving this password turns on first-sheet protection, so store writes it
                    // back as extended sub-tag 5 rather than as tag 155.
                    firstSheetProtect = true;
                    break;
                case 157:
                    globalSheetPassword.loadTaggedContent(in);
                    useGlobalSheetPswd = true;
                    break;
                case 158:
                    // A payload of one byte or less leaves the set at its current value.
                    if (in.getCurrentTagSize() > 1)
                        globalSheetProtObjs.loadTaggedContent(in);
                    break;
                case 162:
                    firstPage.loadTaggedContent(in);
                    break;
                case 163:
                    lastPage.loadTaggedContent(in);
                    break;
                case 164:
                    xlsScale.loadTaggedContent(in);
                    break;
                case 165:
                    useXlsScale.loadTaggedContent(in);
                    break;
                case 166: {
                    // Extended section: an empty tag 166 followed by a tag-202 nested stream.
                    // Several of its sub-tags duplicate top-level tags handled above, and
                    // whichever is read last sets the value.
                    in.skip();
                    TaggedReader reader = in.getStreamReader(202);
                    while (reader.next()) {
                        switch (reader.getCurrentTag()) {
                            case 2:
                                caretMoveChars.loadTaggedContent(reader);
                                break;
                            case 3:
                                pageInitChars.loadTaggedContent(reader);
                                break;
                            case 4:
                                reportPassword.loadTaggedContent(reader);
                                reportProtect = true;
                                break;
                            case 5:
                                firstSheetPassword.loadTaggedContent(reader);
                                firstSheetProtect = true;
                                break;
                            case 6:
                                // Same size rule as top-level tag 158: one byte or less is
                                // ignored.
                                if (reader.getCurrentTagSize() > 1)
                                    firstSheetProtObjs.loadTaggedContent(reader);
                                break;
                            case 7:
                                globalSheetPassword.loadTaggedContent(reader);
                                useGlobalSheetPswd = true;
                                break;
                            case 8:
                                if (reader.getCurrentTagSize() > 1)
                                    globalSheetProtObjs.loadTaggedContent(reader);
                                break;
                            case 12:
                                firstPage.loadTaggedContent(reader);
                                break;
                            case 13:
                                lastPage.loadTaggedContent(reader);
                                break;
                            case 14:
                                xlsScale.loadTaggedContent(reader);
                                break;
                            case 15:
                                useXlsScale.loadTaggedContent(reader);
                                break;
                            case 18:
                                dimension.loadTaggedContent(reader);
                                break;
                            case 19:
                                pageBreakPreview.loadTaggedContent(reader);
                                break;
                            case 21:
                                duplex.loadTaggedContent(reader);
                                break;
                            case 27:
                                headerMargin.loadTaggedContent(reader);
                                break;
                            case 28:
                                footerMargin.loadTaggedContent(reader);
                                break;
                            case 31:
                                calcFreePageSpace.loadTaggedContent(reader);
                                break;
                            case 32:
                                postProcessingModuleId.loadTaggedContent(reader);
                                break;
                            case 33:
                                postProcessingBlobParamScriptName.loadTaggedContent(reader);
                                break;
                            case 34:
                                markAsFinal.loadTaggedContent(reader);
                                break;
                            case 35:
                                hideFirstSheet.loadTaggedContent(reader);
                                break;
                            case 37:
                                activeSheet.loadTaggedContent(reader);
                                break;
                        }
                    }
                }
                break;
                default: {
                    // Any tag not listed above is handed to the superclass.
                    super.loadTag(in);
                }
            }
        }
    }

    @Override
    public void loadScriptContent(final ScriptableObject obj) {
        super.loadScriptContent(obj);
    }

    @Override
    protected void doAssign(final DItem source) {
        super.doAssign(source);
    }

    @Override
    public void storeTaggedContent(TaggedWriter out) throws IOException {
        // Tag 150 is written first. The loader ignores it and dispatches every other tag by
        // number, so the order of the writes below does not change what is read back here.
        out.putEmpty(150);
        accessRights.storeTaggedContentAs(154, out);
        datamodel.storeTaggedContentAsStream(152, out);
        script.storeTaggedContentAs(24, out);
        // Components are written by the static helper rather than through the components field.
        DReportComponents.storeTaggedChildren(this, out);
        if (storeEnabled) {
            // The store section is built in its own buffer so it can be written as one raw tag-202
            // payload right after the empty tag 95, the shape that loading case 95 expects.
            ByteArrayOutputStream data = new ByteArrayOutputStream();
            TaggedWriter writer = new TaggedWriter(data);
            storeDatasource.storeTaggedContentAs(1, writer);
            storeField.storeTaggedContentAs(2, writer);
            storeFileNameField.storeTaggedContentAs(3, writer);
            storeFileExtField.storeTaggedContentAs(4, writer);

            // Flushing pushes every sub-tag into the buffer before it is copied into the outer
            // stream.
            writer.flush();

            out.putEmpty(95);
            out.putRaw(202, data);
        }
        // Only a report whose load saw tag 1, 2 or 41 writes page size, margins and orientation.
        // The buffers are 16 and 32 bytes, eight per double.
        if (pageSetupEnabled) {
            byte[] sizeBuffer = new byte[16];
            {
                int offset = 0;
                LittleEndian.setDouble(sizeX.getValue(), sizeBuffer, offset);
                offset += 8;
                LittleEndian.setDouble(sizeY.getValue(), sizeBuffer, offset);
            }
            out.putRaw(1, sizeBuffer);
            sizeBuffer = new byte[32];
            {
                int offset = 0;
                LittleEndian.setDouble(marginsLeft.getValue(), sizeBuffer, offset);
                offset += 8;
                LittleEndian.setDouble(marginsTop.getValue(), sizeBuffer, offset);
                offset += 8;
                LittleEndian.setDouble(marginsRight.getValue(), sizeBuffer, offset);
                offset += 8;
                LittleEndian.setDouble(marginsBottom.getValue(), sizeBuffer, offset);
            }
            out.putRaw(2, sizeBuffer);
            orientation.storeTaggedContentAs(41, out);

        }
        if (headerBand != null) {
            ByteArrayOutputStream data = new ByteArrayOutputStream();
            TaggedWriter writer = new TaggedWriter(data);
            // The band is handed a three-int header array before that array is written as the
            // tag's 12-byte payload. The band content follows as tag 202, the size the loader
            // checks.
            int[] subHeader = new int[3];
            headerBand.storeTaggedContent(subHeader, writer);
            writer.flush();
            out.putRaw(3, LittleEndian.intArrayToBinary(subHeader, subHeader.length));
            out.putRaw(202, data);
        }
        // Bands are written in the order header, footer, body (tags 3, 5, 4). The loader picks
        // each band by its tag number, so this order does not alter the result.
        if (footerBand != null) {
            ByteArrayOutputStream data = new ByteArrayOutputStream();
            TaggedWriter writer = new TaggedWriter(data);
            int[] subHeader = new int[3];
            footerBand.storeTaggedContent(subHeader, writer);
            writer.flush();
            out.putRaw(5, LittleEndian.intArrayToBinary(subHeader, subHeader.length));
            out.putRaw(202, data);
        }
        if (bodyBand != null) {
            ByteArrayOutputStream data = new ByteArrayOutputStream();
            TaggedWriter writer = new TaggedWriter(data);
            int[] subHeader = new int[3];
            bodyBand.storeTaggedContent(subHeader, writer);
            writer.flush();
            out.putRaw(4, LittleEndian.intArrayToBinary(subHeader, subHeader.length));
            out.putRaw(202, data);
        }
        onInitialize.storeTaggedContentAs(25, out);
        outputType.storeTaggedContentAs(32, out);
        copyFileName.storeTaggedContentAs(96, out);
        notShow.storeTaggedContentAs(97, out);
        zoomValue.storeTaggedContentAs(99, out);
        symPerLine.storeTaggedContentAs(148, out);
        linePerPage.storeTaggedContentAs(149, out);
        // firstPage, lastPage, xlsScale and useXlsScale are written here and again in the extended
        // section, so both tag forms stay present.
        firstPage.storeTaggedContentAs(162, out);
        lastPage.storeTaggedContentAs(163, out);
        onAfterInputParams.storeTaggedContentAs(52, out);
        pageEnumeration.storeTaggedContentAs(64, out);
        pageEnumerationLocation.storeTaggedContentAs(65, out);
        txtReportCodepage.storeTaggedContentAs(146, out);
        pageEnumerationAlign.storeTaggedContentAs(66, out);
        pageEnumerationFromFirstPage.storeTaggedContentAs(67, out);
        maxPagesPerWidth.storeTaggedContentAs(85, out);
        maxPagesPerHeight.storeTaggedContentAs(86, out);
        xlsScale.storeTaggedContentAs(164, out);
        useXlsScale.storeTaggedContentAs(165, out);
        onFinalize.storeTaggedContentAs(90, out);
        // With customizable true and showProgress false the mask is 0x0001 | 0x0002 = 3. With all
        // defaults the mask is 0 and tag 92 is left out, which the loader reads back as the same
        // defaults.
        int buffData = 0;
        if (customizable)
            buffData |= REPORT_OPTION_CUSTOMIZABLE;
        if (!showProgress)
            buffData |= REPORT_OPTION_DONT_SHOW_PROGRESS;
        if (oneTable)
            buffData |= REPORT_OPTION_IS_ONE_TABLE;
        if (markerBelow)
            buffData |= REPORT_OPTION_MARKER_BELOW;
        if (buffData != 0)
            out.putInt32(92, buffData);
        // Written as 134 even if it was loaded from 105.
        pageCaption.storeTaggedContentAs(134, out);
        printDocument.storeTaggedContentAs(131, out);
        gridLines.storeTaggedContentAs(133, out);
        blackAndWhite.storeTaggedContentAs(111, out);

        // Extended section
        ByteArrayOutputStream extendedData = new ByteArrayOutputStream();
        TaggedWriter extendedWriter = new TaggedWriter(extendedData);

        firstPage.storeTaggedContentAs(12, extendedWriter);
        lastPage.storeTaggedContentAs(13, extendedWriter);
        pageInitChars.storeTaggedContentAs(3, extendedWriter);
        caretMoveChars.storeTaggedContentAs(2, extendedWriter);
        markAsFinal.storeTaggedContentAs(34, extendedWriter);
        // A password is emitted only if it was loaded, because the flag is set only by that load.
        if (reportProtect)
            reportPassword.storeTaggedContentAs(4, extendedWriter);
        if (firstSheetProtect)
            firstSheetPassword.storeTaggedContentAs(5, extendedWriter);
        if (useGlobalSheetPswd)
            globalSheetPassword.storeTaggedContentAs(7, extendedWriter);
        firstSheetProtObjs.storeTaggedContentAs(6, extendedWriter);
        globalSheetProtObjs.storeTaggedContentAs(8, extendedWriter);
        xlsScale.storeTaggedContentAs(14, extendedWriter);
        useXlsScale.storeTaggedContentAs(15, extendedWriter);
        dimension.storeTaggedContentAs(18, extendedWriter);
        duplex.storeTaggedContentAs(21, extendedWriter);
        headerMargin.storeTaggedContentAs(27, extendedWriter);
        footerMargin.storeTaggedContentAs(28, extendedWriter);
        pageBreakPreview.storeTaggedContentAs(19, extendedWriter);
        calcFreePageSpace.storeTaggedContentAs(31, extendedWriter);
        postProcessingModuleId.storeTaggedContentAs(32, extendedWriter);
        postProcessingBlobParamScriptName.storeTaggedContentAs(33, extendedWriter);
        hideFirstSheet.storeTaggedContentAs(35, extendedWriter);
        activeSheet.storeTaggedContentAs(37, extendedWriter);

        // The flush must come before the buffer is handed to putRaw, or trailing sub-tags could be
        // lost.
        extendedWriter.flush();

        // Unlike the store and page-setup sections, tag 166 and its payload are written on every
        // store.
        out.putEmpty(166);
        out.putRaw(202, extendedData);
    }

    @Override
    public int storeTextContent(int textOptions, StringBuilder out, int level, final boolean needComma) {
        {
            // Resetting the parameter means the caller's textOptions is ignored and every
            // addNewLineIfNeed call below gets 0. The parameters region uses 12 instead.
            textOptions = 0;
            // Each section is wrapped in //#region and //#endregion lines carrying the same label.
            addNewLineIfNeed(textOptions, out).append("//#region ").append("PARAMETERS").append("\n");
            datamodel.getParameters().storeTextContent(12, out, 0, false);
            addNewLineIfNeed(textOptions, out).append("//#endregion ").append("PARAMETERS").append("\n");
        }
        {
            addNewLineIfNeed(textOptions, out).append("//#region ").append("DATAMODEL").append("\n");
            datamodel.storeNamedNodes(out).append('\n');

            // Properties go to a side buffer first so their count decides the form. With none the
            // line is the dsl followed by '();'; otherwise the properties are wrapped in '({' and
            // '});'.
            StringBuilder props = new StringBuilder();
            int propCount = datamodel.storeTextContentProperties(textOptions, props, level + 1);
            out.append("const ").append("datamodel").append(" = ").append(datamodel.getDsl());

            if (propCount != 0) {
                out.append("\n({").append(props);
                addNewLineIfNeed(textOptions, out);
                out.append("});");
            } else out.append("();");

            addNewLineIfNeed(textOptions, out).append("//#endregion ").append("DATAMODEL").append("\n");
        }
        {
            addNewLineIfNeed(textOptions, out).append("//#region ").append("COMPONENTS").append("\n");
            int itemCount = 0;
            ArrayList<DProperty> propList = new ArrayList<>();
            StringBuilder props = new StringBuilder();
            // A property is listed only if it is storable and scriptable, is not a default value
            // carrying option 2, and is a DComponent that is not a control.
            for (final DProperty p : components.getProperties()) {
                if (p.isStorable() && p.scriptable())
                    if (!(p.checkPropOptions(2) && p.isDefault()))
                        if (p instanceof DComponent && !((DComponent) p).isControl()) {
                            // A comma goes before every item after the first; three qualifying
                            // components give 'a,b,c' with itemCount 3.
                            if (itemCount != 0) props.append(',');
                            ++itemCount;
                            p.storeTextContent(textOptions, props, level + 1, false);
                            // Components whose text name is storable are also written on their
                            // own, ahead of the array.
                            if (((DComponent) p).isTextNameStorable())
                                propList.add(p);
                        }
            }
            // When nothing qualified, an empty array literal is written, and propList is empty too
            // because it only gains listed items.
            if (itemCount != 0) {
                for (final DProperty property : propList) property.storeTextContent(12, out, 0, false);
                addNewLineIfNeed(textOptions, out).append("const ").append("components").append(" = \n[").append(props);
                addNewLineIfNeed(textOptions, out).append("];\n");
            } else out.append("const ").append("components").append(" = [];\n");
            addNewLineIfNeed(textOptions, out).append("//#endregion ").append("COMPONENTS").append("\n");
        }
        {
            addNewLineIfNeed(textOptions, out).append("//#region ").append("CONTROLS").append("\n");
            // Named child controls come first, then the array of control properties, which uses
            // the same count rule as components.
            children.storeNamedControls(out).append('\n');

            StringBuilder props = new StringBuilder();
            int itemCount = children.storeTextContentProperties(textOptions, props, level + 1);
            if (itemCount != 0) {
                addNewLineIfNeed(textOptions, out).append("const ").append("controls").append(" = \n[\n").append(props);
                addNewLineIfNeed(textOptions, out).append("];\n");
            } else out.append("const ").append("controls").append(" = [];\n");
            addNewLineIfNeed(textOptions, out).append("//#endregion ").append("CONTROLS").append("\n");
        }
        {
            addNewLineIfNeed(textOptions, out).append("//#region ").append("REPORT").append("\n");
            out.append("const ").append("report").append(" = ").append("MtdReport.report").append("\n({");
            // The report's own properties fill the body of the MtdReport.report call at one level
            // deeper.
            storeTextContentProperties(textOptions, out, level + 1);
            addNewLineIfNeed(textOptions, out).append("});\n");
            addNewLineIfNeed(textOptions, out).append("//#endregion ").append("REPORT").append("\n");
        }
        {
            addNewLineIfNeed(textOptions, out).append("//#region ").append("CLIENT SCRIPT").append("\n");
            // The client script text is appended as it is, with no escaping or wrapping.
            out.append(script.getValue());
            addNewLineIfNeed(textOptions, out).append("//#endregion ").append("CLIENT SCRIPT").append("\n");
        }
        // Returns 100 whatever was written.
        return 100;
    }

}
