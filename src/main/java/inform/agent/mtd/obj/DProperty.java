/*
 * Forms the base of the property tree. Each property has a parent, a name and a set of option
 * bits. It keeps its children in an ordered list and, unless it is an array, also in a map by
 * name. A property built with a parent registers itself there, so declaring fields in a class
 * builds the tree. The option bits control where a child is placed, whether it is stored, scripted
 * or skipped while default, and how the text output is laid out.
 */
package inform.agent.mtd.obj;

import inform.adt.Strings;
import inform.adt.taggedio.TaggedWriter;

import java.io.IOException;
import java.util.ArrayList;
import java.util.Collection;
import java.util.HashMap;

/*
 * Property of MTD object. Need for abstract getter
 * to inherit in other properties instances.
 */
public abstract class DProperty extends DItem
{
	/**
	 * Special constructor for no name properties
	 */
	public DProperty()
	{
		object = null;
		name = null;
		propOptions = 0;
	}

	public DProperty(DProperty object, String name, int propOptions)
	{
		// The name and options must be set before registering, because registerProperty reads
		// both.
		this.object = object;
		this.name = name;
		this.propOptions = propOptions;
		if (object != null)
		{
			object.registerProperty(this);
		}
	}

	public String getPropName()
	{
		return name;
	}

	public DComponentContainer getComponentContainer()
	{
		// Walks upward through the parents. A container parent is returned directly. A component
		// parent returns its owner if the owner is a container; otherwise the search goes on from
		// the parent. A property with no parent gives null.
		if (object instanceof DComponentContainer)
		{
			return (DComponentContainer)object;
		}
		if (object instanceof DComponent)
		{
			DComponent owner = ((DComponent)object).getOwner();
			if (owner instanceof DComponentContainer)
			{
				return (DComponentContainer)owner;
			}
		}
		if (object != null)
		{
			return object.getComponentContainer();
		}
		return null;
	}

	@Override
	public boolean isEmpty()
	{
		return false;
	}

	public abstract boolean isDefault();

	public boolean checkPropOptions(int value)
	{
		return (propOptions & value) == value;
	}

	public boolean isArray()
	{
		return checkPropOptions(16);
	}

	public boolean isItem()
	{
		return checkPropOptions(32);
	}

	public boolean isHexFormat()
	{
		return checkPropOptions(16384);
	}

	public boolean isStorable()
	{
		// A parent that implements PropertyVisibilityReflection decides alone, so option 8 and
		// storableBy are ignored under it.
		if (object instanceof PropertyVisibilityReflection)
		{
			return ((PropertyVisibilityReflection)object).isPropVisible(this);
		}
		else
		{
			if (checkPropOptions(8))
			{
				return false;
			}
			else if (storableBy != null)
			{
				return storableBy.value == storableByValue;
			}
			else
			{
				return true;
			}
		}
	}

	public void setStorable(boolean value)
	{
		if (value)
		{
			propOptions &= ~8;
		}
		else
		{
			propOptions |= 8;
		}
	}

	public boolean scriptable()
	{
		return !checkPropOptions(4);
	}

	public void setScriptable(boolean value)
	{
		if (value)
		{
			propOptions &= ~4;
		}
		else
		{
			propOptions |= 4;
		}
	}

	/*
	 * Explicitly indicate condition table for storable property
	 */
	public void setStorableBy(DPropertyBool storableBy, boolean storableByValue)
	{
		this.storableBy = storableBy;
		this.storableByValue = storableByValue;
	}

	public void registerProperty(DProperty property)
	{
		// Items are skipped entirely, so arrays must add their items to properties themselves.
		if (property.isItem())
		{
			return;
		}
		// Array parents keep no name map. Only other parents require each child to have a unique,
		// non-void name.
		if (!isArray())
		{
			if (Strings.isVoid(property.name))
			{
				throw new IllegalArgumentException("The property must have a name specified");
			}
			if (propertyByName.containsKey(property.name))
			{
				throw new IllegalArgumentException("The property \"" + property.name + "\" already exists");
			}
			propertyByName.put(property.name, property);
		}
		// Children are kept in three groups: option 1 at the front, plain children in the middle
		// and option 64 at the back. For example, with [A(1), B, C(64)], adding D gives [A, B, D,
		// C]. Adding E(1) then gives [A, E, B, D, C]. If the scan finds no slot, as when every
		// child already has option 1, the new property is appended.
		if (property.checkPropOptions(1))
		{
			int count = properties.size();
			for (int index = 0; index < count; ++index)
			{
				DProperty p = properties.get(index);
				if (!p.checkPropOptions(1))
				{
					properties.add(index, property);
					return;
				}
			}
		}
		else if (!property.checkPropOptions(64))
		{
			for (int index = properties.size() - 1; index >= 0; --index)
			{
				DProperty p = properties.get(index);
				if (!p.checkPropOptions(64))
				{
					properties.add(index + 1, property);
					return;
				}
			}
		}
		properties.add(property);
	}

