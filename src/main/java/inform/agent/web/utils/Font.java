/*
 * Holds one report font: name, size, style bits and color, with defaults for anything the tagged
 * stream does not set. load fills it from a tagged stream and assign copies it from another font.
 * equals and hashCode compare all four fields, so two fonts with equal values are interchangeable;
 * the document's font table uses this to keep one entry per distinct font.
 */
package inform.agent.web.utils;

import inform.adt.taggedio.TaggedReader;

import java.io.IOException;
import java.util.Objects;

/**
 * Шрифт элемента отчета. Теговое описание - как у шрифта стиля формы (formstyle.DStyleFont):
 * 1 системный шрифт, 2 имя, 3 цвет, 4 размер, 5 начертание (биты: жирный, курсив, подчеркнутый, зачеркнутый).
 */
public class Font
{
	/**
	 * Copies every field equals compares, so the copy is equal to font afterwards; the DocFont
	 * constructor relies on this to register a font by value.
	 */
	public void assign(Font font)
	{
		name = font.name;
		size = font.size;
		style = font.style;
		color = font.color;
	}

	/**
	 * Reads tags until the stream ends and skips unknown tags. A field whose tag is absent keeps
	 * its current value, which is the default for a new font.
	 */
	public void load(TaggedReader in) throws IOException
	{
		while (in.next())
		{
			switch (in.getCurrentTag())
			{
				// The system-font tag carries no value to read: its presence alone sets the name.
				case TAG_FONT_SYSTEM:	name = SYSTEM_FONT; break;
				case TAG_FONT_NAME:		name = in.getString(); break;
				case TAG_FONT_COLOR:	color = in.getInt(); break;
				case TAG_FONT_SIZE:		size = in.getInt(); break;
				// A style value shorter than 4 bytes is one byte, read unsigned through & 0xFF
				// (byte 0x85 gives 133, not -123); otherwise it is read as an int.
				case TAG_FONT_STYLE:	style = in.getCurrentTagSize() < 4 ? in.getByte() & 0xFF : in.getInt(); break;
			}
		}
	}

	public int getColor()
	{
		return color;
	}

	public void setColor(int color)
	{
		this.color = color;
	}

	@Override
	public boolean equals(Object obj)
	{
		if (!(obj instanceof Font))
			return false;
		Font f = (Font)obj;
		// The cast to Font also accepts subclasses such as DocFont, whose id is ignored here.
		return name.equals(f.name) && size == f.size && style == f.style && color == f.color;
	}

	@Override
	public int hashCode()
	{
		return Objects.hash(name, size, style, color);
	}

	private String name = "Arial";
	private int size = 10;
	private int style = 0;
	private int color = 0;

	private static final String SYSTEM_FONT = "System";
	private static final int TAG_FONT_SYSTEM = 1;
	private static final int TAG_FONT_NAME = 2;
	private static final int TAG_FONT_COLOR = 3;
	private static final int TAG_FONT_SIZE = 4;
	private static final int TAG_FONT_STYLE = 5;
}
