/*
 * Holds a double value, read and written as one tagged double. It can be set from a script value
 * or copied from another DPropertyDouble, and its text form can carry a comment from getComment.
 */
package inform.agent.mtd.obj;

import inform.adt.DateTime;
import inform.adt.taggedio.TaggedReader;
import inform.adt.taggedio.TaggedWriter;
import inform.agent.db.types.ValueCaster;

import java.io.IOException;

public class DPropertyDouble extends DProperty
{
	public DPropertyDouble(DProperty object, String name,int propOptions)
	{
		this(object, name, propOptions,0.0);
	}

	public DPropertyDouble(DProperty object, String name,int propOptions,double defaultValue)
	{
		super(object, name, propOptions);
		this.defaultValue=defaultValue;
		this.value = defaultValue;
	}

	public double getValue()
	{
		return value;
	}

	public void setValue(double value)
	{
		this.value = value;
	}

	public void setValue(long value)
	{
		// An int or long argument picks this overload over setValue(double). The value is then
		// treated as Unix time and converted, so pass a double to store a plain number.
		this.value = DateTime.fromUnixTime(value);
	}

	@Override
	public boolean isEmpty()
	{
		return value == 0.0;
	}

	@Override
	public boolean isDefault()
	{
		// Only a property with option 2 can count as default; without it, every value is written.
		return checkPropOptions(2) && value==defaultValue;
	}

	@Override
	public void loadTaggedContent(TaggedReader in)throws IOException
	{
		value = in.getDouble();
	}

	@Override
	protected void doAssign(DItem source)
	{
		if (checkAssignType(source,getClass()))
			value = ((DPropertyDouble)source).value;
	}

	@Override
	public void loadScriptValue(Object obj)
	{
		value = ValueCaster.toDouble(obj);
	}

	@Override
	public void storeTaggedContentAs(int tag,TaggedWriter out)throws IOException
	{
		// Writes nothing when the property is hidden or default. For example, a value of 0.0 with
		// option 2 and default 0.0 writes no tag.
		if (isStorable() && !isDefault())
			out.putDouble(tag,value);
	}

	@Override
	public int storeTextContent(int textOptions,StringBuilder out,int level,boolean needComma)
	{
		addComma(addComment(textContentAddProp(textOptions,out,level,name,value),getComment()),needComma);
		return 1;
	}

	@Override
	public int storeSpec(int textOptions,StringBuilder out,int level,boolean needComma)
	{
		addComma(textContentAddPropName(textOptions,out,level,this.name,"double"),needComma);
		return 1;
	}

	/**
	 * Returning null means no comment is added to the text output.
	 */
	protected String getComment()
	{
		return null;
	}

	protected double value;
	protected double defaultValue;
}