	public final void storeTaggedContentIf(int tag, TaggedWriter out) throws IOException
	{
		// Option 2 marks a property that is left out while it holds its default value.
		if (!checkPropOptions(2) || !isDefault())
		{
			storeTaggedContentAs(tag, out);
		}
	}

	public boolean containsUnsharedAttr()
	{
		for (DProperty property:properties)
		{
			if (property.isStorable())
			{
				if (property.scriptable())
				{
					if (!property.checkPropOptions(2) || !property.isDefault())
					{
						// A child with the sign bit, Integer.MIN_VALUE, does not count, even if it
						// would be written.
						if (!property.checkPropOptions(Integer.MIN_VALUE))
						{
							return true;
						}
					}
				}
			}
		}
		return false;
	}

	public int storeTextContentProperties(int textOptions, StringBuilder out, int level)
	{
		// Bit 1 of textOptions holds back every qualifying child in a list, so those children are
		// written afterwards with newline handling.
		ArrayList<DProperty> delayedAliases = (textOptions & 1) != 0 ? new ArrayList<DProperty>() : null;
		int multiCount = 0;
		int subCount = 0;
		int totalCount = 0;
		// number of properties written so far, used for separators
		int itemCount = 0;
		boolean forceInOneLine = checkPropOptions(256);
		for (DProperty property:properties)
		{
			if (property.isStorable() && property.scriptable())
			{
				if (!property.checkPropOptions(2) || !property.isDefault())
				{
					if (delayedAliases != null)
					{
						delayedAliases.add(property);
					}
					else
					{
						if (itemCount != 0)
						{
							out.append(',');
						}
						itemCount++;
						subCount = property.storeTextContent(textOptions | (property.checkPropOptions(128) ? 1 : 0), out, level, false);
						totalCount += subCount;
						if (subCount > 1)
						{
							multiCount += subCount;
						}
					}
				}
			}
		}
		if (delayedAliases != null)
		{
			if (!forceInOneLine)
			{
				// When more than one child is held back and option 256 is not set, bit 1 is
				// cleared before they are written.
				if (delayedAliases.size() > 1)
				{
					textOptions &= ~1;
				}
			}
			int options = 0;
			for (DProperty property:delayedAliases)
			{
				if (itemCount != 0)
				{
					out.append(',');
					if (!property.checkPropOptions(128))
					{
						options = 8;
						addNewLineIfNeed(textOptions,out);
					}
				}
				else
				{
					options = 0;
				}
				itemCount++;
				subCount = property.storeTextContent(textOptions | options | (property.checkPropOptions(128) ? 1 : 0), out, level, false);
				totalCount += subCount;
				if (subCount > 1)
				{
					multiCount += subCount;
				}
			}
		}

		// With option 256, the result is cut to 1 unless children wrote several parts. Three
		// children returning 1 each leave multiCount at 0, so the result is 1. One child returning
		// 2 makes multiCount 2, so totalCount is returned.
		if (forceInOneLine)
		{
			return multiCount > 1 ?  totalCount : 1;
		}
		else
		{
			return totalCount;
		}
	}

	public int storeSpec(int textOptions,StringBuilder out,int level,boolean needComma)
	{
		addComma(textContentAddPropName(textOptions,out,level,this.name,"property"),needComma);
		return 1;
	}

	public Collection<DProperty> getProperties()
	{
		return properties;
	}

	public int propertyCount()
	{
		return properties.size();
	}

	public final DProperty object;
	public final String name;
	protected int propOptions;
	protected final ArrayList<DProperty> properties = new ArrayList<DProperty>();
	protected final HashMap<String, DProperty> propertyByName = new HashMap<String, DProperty>();
	private DPropertyBool storableBy = null;
	private boolean storableByValue = true;
}
