/*
 * Loads and stores a report label control: caption, width, HTML flag, access rights, and a field
 * kind and URL link kept in a nested block. Most tags arrive through loadTag and are handed to the
 * superclass when not handled here. The nested block is an empty 0x82 marker followed by a raw
 * 0xCA block. storeTaggedContent writes that block every time.
 */
package inform.agent.mtd.obj.report;

import inform.adt.taggedio.ByteArrayOutputStream;
import inform.adt.taggedio.TaggedReader;
import inform.adt.taggedio.TaggedWriter;
import inform.agent.mtd.obj.DPropertyBool;
import inform.agent.mtd.obj.DPropertyDouble;
import inform.agent.mtd.obj.DPropertyEnum;
import inform.agent.mtd.obj.DPropertyString;

import java.io.IOException;

public class DReportLabel extends DReportControl
{
  public DReportLabel()
  {
    this(0, 0);
  }

  public DReportLabel(int id, int options)
  {
    super(6, id, options);
  }

  //// tagged content //////////////////////////////////////////////////////////

  @Override protected void loadTag(TaggedReader in) throws IOException
  {
    switch (in.getCurrentTag())
    {
      // Caption is accepted under 0x10 or 0x87 but stored only under 0x87.
      case 0x10:
      case 0x87: caption.loadTaggedContent(in); break;

      case 0x11: width.loadTaggedContent(in); break;
      case 0x80: htmlFormatted.loadTaggedContent(in); break;
      case 0x9A: accessRights.loadTaggedContent(in); break;

      case 0x82:
        // Steps past the 0x82 marker and reads the 0xCA block as a reader of its own; 0x08 is the
        // field kind, 0x09 the URL link, and other tags are ignored.
        in.skip();
        TaggedReader reader = in.getStreamReader(0xCA);
        while (reader.next())
        {
          switch (reader.getCurrentTag())
          {
            case 0x08: fieldKind.loadTaggedContent(reader); break;
            case 0x09: urlLink.loadTaggedContent(reader); break;
          }
        }
        break;

      default: super.loadTag(in); break;
    }
  }

  @Override public void storeTaggedContent(int[] header, TaggedWriter out) throws IOException
  {
    super.storeTaggedContent(header, out);
    accessRights.storeTaggedContentAs(0x9A, out);
    caption.storeTaggedContentAs(0x87, out);
    htmlFormatted.storeTaggedContentAs(0x80, out);
    width.storeTaggedContentAs(0x11, out);

    // Field kind and URL are written into a separate buffer, and the 0x82/0xCA pair is emitted
    // whatever that buffer holds.
    ByteArrayOutputStream data = new ByteArrayOutputStream();
    TaggedWriter writer = new TaggedWriter(data);
    fieldKind.storeTaggedContentAsStream(0x08, writer);
    urlLink.storeTaggedContentAsStream(0x09, writer);
    // The flush must come before putRaw so buffered bytes reach data.
    writer.flush();
    out.putEmpty(0x82);
    out.putRaw(0xCA, data);
  }

  protected final DPropertyEnum fieldKind = new DPropertyEnum(this, "fieldKind", 131074,
    0, null, REPORT_FIELD_KIND_NAMES, REPORT_FIELD_KIND_TITLES);
  protected final DPropertyDouble width = new DPropertyDouble(this, "width", 2);
  protected final DPropertyBool htmlFormatted = new DPropertyBool(this, "htmlFormatted", 32770);
  protected final DPropertyString caption = new DPropertyString(this, "caption", 2097154);
  protected final DPropertyString urlLink = new DPropertyString(this, "urlLink", 2097154);
}
