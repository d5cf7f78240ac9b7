/*
 * Holds a non-visual component whose parameter values are stored as one tag 40 per value, plus a
 * saveParams flag in tag 41. Any other tag goes to the base class.
 */
package inform.agent.mtd.obj;

import inform.adt.taggedio.TaggedReader;
import inform.adt.taggedio.TaggedWriter;
import inform.agent.db.types.ValueCaster;

import java.io.IOException;

public class DParamsInputComponent extends NonVisualComponent
{
	public DParamsInputComponent(int id,int options,String dslLib)
	{
		super(6,id,options,dslLib);
	}

	@Override
	public void loadTaggedContent(TaggedReader in) throws IOException
	{
		while (in.next())
		{
			switch (in.getCurrentTag())
			{
				case 40:
				{
					// Each tag 40 appends one integer, so repeated tags build the list in stream
					// order.
					params.value.add(Integer.valueOf(in.getInt()));
					break;
				}
				case 41: saveParams.loadTaggedContent(in); break;
				default:
				{
					super.loadTag(in);
					break;
				}
			}
		}
	}

	@Override
	public void storeTaggedContent(int[] header,TaggedWriter out) throws IOException
	{
		getHeader(header);
		for (Object param : params.value)
		{
			// ValueCaster.toInt converts each value, so every entry is written as a 32-bit
			// integer.
			out.putInt32(40, ValueCaster.toInt(param));
		}
		description.storeTaggedContentAs(22, out);
		saveParams.storeTaggedContentAs(41, out);
	}

	/**
	 * This field must be declared before params, because params takes it in its constructor. Field
	 * initializers run in order, so moving it below would pass null to params.
	 */
	protected final DPropertyEnum dataType = new DPropertyEnum(this, "dataType", 4, 1, DATA_TYPE_VALUES, DATA_TYPE_NAMES);
	protected final DPropertyValues params = new DPropertyValues(this, "params", dataType);
	protected final DPropertyBool saveParams = new DPropertyBool(this, "saveParams", 4098);

}
