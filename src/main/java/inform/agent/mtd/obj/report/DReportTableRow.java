/*
 * Maps the properties of a report table row to and from a tagged binary stream. loadTag handles
 * the one tag the reader is positioned on, sends it to the matching property, and passes tags it
 * does not know to DReportControl. storeTaggedContent writes the parent's content first, then each
 * row property under its own tag, then packs six more properties into a nested stream under tag
 * 0xa6. Some properties can arrive either at top level or inside that nested stream, so the tag
 * numbers must stay consistent between loading and storing in both places.
 */
package inform.agent.mtd.obj.report;

import inform.adt.taggedio.ByteArrayOutputStream;
import inform.adt.taggedio.TaggedReader;
import inform.adt.taggedio.TaggedWriter;
import inform.agent.mtd.obj.DPropertyBool;
import inform.agent.mtd.obj.DPropertyDatasource;
import inform.agent.mtd.obj.DPropertyDouble;
import inform.agent.mtd.obj.DPropertyEnum;
import inform.agent.mtd.obj.DPropertyInt;
import inform.agent.mtd.obj.DPropertyString;

import java.io.IOException;

/**
 * Row control that passes the type code 4 to DReportControl, so every row shares that code.
 */
public class DReportTableRow extends DReportControl {

  public DReportTableRow() {
    this(0, 0);
  }

  /**
   * Both the no-argument constructor and this one reach the parent with the same type code and
   * differ only in the ids.
   */
  public DReportTableRow(int nodeId, int dkId) {
    super(4, nodeId, dkId);
  }

  @Override
  protected void loadTag(TaggedReader reader) throws IOException {
    // Each call handles only the current tag and does not advance the reader to the next one.
    switch (reader.getCurrentTag()) {
      case 0xa1:  // 'autoFilter'
        autoFilter.loadTaggedContent(reader);
        break;
      case 0x1d:  // 'datasourceID'
        datasourceID.loadTaggedContent(reader);
        break;
      case 0x2b:  // 'fieldSet'
        // Compound properties read through a sub-stream reader over the tag's payload, while
        // scalar properties read straight from the reader.
        fieldSet.loadTaggedContent(reader.getSubStreamReader());
        break;
      case 0x2c:  // 'suppressBlank'
        suppressBlank.loadTaggedContent(reader);
        break;
      case 0x2e:  // 'expression'
        expression.loadTaggedContent(reader.getSubStreamReader());
        break;
      case 0x46:  // 'filter'
        filter.loadTaggedContent(reader.getSubStreamReader());
        break;
      case 0x5c:  // 'customizable'
        // Only the low bit of the stored integer is used, so 1 or 3 sets customizable and 0 or 2
        // clears it.
        customizable.setValue(( reader.getInt() & 1 ) != 0);
        break;
      // The extended stream holds further row properties as nested tags. autoFilter can arrive
      // here under 0xb as well as at top level under 0xa1, and both paths load the same property.
      case 0xa6: {  // 'extended property stream'
        reader.skip();
        TaggedReader substream = reader.getStreamReader(202);
        // Nested tags that are not listed below are dropped silently rather than handed to the
        // parent.
        while (substream.next()) {
          switch (substream.getCurrentTag()) {
            case 0xb:  // 'autoFilter'
              autoFilter.loadTaggedContent(substream);
              break;
            case 0x11:  // 'totalsDetail'
              totalsDetail.loadTaggedContent(substream);
              break;
            case 0x16:  // 'levelDatasourceID'
              levelDatasourceID.loadTaggedContent(substream);
              // A level datasource marks the row as a data level. dataLevel has no tag and is
              // never written, so its value comes only from this load.
              dataLevel.setValue(true);
              break;
            case 0x17:  // 'levelKeyField'
              levelKeyField.loadTaggedContent(substream);
              break;
            case 0x1a:  // 'unbreakable'
              unbreakable.loadTaggedContent(substream);
              break;
            case 0x1e:  // 'unbreakableNextRow'
              unbreakableNextRow.loadTaggedContent(substream);
              break;
          }
        }
        break;
      }
      case 0x91:  // 'hideKind'
        // A zero-length hideKind tag loads the first entry of REPORT_ROW_HIDDEN_KIND instead of
        // reading an empty payload.
        if (reader.getCurrentTagSize() == 0) {
          hideKind.setValue(REPORT_ROW_HIDDEN_KIND[0]);
        } else {
          hideKind.loadTaggedContent(reader);
        }
        break;
      case 0x8b:  // 'fixedHeight'
        fixedHeight.loadTaggedContent(reader);
        break;
      case 0x8c:  // 'fixedHeightValue'
        fixedHeightValue.loadTaggedContent(reader);
        break;
      // Both tags load caption, but on store it is written only under 0x10.
      case 0x10:  // 'caption'
      case 0x87:  // 'caption'
        caption.loadTaggedContent(reader);
        break;
      case 0x54:  // 'onBeforePrint'
        onBeforePrint.loadTaggedContent(reader);
        break;
      case 0x6a:  // 'onAfterGenerate'
        onAfterGenerate.loadTaggedContent(reader);
        break;
      case 0x9:  // 'height'
        height.loadTaggedContent(reader);
        break;
      case 0x50:  // 'dontCalculate'
        dontCalculate.loadTaggedContent(reader);
        break;
      case 0x66:  // 'dependedRowCount'
        dependedRowCount.loadTaggedContent(reader);
        break;
      case 0x5e:  // 'ratedHeight'
        ratedHeight.loadTaggedContent(reader);
        break;
      case 0x4a:  // 'suppressEmpty'
        // A zero-length suppressEmpty tag maps to the second entry of REPORT_ROW_SUPPRESS_KIND,
        // not the first.
        if (reader.getCurrentTagSize() == 0) {
          suppressEmpty.setValue(REPORT_ROW_SUPPRESS_KIND[1]);
        } else {
          suppressEmpty.loadTaggedContent(reader);
        }
        break;
      case 0x13:  // 'topMargin'
        topMargin.loadTaggedContent(reader);
        break;
      case 0x1f:  // 'bottomMargin'
        bottomMargin.loadTaggedContent(reader);
        break;
      case 0x2a:  // 'kind'
        kind.loadTaggedContent(reader);
        break;
      // Tags the row does not recognise, including common control tags, are left to
      // DReportControl.
      default:
        super.loadTag(reader);
        break;
    }
  }

