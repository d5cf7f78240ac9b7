/*
 * Reads and writes a font as one nested tagged block inside a style's property stream.
 */
package inform.agent.mtd.obj.formstyle;

import inform.adt.taggedio.ByteArrayOutputStream;
import inform.adt.taggedio.TaggedReader;
import inform.adt.taggedio.TaggedWriter;
import inform.agent.mtd.obj.DFont;
import inform.agent.mtd.obj.DProperty;

import java.io.IOException;

public class DStyleFont extends DFont
{
	public DStyleFont(DProperty object, String name)
	{
		super(object, name);
	}
		
	/**
	 * Reads the payload of the current tag as a nested stream. Tags other than 1 to 5 are skipped,
	 * and fields whose tags are absent are left unchanged.
	 */
	public void loadStyleFont(TaggedReader in) throws IOException
	{
		TaggedReader sin = in.getStreamReader();		
		while (sin.next())
		{
			switch (sin.getCurrentTag())
			{
				case 1:		fontName.setValue("System"); break;
				case 2:		fontName.loadTaggedContent(sin); break;
				case 3:		color.loadTaggedContent(sin); break;
				case 4:		size.loadTaggedContent(sin); break;
				case 5:		style.loadTaggedContent(sin); break;				
			}
		}
	}
	
	public void storeStyleFontAs(int tag, TaggedWriter out) throws IOException
	{	
		ByteArrayOutputStream data = new ByteArrayOutputStream();
		TaggedWriter data_out = new TaggedWriter(data);
		// The name "System" is written as an empty tag 1 and restored from it on load, so it
		// round-trips without storing the string.
		if (fontName.getValue().equals("System"))
			data_out.putEmpty(1);
		else
			fontName.storeTaggedContentAs(2, data_out);
		color.storeTaggedContentAs(3, data_out);
		size.storeTaggedContentAs(4, data_out);
		style.storeTaggedContentAs(5, data_out);
		data_out.flush();		
		out.putRaw(tag, data);
	}	
}
