/*
 * Holds a non-visual component with a begin date and an end date. Each date is written as an empty
 * marker tag, 1 for begin and 2 for end, followed by a raw tag 202 block holding that date's own
 * tagged content. When loading, each marker's date block is read through a fresh reader over the
 * same stream.
 */
package inform.agent.mtd.obj;

import inform.adt.taggedio.ByteArrayOutputStream;
import inform.adt.taggedio.TaggedReader;
import inform.adt.taggedio.TaggedWriter;

import java.io.IOException;

public class DPeriodAdjust extends NonVisualComponent
{
	public DPeriodAdjust(int id,int options,String dslLib)
	{
		super(8,id,options,dslLib);
	}

	@Override
	public void loadTaggedContent(TaggedReader in) throws IOException
	{
		for (int tag;(tag = in.getNextTag()) != 0;)
		{
			switch (tag)
			{
				case 1:
					in.skipNextTag();
					TaggedReader reader = new TaggedReader(in.getStream());
					beginDate.loadTaggedContent(reader);
					break;
				case 2:
					in.skipNextTag();
					reader = new TaggedReader(in.getStream());
					endDate.loadTaggedContent(reader);
					break;
				default:
					super.loadTag(in);
					break;
			}
		}
	}

	@Override
	public void storeTaggedContent(int[] header,TaggedWriter out) throws IOException
	{
		getHeader(header);
		ByteArrayOutputStream baos = new ByteArrayOutputStream();
		TaggedWriter begin =new TaggedWriter(baos);
		beginDate.storeTaggedContentAs(202, begin);
		begin.flush();
		out.putEmpty(1);
		out.putRaw(202,baos);
		// Both dates share one buffer. Resetting it here keeps the begin date's bytes out of the
		// end-date block.
		baos.reset();
		TaggedWriter end =new TaggedWriter(baos);
		endDate.storeTaggedContentAs(202, end);
		end.flush();
		out.putEmpty(2);
		out.putRaw(202,baos);
	}

	protected final  DPropertyPeriodDate beginDate = new DPropertyPeriodDate(this,"beginDate");
	protected final  DPropertyPeriodDate endDate = new DPropertyPeriodDate(this,"endDate");
}
