/*
 * Gantt chart report control with no properties of its own: it passes the fixed code 52 to
 * DReportControl, hands every tag to the superclass's loadTag, and stores only the superclass
 * content.
 */
package inform.agent.mtd.obj.report;

import inform.adt.taggedio.TaggedReader;
import inform.adt.taggedio.TaggedWriter;

import java.io.IOException;

public class DReportGanttChart extends DReportControl
{
  public DReportGanttChart()
  {
    this(0, 0);
  }

  public DReportGanttChart(int id, int options)
  {
    super(52, id, options);
  }

  //// tagged content //////////////////////////////////////////////////////////

  @Override protected void loadTag(TaggedReader in) throws IOException
  {
    switch (in.getCurrentTag())
    {
      default:
        super.loadTag(in);
        break;
    }
  }

  @Override public void storeTaggedContent(int[] header, TaggedWriter out) throws IOException
  {
    super.storeTaggedContent(header, out);
  }
}
