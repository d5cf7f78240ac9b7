package inform.agent.mtd.obj;

import org.mozilla.javascript.ScriptableObject;

/**
 * A property holding an array of items (properties without names).
 * The plain array holds integers.
 */
public class DArray extends DProperty
{
  public DArray(DProperty object, String name)
  {
    this(object, name, 0);
  }

  public DArray(DProperty object, String name, int propOptions)
  {
    super(object, name, propOptions | PO_ARRAY);
  }

  public void add(DProperty item)
  {
    properties.add(item);
  }

  public void remove(DProperty item)
  {
    properties.remove(item);
  }

  public void clear()
  {
    properties.clear();
  }

  @Override
  public int size()
  {
    return properties.size();
  }

  public DProperty get(int index)
  {
    return properties.get(index);
  }

  @Override
  public boolean isEmpty()
  {
    return properties.isEmpty();
  }

  @Override
  public boolean isDefault()
  {
    return properties.isEmpty();
  }

  /**
   * @return a new item of the array, not added yet
   */
  public DProperty getDefaultArrayItem()
  {
    return new DPropertyInt(this, null, PO_ITEM);
  }

  @Override
  public DProperty loadScriptArrayItem(Object item)
  {
    DProperty property = getDefaultArrayItem();
    property.loadScriptValue(item);
    return property;
  }

  /**
   * Adds an item for each element of the script array.
   */
  @Override
  public void loadScriptContent(ScriptableObject object)
  {
    for (Object id : object.getIds())
      if (id instanceof Integer)
        properties.add(loadScriptArrayItem(object.get((Integer)id, object)));
  }

  @Override
  protected void doAssign(DItem source)
  {
    if (checkAssignType(source, getClass()))
    {
      for (DProperty sourceItem : ((DArray)source).properties)
      {
        DProperty item = getDefaultArrayItem();
        item.assign(sourceItem);
        properties.add(item);
      }
    }
  }

  /**
   * Prints "name: [items]"; TO_SKIPPABLE_NAME applies to the items only.
   *
   * @return the number of lines printed
   */
  @Override
  public int storeTextContent(int textOptions, StringBuilder out, int level, boolean needComma)
  {
    int options = textOptions & (TO_IN_ONE_LINE | TO_SKIPPABLE_NAME);
    if (checkPropOptions(PO_IN_ONE_LINE))
      options |= TO_IN_ONE_LINE;
    addName(textOptions & ~TO_SKIPPABLE_NAME, addTextShiftLn(textOptions, out, level), name, COLON).append('[');
    int count = storeTextContentProperties(options, out, level + 1);
    if (count != 0)
      addTextShiftLn(count > 1 ? options & ~TO_IN_ONE_LINE : options, out, level);
    addComma(out.append(']'), needComma);
    return count > 1 ? count : 1;
  }
}
