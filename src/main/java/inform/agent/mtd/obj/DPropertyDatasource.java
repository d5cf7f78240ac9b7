/*
 * Holds a datasource id and names that datasource in the text comment. An id of 0 gives no
 * comment, -1 gives "parameters", and any other id is looked up in the enclosing container.
 */
package inform.agent.mtd.obj;

import inform.adt.Strings;
import inform.agent.mtd.MtdEngine;

public class DPropertyDatasource extends DPropertyInt
{
	public DPropertyDatasource(DProperty object, String name)
	{
		this(object, name, 32770);
	}

	public DPropertyDatasource(DProperty object, String name, int propOptions)
	{
		// Bits 0x8002 are always set. The default, 32770, equals 0x8002, so the OR changes nothing
		// for it.
		super(object, name, 0x8002 | propOptions);
	}

	@Override
	protected String getComment()
	{
		if (value == 0)
		{
			return null;
		}
		else if (value == -1)
		{
			return "parameters";
		}
		else
		{
			DComponentContainer componentContainer = getComponentContainer();
			DDatasource ds = (componentContainer != null ? componentContainer.findDatasource(value) : null);
			if (ds != null)
			{
				String caption = ds.description.value;
				if (Strings.isVoid(caption))
				{
					// Without a description, the caption falls back to the search node's name. If
					// the search node id is 0, the table node's name is used instead.
					caption = MtdEngine.tryGetNodeName(ds.searchNode.value == 0 ? ds.tableNode.value : ds.searchNode.value);
				}
				if (!Strings.isVoid(ds.scriptName.value))
				{
					if (Strings.isVoid(caption))
					{
						caption = "";
					}
					return caption + " [" + ds.scriptName.value + "]";
				}
				else
				{
					if (!Strings.isVoid(caption))
					{
						return caption;
					}
				}
			}
			// Reached when the id is unknown or no caption could be built.
			return "???";
		}
	}
}
