/*
 * Reads and writes a component whose tagged content is framed by 0x96 and 0x97. Load expects the
 * 0x96 opener first, then fills description, datafield, datasource and keepSettings by tag until
 * tag 0, passing any other tag to the base loadTag.
 */
package inform.agent.mtd.obj;

import inform.adt.taggedio.TaggedReader;
import inform.adt.taggedio.TaggedWriter;

import java.io.IOException;

public class DSignEditorComponent extends NonVisualComponent
{
	@Override
	public void loadTaggedContent(final TaggedReader in) throws IOException
	{
		// The opening marker must come first, so get(0x96) reads it before the loop starts.
		in.get(0x96);
		while (true)
			switch (in.getNextTag())
			{
			case 0x02:
				super.description.loadTaggedContent(in);
				continue;
			case 0x03:
				datafield.loadTaggedContent(in);
				continue;
			case 0x04:
				datasource.loadTaggedContent(in);
				continue;
			case 0x05:
				keepSettings.loadTaggedContent(in);
				continue;

			// 0x97 is the closing marker that storeTaggedContent writes; like 0x01, it carries
			// nothing to load and is passed over.
			case 0x01:
			case 0x97:
				continue;
			case 0x00:
				return;
			default:
				super.loadTag(in);
				continue;
			}
	}

	@Override
	public void storeTaggedContent(final int[] header,final TaggedWriter out) throws IOException
	{
		getHeader(header);
		out.putEmpty(0x96);
		description.storeTaggedContentAs(0x02, out);
		datafield.storeTaggedContentAs(0x03, out);
		datasource.storeTaggedContentAs(0x04, out);
		keepSettings.storeTaggedContentAs(0x05, out);
		out.putEmpty(0x97);
	}

	public DSignEditorComponent(final int id,final int options,final String dslLib)
	{
		super(702,id,options,dslLib);
	}

	protected final DPropertyInt datafield=new DPropertyInt(this,"datafieldID",32770);
	protected final DPropertyInt datasource=new DPropertyInt(this,"datasourceID",32770);
	protected final DPropertyNodeRef keepSettings=new DPropertyNodeRef(this,"keepSettingsID",2);
}
