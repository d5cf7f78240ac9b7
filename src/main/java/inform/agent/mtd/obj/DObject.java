package inform.agent.mtd.obj;

import inform.adt.InformException;

import java.util.HashSet;

import org.mozilla.javascript.ScriptableObject;

/**
 * A property holding named properties: stored, printed as DSL and loaded from a script
 * through the properties registered in it.
 */
public class DObject extends DProperty
{
  public DObject(DProperty object, String name)
  {
    super(object, name, 0);
  }

  public DObject(DProperty object, String name, int propOptions)
  {
    super(object, name, propOptions);
  }

  /**
   * The object is default when all its stored properties are default and it keeps no unknown tags.
   */
  @Override
  public boolean isDefault()
  {
    for (DProperty property : properties)
      if (property.isStorable() && !property.isDefault())
        return false;
    return unhandledItems.isEmpty();
  }

  /**
   * Whether the object is printed by its name (declared apart as a named object) instead of its content.
   */
  public boolean isTextNameStorable()
  {
    return false;
  }

  /**
   * Appends the name by which the object is referenced in DSL.
   */
  public StringBuilder storeTextName(StringBuilder out)
  {
    return out.append(name);
  }

  /**
   * With TO_STORE_NAMED_OBJECT prints the declaration "const name = dsl({...});",
   * otherwise the property "name: dsl({...})" or, for a named object, "name: objectName".
   *
   * @return the number of lines printed
   */
  @Override
  public int storeTextContent(int textOptions, StringBuilder out, int level, boolean needComma)
  {
    if ((textOptions & TO_STORE_NAMED_OBJECT) != 0)
    {
      storeTextName(addNewLineIfNeed(textOptions, out).append("const ")).append(" = ");
      storeTextObject(textOptions, out, 0);
      out.append(';');
      return 1;
    }
    addName(textOptions, addTextShiftLn(textOptions, out, level), name, COLON);
    int count = 1;
    if (isTextNameStorable())
      storeTextName(out);
    else
      count = storeTextObject(textOptions, out, level);
    addComma(out, needComma);
    return count;
  }

  // prints "dsl({ properties })", the DSL function only when the object has one
  private int storeTextObject(int textOptions, StringBuilder out, int level)
  {
    int options = textOptions & TO_IN_ONE_LINE;
    if (checkPropOptions(PO_IN_ONE_LINE))
      options |= TO_IN_ONE_LINE;
    if (dsl != null)
      out.append(dsl).append('(');
    out.append('{');
    int count = storeTextContentProperties(options, out, level + 1);
    if (count != 0)
      addTextShiftLn(count > 1 ? options & ~TO_IN_ONE_LINE : options, out, level);
    out.append('}');
    if (dsl != null)
      out.append(')');
    return count > 1 ? count : 1;
  }

  /**
   * Loads the properties named in the script object; an object created by a DSL function is assigned.
   * The names loaded are kept in scriptModifiedProperties.
   */
  @Override
  public void loadScriptContent(ScriptableObject object)
  {
    if (object instanceof DItem)
    {
      assign((DItem)object);
      return;
    }
    scriptModifiedProperties = new HashSet<String>();
    for (Object id : object.getIds())
    {
      String propName = String.valueOf(id);
      DProperty property = propertyByName.get(propName);
      if (property == null)
        throw new InformException("Неизвестное свойство \"" + propName + "\" объекта " + getClass().getSimpleName());
      property.loadScriptValue(ScriptableObject.getProperty(object, propName));
      scriptModifiedProperties.add(propName);
    }
  }

  /**
   * Assigns the properties of source by name: all of them, or only those its script set
   * when source was loaded from a script.
   */
  @Override
  protected void doAssign(DItem source)
  {
    if (checkAssignType(source, getClass()))
    {
      DObject obj = (DObject)source;
      for (DProperty property : properties)
      {
        DProperty sourceProperty = obj.propertyByName.get(property.name);
        if (sourceProperty != null
            && (obj.scriptModifiedProperties == null || obj.scriptModifiedProperties.contains(property.name)))
          property.assign(sourceProperty);
      }
    }
  }

  // names of the properties set by the script the object was loaded from, null when not loaded from a script
  protected HashSet<String> scriptModifiedProperties = null;
}
