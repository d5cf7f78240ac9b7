/*
 * Loads and stores a report image control: node id, size, datasource and field, proportional and
 * scale options, image list size, access rights and a parameter flag. Each tag arrives through
 * loadTag, and tags it does not handle go to the superclass. Size is tied to autoSize: reading an
 * explicit width or height turns autoSize off, and width and height are stored only while it is
 * off. Proportional and scale share one 0x5C bitmask.
 */
package inform.agent.mtd.obj.report;

import inform.adt.taggedio.TaggedReader;
import inform.adt.taggedio.TaggedWriter;
import inform.agent.mtd.obj.DPropertyBool;
import inform.agent.mtd.obj.DPropertyDouble;
import inform.agent.mtd.obj.DPropertyEnum;
import inform.agent.mtd.obj.DPropertyInt;

import java.io.IOException;

public class DReportImage extends DReportControl
{
  public DReportImage()
  {
    this(0, 0);
  }

  public DReportImage(int id, int options)
  {
    super(10, id, options);
  }

  //// tagged content //////////////////////////////////////////////////////////

  @Override protected void loadTag(TaggedReader in) throws IOException
  {
    switch (in.getCurrentTag())
    {
      // An explicit size clears autoSize, so storeTaggedContent writes width and height back out.
      case 0x09:
        height.loadTaggedContent(in);
        autoSize.setValue(false);
        break;

      case 0x11:
        width.loadTaggedContent(in);
        autoSize.setValue(false);
        break;

      case 0x1C: fieldID.loadTaggedContent(in); break;
      case 0x1D: datasourceID.loadTaggedContent(in); break;
      case 0x6C: imageListSize.loadTaggedContent(in); break;
      case 0x9A: accessRights.loadTaggedContent(in); break;

      case 0x53: nodeID.loadTaggedContent(in); break;
      case 0x5C:
        // bit 0x01: proportional, bit 0x04: scale by height
        int buff = in.getInt();
        // Proportional is only ever set to true here, never cleared, while scale is set on every
        // 0x5C; for example 0x05 gives proportional true and scale "height".
        if ((buff & 0x01) != 0) proportional.setValue(true);
        if ((buff & 0x04) != 0) scale.setValue("height");
        else scale.setValue("width");
        break;

      // The presence of the 0x9D tag alone sets the flag; its content is not read.
      case 0x9D: isParameter.setValue(true); break;

      default: super.loadTag(in); break;
    }
  }

  @Override public void storeTaggedContent(int[] header, TaggedWriter out) throws IOException
  {
    super.storeTaggedContent(header, out);
    accessRights.storeTaggedContentAs(0x9A, out);
    nodeID.storeTaggedContentAs(0x53, out);

    // autoSize defaults to true, so an image that never loaded a size writes neither width nor
    // height.
    if (!autoSize.getValue())
    {
      width.storeTaggedContentAs(0x11, out);
      height.storeTaggedContentAs(0x09, out);
    }

    // A datasource of 0, the default, leaves out both the datasource and the field.
    if (datasourceID.getValue() != 0)
    {
      datasourceID.storeTaggedContentAs(0x1D, out);
      fieldID.storeTaggedContentAs(0x1C, out);
    }

    // Rebuilds the bitmask: proportional true with a non-default scale gives 0x05, and when both
    // are default opt stays 0 and no 0x5C is written.
    int opt = 0;
    if (proportional.getValue()) opt |= 0x01;
    if (!scale.isDefault()) opt |= 0x04;
    if (opt > 0) out.putInt32(0x5C, opt);

    imageListSize.storeTaggedContentAs(0x6C, out);

    // When the flag is set, a fixed CR-LF separated list of names is written under 0x9D.
    if (isParameter.getValue()) out.putString(0x9D, "TFrame\r\nTPanel\r\nTTabSheet\r\nTDiagram\r\nTImage");
  }

  protected final DPropertyDouble
    nodeID = new DPropertyDouble(this, "nodeID", 2),
    width = new DPropertyDouble(this, "width", 2),
    height = new DPropertyDouble(this,   "height", 2);

  protected final DPropertyBool
    autoSize = new DPropertyBool(this, "autoSize", 32770, true),
    proportional = new DPropertyBool(this, "proportional", 32770, false),
    isParameter = new DPropertyBool(this, "isParameter", 32770, false);

  protected final DPropertyInt
    datasourceID = new DPropertyInt(this, "datasourceID", 32770, 0),
    fieldID = new DPropertyInt(this, "fieldID", 32770, 0);

  protected final DPropertyEnum scale = new DPropertyEnum(this, "scale", 131074,
    0, null, REPORT_IMAGE_SCALE_NAMES, REPORT_IMAGE_SCALE_TITLES);

  protected final DPropertyInt imageListSize = new DPropertyInt(this, "imageListSize", 32770, 0);
}
