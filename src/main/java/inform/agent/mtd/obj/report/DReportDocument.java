/*
 * Loads and stores the tagged properties of a report-document control: access rights, an optional
 * metadata node, a datasource and field, an on-before-generate string and a datasource
 * synchronizer list. loadTaggedContent reads every tag and handles this control's tags itself; it
 * passes any other tag straight to the superclass's loadTag. storeTaggedContent writes the
 * superclass content first and then these properties. The synchronizer list sits inside a nested
 * block, an empty 166 marker followed by a raw 202 block, and both the reader and the writer
 * depend on that pairing.
 */
package inform.agent.mtd.obj.report;

import inform.adt.taggedio.ByteArrayOutputStream;
import inform.adt.taggedio.TaggedReader;
import inform.adt.taggedio.TaggedWriter;
import inform.agent.mtd.obj.DDatasourceSynchronizer;
import inform.agent.mtd.obj.DPropertyDatasource;
import inform.agent.mtd.obj.DPropertyInt;
import inform.agent.mtd.obj.DPropertyMetadataNode;
import inform.agent.mtd.obj.DPropertyString;

import java.io.IOException;

public class DReportDocument extends DReportControl
{
  public DReportDocument()
  {
    // Id and options both default to 0.
    this(0, 0);
  }

  public DReportDocument(int id, int options)
  {
    // The first argument, 51, is the fixed code this class hands to DReportControl; id and options
    // pass through unchanged.
    super(51, id, options);
  }

  //// tagged content //////////////////////////////////////////////////////////

  @Override protected void loadTag(TaggedReader in) throws IOException
  {
    // This override ignores every tag; loadTaggedContent below calls super.loadTag directly, so it
    // does not pass through here.
    switch (in.getCurrentTag())
    {
      default:
        break;
    }
  }

  @Override public void loadTaggedContent(TaggedReader in) throws IOException
  {
    while (in.next())
    {
      switch (in.getCurrentTag())
      {
        case 28: fieldID.loadTaggedContent(in); break;
        case 29: datasourceID.loadTaggedContent(in); break;
        case 83:
          // Tag 83 is a marker; the node id is read only when the next tag is 151, which matches
          // the store side writing 83 and then 151.
          if (in.getNextTag() == 151) nodeID.loadTaggedContent(in);
          break;
        case 100: onBeforeGenerate.loadTaggedContent(in); break;
        case 154: accessRights.loadTaggedContent(in); break;
        case 166:
          // Steps past the 166 marker, then opens the raw 202 block as a reader of its own; inside
          // it, tag 29 wraps a further 202 block that holds the synchronizer list, and other tags
          // are ignored.
          in.skip();
          TaggedReader reader = in.getStreamReader(202);
          while (reader.next())
          {
            switch (reader.getCurrentTag())
            {
              case 29:
                reader.skip();
                TaggedReader syncStream = reader.getStreamReader(202);
                syncList.loadTaggedContent(syncStream);
                break;
            }
          }
          break;
        default: super.loadTag(in); break;
      }
    }
  }

  @Override public void storeTaggedContent(int[] header, TaggedWriter out) throws IOException
  {
    super.storeTaggedContent(header, out);
    accessRights.storeTaggedContentAs(154, out);
    // A node id of 0 (the default declared below) means no node, so neither the 83 marker nor 151
    // is written.
    if (nodeID.getValue() > 0.0)
    {
      out.putEmpty(83);
      nodeID.storeTaggedContentAs(151, out);
    }
    datasourceID.storeTaggedContentAs(29, out);
    fieldID.storeTaggedContentAs(28, out);
    onBeforeGenerate.storeTaggedContentAs(100, out);
    // The list is written into a separate buffer so its size can be checked; the flush has to
    // happen before size() so buffered bytes are counted, and when the list writes nothing the
    // 166/202 pair is left out entirely.
    ByteArrayOutputStream data = new ByteArrayOutputStream();
    TaggedWriter stream = new TaggedWriter(data);
    syncList.storeTaggedContentAsNonEmptyStream(29, stream);
    stream.flush();
    if (data.size() != 0)
    {
      out.putEmpty(166);
      out.putRaw(202, data);
    }
  }

  protected final DDatasourceSynchronizer syncList = new DDatasourceSynchronizer(this, "syncList");
  /**
   * The default of 0.0 is the value storeTaggedContent compares against when deciding whether to
   * write the node.
   */
  protected final DPropertyMetadataNode nodeID = new DPropertyMetadataNode(this, "nodeID", 2, 0.0);
  protected final DPropertyDatasource datasourceID = new DPropertyDatasource(this, "datasourceID", 2);
  protected final DPropertyInt fieldID = new DPropertyInt(this, "fieldID", 32770);
  protected final DPropertyString onBeforeGenerate = new DPropertyString(this, "onBeforeGenerate", 2097154);
}
