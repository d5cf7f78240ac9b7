/*
 * Holds an enum whose value is a bit set, with one bit for each selected name's index. Text input
 * is a list of names separated by spaces, brackets, commas or semicolons. Text output writes the
 * mask in hex, followed by a comment listing the names of the set bits.
 */
package inform.agent.mtd.obj;

public class DPropertyEnumSet extends DPropertyEnum
{
	/**
	 * @param object Parent object (DProperty or DComponent).
	 * @param name Scriptable name of property.
	 * @param tagOption Property store options.
	 * @param defaultValue Default value.
	 * @param mapNames Enum names array.
	 */
	public DPropertyEnumSet(DProperty object, String name,int tagOption,int defaultValue,String [] mapNames)
	{
		super(object,name,tagOption,defaultValue,mapNames);
	}

	public DPropertyEnumSet(DProperty object, String name,int tagOption,int defaultValue,int [] mapValues,String [] mapNames)
	{
		super(object,name,tagOption,defaultValue,mapValues,mapNames);
	}

	public DPropertyEnumSet(DProperty object, String name,int tagOption,String [] mapNames)
	{
		super(object,name,tagOption,mapNames);
	}

	public DPropertyEnumSet(DProperty object, String name,int tagOption,int [] mapValues,String [] mapNames)
	{
		super(object,name,tagOption,mapValues,mapNames);
	}

	@Override
	public void setValue(String value)
	{
		int end;
		// Parsing replaces the whole set, whereas setValue(int) adds one bit.
		this.value = 0;
		for (int i = skipSeparators(value,0), l = value.length(); i < l; i = skipSeparators(value,i))
		{
			end = nextWord(value,i);
			if (end != i)
			{
				// Each word is mapped to a bit index. For "[a, c]" with a at index 0 and c at
				// index 2, the value becomes 1 | 4 = 5.
				int bit = stringToValue(value.substring(i,end));
				i = end;
				this.value |= 1 << bit;
			}
		}
	}

	@Override
	public void setValue(int value)
	{
		// Indexes outside the name table are ignored, and bits that are already set stay set.
		if (value >= 0 && value < mapNames.length)
		{
			this.value |= 1 << value;
		}
	}

	/*
	 * Store readable form.
	 */
	@Override
	public int storeTextContent(int textOptions,StringBuilder out,int level,boolean needComma)
	{
		textContentAddHexProp(textOptions,out,level,name,value);
		String v;
		boolean comma = false;
		for (int i = 0; i < 32; ++i)
		{
			if ((value & (1 << i)) != 0)
			{
				v = mapValue(i);
				// A set bit with no name is printed as its index. With option 16777216, such bits
				// are left out of the comment.
				if (v != null || !checkPropOptions(16777216))
				{
					if (comma)
					{
						out.append(", ");
					}
					else
					{
						comma = true;
						out.append("/*");
					}
					if (v != null)
					{
						out.append(v);
					}
					else
					{
						out.append(i);
					}
				}
			}
		}
		// The comment is closed only if something was written, so an empty set prints just the hex
		// value.
		if (comma)
		{
			out.append("*/");
		}
		addComma(out,needComma);
		return 1;
	}

	private static int skipSeparators(String name,int offset)
	{
		loop: for (int l = name.length(); offset < l; ++offset)
		{
			switch (name.charAt(offset))
			{
				case ' ':
				case '[':
				case ']':
				case ',':
				case ';':
					continue;
			}
			break loop;
		}
		return offset;
	}

	private static int nextWord(String name,int offset)
	{
		loop: for (int l =  name.length(); offset < l; ++offset)
		{
			switch (name.charAt(offset))
			{
				case ' ':
				case '[':
				case ']':
				case ',':
				case ';':
					break loop;
				default:
					continue;
			}
		}
		return offset;
	}

}