  @Override
  public void storeTaggedContent(int nodeId[], TaggedWriter writer) throws IOException {
    // The parent's tags are written before the row's own tags.
    super.storeTaggedContent(nodeId, writer);

    datasourceID.storeTaggedContentAs(0x1d, writer);
    kind.storeTaggedContentAs( 0x2a, writer);
    // Empty compound properties are left out entirely rather than written as empty streams.
    if (!fieldSet.isEmpty())
      fieldSet.storeTaggedContentAsNonEmptyStream(0x2b, writer);
    suppressBlank.storeTaggedContentAs(0x2c, writer);
    if (!expression.isEmpty())
      expression.storeTaggedContentAsNonEmptyStream(0x2e, writer);
    if (!filter.isEmpty())
      filter.storeTaggedContentAsNonEmptyStream(0x46, writer);
    height.storeTaggedContentAs(0x9, writer);
    ratedHeight.storeTaggedContentAs(0x5e, writer);
    topMargin.storeTaggedContentAs(0x13, writer);
    bottomMargin.storeTaggedContentAs(0x1f, writer);
    suppressEmpty.storeTaggedContentAs(0x4a, writer);
    dontCalculate.storeTaggedContentAs(0x50, writer);
    onBeforePrint.storeTaggedContentAs(0x54, writer);
    caption.storeTaggedContentAs(0x10, writer);
    // customizable is written as the integer 1 only when true. When it is false the tag is absent,
    // so a later load leaves the property at its initial value.
    if (customizable.getValue())
      writer.putInt32(0x5c, 1);
    dependedRowCount.storeTaggedContentAs(0x66, writer);
    onAfterGenerate.storeTaggedContentAs(0x6a, writer);
    fixedHeight.storeTaggedContentAs(0x8b, writer);
    fixedHeightValue.storeTaggedContentAs( 0x8c, writer);
    hideKind.storeTaggedContentAs(0x91, writer);

    // The six extended properties go into a separate in-memory tagged stream. It must be flushed
    // before its size is read, or buffered bytes would be missed.
    ByteArrayOutputStream out = new ByteArrayOutputStream();
    TaggedWriter streamWriter = new TaggedWriter(out);
    autoFilter.storeTaggedContentAs(0xb, streamWriter);
    totalsDetail.storeTaggedContentAs(0x11, streamWriter);
    levelDatasourceID.storeTaggedContentAs(0x16, streamWriter);
    levelKeyField.storeTaggedContentAs(0x17, streamWriter);
    unbreakable.storeTaggedContentAs(0x1a, streamWriter);
    unbreakableNextRow.storeTaggedContentAs(0x1e, streamWriter);
    streamWriter.flush();
    // The 0xa6 wrapper is written only when the nested writer produced at least one byte, so a row
    // whose extended properties wrote nothing carries no extended block.
    if (out.size() != 0)
      writer.putRaw(0xa6, out);
  }

