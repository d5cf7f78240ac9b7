/*
 * Reads and writes four spell-check settings. loadTaggedContent sends tags 0x28 to 0x2B to their
 * properties until tag 0 and hands any other tag to the base loadTag. storeTaggedContent fills the
 * header and then writes the same four values under the same tags.
 */
package inform.agent.mtd.obj;

import inform.adt.taggedio.TaggedReader;
import inform.adt.taggedio.TaggedWriter;

import java.io.IOException;

public class DSpellCheckComponent extends NonVisualComponent
{
	@Override
	public void loadTaggedContent(final TaggedReader in) throws IOException
	{
		while (true)
			switch (in.getNextTag())
			{
			case 0x28:
				letterHighlight.loadTaggedContent(in);
				continue;
			case 0x29:
				doNotHighlightDigit.loadTaggedContent(in);
				continue;
			case 0x2A:
				wordScope.loadTaggedContent(in);
				continue;
			case 0x2B:
				spelling.loadTaggedContent(in);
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
		// The write order differs from the tag order (0x29 comes last), but load matches by tag,
		// so the order has no effect on reading.
		getHeader(header);
		letterHighlight.storeTaggedContentAs(0x28, out);
		wordScope.storeTaggedContentAs(0x2A, out);
		spelling.storeTaggedContentAs(0x2B, out);
		doNotHighlightDigit.storeTaggedContentAs(0x29, out);
	}

	public DSpellCheckComponent(final int id,final int options,final String dslLib)
	{
		super(10,id,options,dslLib);
	}

	protected final DPropertyInt letterHighlight=new DPropertyInt(this,"letterHighlight",32770);
	/**
	 * Unlike wordScope and spelling, this property passes an explicit false default.
	 */
	protected final DPropertyBool doNotHighlightDigit=new DPropertyBool(this,"doNotHighlightDigit",4098,false);
	protected final DPropertyBool wordScope=new DPropertyBool(this,"wordScope",4098);
	protected final DPropertyBool spelling=new DPropertyBool(this,"spelling",4098);
}
