/*
 * Holds an array of string items for script input and for copying from another string array. Each
 * element is a new DPropertyString.
 */
package inform.agent.mtd.obj;

public class DPropertyStringArray extends DArray
{
	public DPropertyStringArray(DProperty object,String name)
	{
		super(object,name);
	}

	public DPropertyStringArray(DProperty object,String name,int propOptions)
	{
		super(object,name,propOptions);
	}

	@Override
	public DProperty loadScriptArrayItem(Object obj)
	{
		DProperty item = getDefaultArrayItem();
		item.loadScriptValue(obj);
		return item;
	}

	@Override
	protected void doAssign(DItem source)
	{
		if (checkAssignType(source,getClass()))
		{
			DPropertyStringArray obj = (DPropertyStringArray)source;
			for (DProperty p : obj.properties)
			{
				if (checkAssignType(p, DPropertyString.class))
				{
					DProperty item = getDefaultArrayItem();
					item.assign(p);
					properties.add(item);
				}
			}
		}
	}

	@Override
	public DProperty getDefaultArrayItem()
	{
		// The item has no parent, so it is not registered anywhere. The option value 2097184
		// includes 32, the item flag.
		return new DPropertyString(null,null,
			2097184);
	}
}
