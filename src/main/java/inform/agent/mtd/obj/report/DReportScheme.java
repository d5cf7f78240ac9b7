/*
 * Report control that adds no properties of its own: loadTag's switch has only a default branch,
 * and storeTaggedContent only calls the base class, so DReportControl handles every tag.
 */
package inform.agent.mtd.obj.report;

import inform.adt.taggedio.TaggedReader;
import inform.adt.taggedio.TaggedWriter;

import java.io.IOException;

public class DReportScheme extends DReportControl
{
	public DReportScheme()
	{
		this(0, 0);
	}

	public DReportScheme(int id, int options)
	{
		super(60, id, options);
	}

	protected void loadTag(TaggedReader in) throws IOException
	{
		switch (in.getCurrentTag())
		{
			default: super.loadTag(in);
		}
	}

	public void storeTaggedContent(int[] header, TaggedWriter out) throws IOException
	{
		super.storeTaggedContent(header, out);
	}
}
