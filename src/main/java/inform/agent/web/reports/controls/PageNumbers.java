/*
 * Holds the page-numbering settings of a report: whether numbers are shown, where, their
 * alignment, margin, font, caption and section counter. Either load method reads them from a
 * tagged stream, assign copies them, and stroreAs writes them back. When numbering is enabled,
 * prepareStore must run before stroreAs, because it resolves the font into a document font whose
 * id is what gets stored. In black-and-white mode, getFont forces the returned font's color to 0.
 */
package inform.agent.web.reports.controls;

import inform.adt.Strings;
import inform.adt.taggedio.ByteArrayOutputStream;
import inform.adt.taggedio.TaggedReader;
import inform.adt.taggedio.TaggedReaderException;
import inform.adt.taggedio.TaggedWriter;
import inform.agent.web.reports.document.DocFont;
import inform.agent.web.reports.document.Document;
import inform.agent.web.utils.Font;

import java.io.IOException;

import org.mozilla.javascript.Scriptable;

public class PageNumbers
{
	/**
	 * The scope argument is ignored.
	 */
	public PageNumbers(Scriptable parentScope){}
	
	public boolean enabled(){return enabled;}
	public int  location(){return location;}
	public int  align(){return align;}
	public boolean fromFirstPage(){return fromFirstPage;}
	public double  margin(){return margin;}
	public final Font font(){return font;}
	public String caption(){return caption;}
	private DocFont docFont(){return docFont;}
	public boolean useBlackAndWhite(){return useBlackAndWhite;}

	public void prepareStore(Document document)
	{
		// The document font is resolved only when enabled, matching stroreAs, which writes nothing
		// when disabled.
		if(enabled)
			docFont = document.getDocFont(font);
		useBlackAndWhite = document.getUseBlackAndWhite();
	}

	/**
	 * Copies every setting except the resolved document font, so prepareStore must be called on
	 * the copy before it is stored.
	 */
	public void assign(PageNumbers pn)
	{
		enabled = pn.enabled;
		location = pn.location;
		align = pn.align;
		fromFirstPage = pn.fromFirstPage;
		margin = pn.margin;
		font.assign(pn.font);
		caption = pn.caption;
		useBlackAndWhite = pn.useBlackAndWhite;
		enumSection = pn.enumSection;
	}

	public void load(byte[] content) throws IOException
	{
		TaggedReader reader = new TaggedReader(content);
		// Each tagged field overwrites one setting; unknown tags are skipped and absent tags keep
		// their current values.
		while(reader.next())
		{
			switch(reader.getCurrentTag())
			{
				case 1: enabled = reader.getBoolean();   break;
				case 2: location = reader.getInt();      break;
				case 3: align = reader.getInt();         break;
				case 4: fromFirstPage = reader.getBoolean(); break;
				case 5: margin = reader.getDouble(); break;
				case 6: font.load(reader.getStreamReader()); break;
				case 7: caption = reader.getString();    break;
				case 8: enumSection = reader.getInt();   break;
			}
		}
	}

	public void load(TaggedReader in) throws IOException, TaggedReaderException
	{
		while(in.next())
		{
			switch(in.getCurrentTag())
			{
				case 1: enabled = in.getBoolean();   break;
				case 2: location = in.getInt();      break;
				case 3: align = in.getInt();         break;
				case 4: fromFirstPage = in.getBoolean(); break;
				case 5: margin = in.getDouble(); break;
				case 6:
					{
					// The font is loaded into whatever getFont returns, which may be the document
					// font, and is then copied into this object's own font.
					TaggedReader reader = in.getSubStreamReader();
					Font f = getFont();
					f.load(reader);
					setFont(f);
					break;
					}
				case 7: caption = in.getString();    break;
				case 8: enumSection = in.getInt();   break;
			}
		}
	}

	public int getAlign() 
	{
		return align;
	}
	
	
	public void setAlign(int align) 
	{
		this.align = align;
	}
	
	public String getCaption() 
	{
		return caption;
	}
	
	public void setCaption(String caption) 
	{
		this.caption = caption;
	}
	
	public boolean getEnabled() 
	{
		return enabled;
	}
	
	
	public void setEnabled(boolean enabled) 
	{
		this.enabled = enabled;
	}
	
	public Font getFont() 
	{ 
		// Returns the document font once one has been resolved, otherwise the own font; the
		// black-and-white rule changes the color of that returned object itself.
		Font someFont = font;
		if(docFont != null)
			someFont = docFont;
		if(useBlackAndWhite)
			someFont.setColor(0);
		return someFont;
	}
	
	public void setFont(Font font) 
	{
		// Copies the values into the existing final font instead of replacing it.
		this.font.assign(font);
	}
	
	public boolean getFromFirstPage() 
	{
		return fromFirstPage;
	}
	
	public void setFromFirstPage(boolean fromFirstPage) 
	{
		this.fromFirstPage = fromFirstPage;
	}
	
	public int getLocation() 
	{
		return location;
	}
	
	public void setLocation(int location) 
	{
		this.location = location;
	}
	
	public double getMargin() 
	{
		return margin;
	}
	
	public void setMargin(double margin) 
	{
	  this.margin = margin;
	}

	/**
	 * A negative value, such as the default of -1, keeps tag 8 out of the stored data.
	 */
	public int enumSection(){return enumSection;}
	public void enumSection(int section){enumSection = section;}

	public void stroreAs(int tag, TaggedWriter out) throws IOException
	{
		if(!enabled)
			return;
		// Fields are first written into a separate buffer and then embedded under the caller's tag
		// as one raw block.
		ByteArrayOutputStream stream = new ByteArrayOutputStream();
		TaggedWriter writer = new TaggedWriter(stream);
		writer.putBool(1, enabled);
		writer.putInt32(2, location);
		writer.putInt32(3, align);
		writer.putBool(4, fromFirstPage);
		writer.putDouble(5, margin);
		// Tag 6 stores the id of the document font resolved by prepareStore, not the font's own
		// fields.
		writer.putInt32(6, docFont.id());
		// An empty caption is omitted, so a later load keeps the existing caption.
		if(!Strings.isVoid(caption))
			writer.putString(7, caption);
		if(enumSection >= 0)
			writer.putInt32(8, enumSection);
		writer.flush();
		if(stream.size() != 0)
			out.putRaw(tag, stream.internalBuffer(), stream.size());
	}

//DATA

	private boolean enabled = false;
	private int location = 0;
	private int align = 0;
	private boolean fromFirstPage = true;
	private double margin = 10.0;
	private final Font font = new Font();
	private String caption = "";
	private DocFont docFont = null;
	private boolean useBlackAndWhite = false;
	private int enumSection = -1;
}