  protected final DPropertyDatasource datasourceID = new DPropertyDatasource(this, "datasourceID", 2);
  protected final DReportFieldSet fieldSet = new DReportFieldSet(this, "fieldSet");
  protected final DReportExpression expression = new DReportExpression(this, "expression");
  protected final DReportDataFilter filter = new DReportDataFilter(this, "filter");
  /**
   * The enum properties take their allowed values from the same tables that loadTag uses for
   * zero-length tags.
   */
  protected final DPropertyEnum hideKind = new DPropertyEnum(this, "hideKind", 32768, 0, REPORT_ROW_HIDDEN_KIND);
  protected final DPropertyEnum kind = new DPropertyEnum(this, "kind", 32768, 0, REPORT_ROW_KIND);
  protected final DPropertyDouble ratedHeight = new DPropertyDouble(this, "ratedHeight", 2);
  protected final DPropertyDouble height = new DPropertyDouble(this, "height", 2);
  protected final DPropertyBool suppressBlank = new DPropertyBool(this, "suppressBlank", 4098);
  protected final DPropertyEnum suppressEmpty = new DPropertyEnum(this, "suppressEmpty", 32768, 0, REPORT_ROW_SUPPRESS_KIND);
  protected final DPropertyBool dontCalculate = new DPropertyBool(this, "dontCalculate", 4098);
  protected final DPropertyBool autoFilter = new DPropertyBool(this, "autoFilter", 4098);
  protected final DPropertyString caption = new DPropertyString(this, "caption", 2097154);
  protected final DPropertyDouble topMargin = new DPropertyDouble(this, "topMargin", 2);
  protected final DPropertyDouble bottomMargin = new DPropertyDouble(this, "bottomMargin", 2);
  protected final DPropertyString onBeforePrint = new DPropertyString(this, "onBeforePrint", 2097154);
  protected final DPropertyString onAfterGenerate = new DPropertyString(this, "onAfterGenerate", 2097154);
  protected final DPropertyBool fixedHeight = new DPropertyBool(this, "fixedHeight", 4098);
  protected final DPropertyDouble fixedHeightValue = new DPropertyDouble(this, "fixedHeightValue", 2);
  protected final DPropertyInt dependedRowCount = new DPropertyInt(this, "dependedRowCount", 32770);
  protected final DPropertyBool totalsDetail = new DPropertyBool(this, "totalsDetail", 4098);
  /**
   * Set only as a side effect of loading levelDatasourceID.
   */
  protected final DPropertyBool dataLevel = new DPropertyBool(this, "dataLevel", 4098);
  protected final DPropertyBool unbreakable = new DPropertyBool(this, "unbreakable", 4098);
  protected final DPropertyBool unbreakableNextRow = new DPropertyBool(this, "unbreakableNextRow", 4098);
  protected final DPropertyDatasource levelDatasourceID = new DPropertyDatasource(this, "levelDatasourceID", 2);
  protected final DPropertyInt levelKeyField = new DPropertyInt(this, "levelKeyField", 32770);
  /**
   * Loaded from an integer's low bit and stored as the literal integer 1, not through its own
   * store method.
   */
  protected final DPropertyBool customizable = new DPropertyBool(this, "customizable", 2);
}
