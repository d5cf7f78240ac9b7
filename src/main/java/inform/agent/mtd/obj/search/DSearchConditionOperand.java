/*
 * Models one operand of a search condition and tracks which of its parts get stored. A script load
 * marks the operand, and every value the script set, as storable. doAssign copies those flags from
 * the source, so a copy writes out the same parts.
 */
package inform.agent.mtd.obj.search;

import inform.agent.mtd.obj.DItem;
import inform.agent.mtd.obj.DObject;
import inform.agent.mtd.obj.DProperty;
import inform.agent.mtd.obj.DPropertyBool;
import inform.agent.mtd.obj.DPropertyDateTime;
import inform.agent.mtd.obj.DPropertyDouble;
import inform.agent.mtd.obj.DPropertyEnum;
import inform.agent.mtd.obj.DPropertyInt;
import inform.agent.mtd.obj.DPropertyString;
import inform.agent.mtd.obj.DPropertyValue;

import org.mozilla.javascript.ScriptableObject;

/**
 * Операнд условия поиска: поле элемента, параметр поиска или значение.
 * Пока операнд не загружен, он не сохраняется (см. DSearchConditionItem.getOperandToLoad).
 */
public class DSearchConditionOperand extends DObject {
  public DSearchConditionOperand(DProperty object, String name) {
    super(object, name, 10);
  }

  // операнд, заданный в скрипте, загружен; заданное скриптом значение сохраняется
  @Override
  public void loadScriptContent(ScriptableObject obj) {
    // Marked before the parent load, so an operand taken from a script is stored even when it sets
    // no value.
    setStorable(true);
    super.loadScriptContent(obj);
    // scriptModifiedProperties may be null, and then no value flag changes. Only the six value
    // properties are considered here.
    if (scriptModifiedProperties != null)
      for (DProperty value : values())
        if (scriptModifiedProperties.contains(value.name))
          value.setStorable(true);
  }

  // копия сохраняет то же, что и источник
  @Override
  protected void doAssign(DItem source) {
    super.doAssign(source);
    // The source has to be an operand as well.
    DSearchConditionOperand operand = (DSearchConditionOperand)source;
    setStorable(operand.isStorable());
    DProperty[] values = values();
    DProperty[] sourceValues = operand.values();
    // Pairs are matched by index, which relies on values() returning the same order for both
    // objects.
    for (int i = 0; i < values.length; ++i)
      values[i].setStorable(sourceValues[i].isStorable());
  }

  // значения операнда: сохраняется то, что загружено
  private DProperty[] values() {
    // A new array is built on each call, and its fixed order is what doAssign pairs by.
    return new DProperty[] { valueBool, valueInt, valueDouble, valueDateTime, valueString, value };
  }


  protected final DPropertySearchEntry entry = new DPropertySearchEntry(this, "entry", 2);
  /**
   * The field is tied to entry, so it counts as valid only when an entry id is set too.
   */
  protected final DPropertySearchField field = new DPropertySearchField(this, "field", 2, entry);
  protected final DPropertyBool prior = new DPropertyBool(this, "prior", 4098);
  /**
   * Function codes index DSearch.FUNCTION_NAMES.
   */
  protected final DPropertyEnum function = new DPropertyEnum(this, "func", 8421378, DSearch.FUNCTION_NAMES);
  /**
   * As a parameter reference, its DSL spec is parameterId rather than fieldId.
   */
  protected final DPropertySearchField parameter = new DPropertySearchField(this, "parameter", 2, DPropertySearchField.Kind.Parameter);

  protected final DPropertyBool valueBool = new DPropertyBool(this, "valueBool", 32776);
  protected final DPropertyInt valueInt = new DPropertyInt(this, "valueInt", 32776);
  protected final DPropertyDouble valueDouble = new DPropertyDouble(this, "valueDouble", 8);
  protected final DPropertyDateTime valueDateTime = new DPropertyDateTime(this, "valueDateTime", 8);
  protected final DPropertyString valueString = new DPropertyString(this, "valueString", 8);
  protected final DPropertyValue value = new DPropertyValue(this, "value", 8);
}
