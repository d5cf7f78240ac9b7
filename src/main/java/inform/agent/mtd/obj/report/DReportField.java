/*
 * Loads and stores a report field control: datasource and field, width, format and format options,
 * a calculated expression, blank text, data type, an HTML flag and access rights.
 * loadTaggedContent checks the next tag on each pass and stops when it gets 0; it handles this
 * control's tags itself and passes the rest to the superclass's loadTag. storeTaggedContent writes
 * the superclass content first, then these properties in a fixed order. formatOption is built
 * around the format and dataType properties.
 */
package inform.agent.mtd.obj.report;

import inform.adt.taggedio.TaggedReader;
import inform.adt.taggedio.TaggedWriter;
import inform.agent.mtd.obj.DFormatOptions;
import inform.agent.mtd.obj.DPropertyBool;
import inform.agent.mtd.obj.DPropertyDatasource;
import inform.agent.mtd.obj.DPropertyDouble;
import inform.agent.mtd.obj.DPropertyEnum;
import inform.agent.mtd.obj.DPropertyInt;
import inform.agent.mtd.obj.DPropertyString;

import java.io.IOException;

public class DReportField extends DReportControl
{
  public DReportField()
  {
    this(0, 0);
  }

  public DReportField(int id, int options)
  {
    // 7 is the fixed code passed to DReportControl for this control.
    super(7, id, options);
  }

  //// tagged content //////////////////////////////////////////////////////////

  @Override protected void loadTag(TaggedReader in) throws IOException
  {
    // Ignores every tag; loadTaggedContent calls super.loadTag directly and does not go through
    // this method.
    switch (in.getCurrentTag())
    {
      default:
        break;
    }
  }

  @Override public void loadTaggedContent(TaggedReader in) throws IOException
  {
    int tag;
    // A next tag of 0 ends the loop.
    while ((tag = in.getNextTag()) != 0)
    {
      switch (tag)
      {
        case 0x11: width.loadTaggedContent(in); break;
        case 0x1C: fieldID.loadTaggedContent(in); break;
        case 0x1D: datasourceID.loadTaggedContent(in); break;
        case 0x22: format.loadTaggedContent(in); break;
        // The expression reads from a sub-stream reader, so its own read loop stops at the end of
        // that nested block and does not consume the rest of this control's tags.
        case 0x2E: expression.loadTaggedContent(in.getSubStreamReader()); break;
        // Blank text is accepted under either 0x32 or 0x89, but storeTaggedContent writes it only
        // under 0x89.
        case 0x32:
        case 0x89:
          blankText.loadTaggedContent(in);
          break;
        case 0x3A: formatOption.loadTaggedContent(in); break;
        case 0x3E: dataType.loadTaggedContent(in); break;
        case 0x80: htmlFormatted.loadTaggedContent(in); break;
        case 0x9A: accessRights.loadTaggedContent(in); break;
        default: super.loadTag(in); break;
      }
    }
  }

  @Override public void storeTaggedContent(int[] header, TaggedWriter out) throws IOException
  {
    super.storeTaggedContent(header, out);
    accessRights.storeTaggedContentAs(0x9A, out);
    datasourceID.storeTaggedContentAs(0x1D, out);
    fieldID.storeTaggedContentAs(0x1C, out);
    width.storeTaggedContentAs(0x11, out);
    format.storeTaggedContentAs(0x22, out);
    formatOption.storeTaggedContentAs(0x3A, out);
    // Written as a nested stream under 0x2E, the counterpart of the sub-stream read in
    // loadTaggedContent.
    expression.storeTaggedContentAsNonEmptyStream(0x2E, out);
    blankText.storeTaggedContentAs(0x89, out);
    dataType.storeTaggedContentAs(0x3E, out);
    htmlFormatted.storeTaggedContentAs(0x80, out);
  }

  protected final DReportExpression expression = new DReportExpression(this, "expression");
  protected final DPropertyDouble width = new DPropertyDouble(this, "width", 2);
  protected final DPropertyDatasource datasourceID = new DPropertyDatasource(this, "datasourceID", 2);
  protected final DPropertyInt fieldID = new DPropertyInt(this, "fieldID", 32770);
  protected final DPropertyString blankText = new DPropertyString(this, "blankText", 2097154);
  /**
   * Data type defaults to 0 and, together with format, is handed to formatOption below.
   */
  protected final DPropertyEnum dataType = new DPropertyEnum(this, "dataType", 32768, 0, DATA_TYPE_VALUES, DATA_TYPE_NAMES);
  protected final DPropertyEnum format = new DPropertyEnum(this, "formatID", 32770, FORMAT_VALUES, FORMAT_NAMES);
  protected final DFormatOptions formatOption = new DFormatOptions(this, "formatOption", 2, format, dataType);
  protected final DPropertyBool htmlFormatted = new DPropertyBool(this, "htmlFormatted", 32770);
}
