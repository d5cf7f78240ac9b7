/*
 * Holds one input value of a nested search and writes it as a tagged record. The record is an
 * 8-byte header with id and data type, then the ignored, date function and constant tags, then one
 * value source. The source goes by priority: a parameter binding, else a field binding, else a
 * value array when there is more than one value, else the single value at index 0.
 */
package inform.agent.mtd.obj.search;

import inform.adt.LittleEndian;
import inform.adt.taggedio.TaggedWriter;
import inform.agent.mtd.obj.DObject;
import inform.agent.mtd.obj.DParameter;
import inform.agent.mtd.obj.DPropertyBool;
import inform.agent.mtd.obj.DPropertyEnum;
import inform.agent.mtd.obj.DPropertyInt;
import inform.agent.mtd.obj.DPropertyValues;

import java.io.IOException;

/**
 * Значение входного параметра вложенного поиска: константа, список значений,
 * параметр поиска или поле другого элемента.
 */
public class DSearchEntryParameter extends DObject {
  public DSearchEntryParameter(DSearchEntryParameters object) {
    super(object, null, 32);
    // привязка к полю элемента доступна, только если элемент ее допускает
    entryBind.setScriptable(object.entryBindable);
    fieldBind.setScriptable(object.entryBindable);
  }

  @Override
  public void storeTaggedContent(TaggedWriter out) throws IOException {
    byte[] header = new byte[8];
    LittleEndian.setInteger(id.getValue(), header, 0);
    LittleEndian.setInteger(dataType.getValue(), header, 4);
    out.putRaw(1, header);
    ignored.storeTaggedContentAs(7, out);
    dateFunction.storeTaggedContentAs(9, out);
    constant.storeTaggedContentAs(17, out);
    if (parameterBind.getValue() != 0)
      parameterBind.storeTaggedContentAs(21, out);
    else if (fieldBind.getValue() != 0) {
      // entryBind is written only when fieldBind is nonzero. fieldBind is built against entryBind,
      // so the pair is stored together.
      entryBind.storeTaggedContentAs(32, out);
      fieldBind.storeTaggedContentAs(33, out);
    }
    else if (values.value.size() > 1) {
      // For example, three values with no binding write tag 15 with count 3 and then the three
      // values in order. A single value skips tag 15 and takes the last branch.
      out.putInt32(15, values.value.size()); // массив значений
      for (int index = 0; index < values.value.size(); ++index)
        DParameter.storeTaggedValue(out, values.value, index, dataType.getValue());
    }
    else
      DParameter.storeTaggedValue(out, values.value, 0, dataType.getValue());
  }


  protected final DPropertyInt id = new DPropertyInt(this, "id", 32768);
  protected final DPropertyEnum dataType = new DPropertyEnum(this, "dataType", 32768, 0, DATA_TYPE_VALUES, DATA_TYPE_NAMES);
  protected final DPropertyBool ignored = new DPropertyBool(this, "ignored", 4098, false);
  protected final DPropertyEnum dateFunction = new DPropertyEnum(this, "dateFunction", 33280, DATE_TIME_FUNCTION_NAMES);
  protected final DPropertyInt constant = new DPropertyInt(this, "constant", 33280);
  /**
   * The values are typed by the dataType property, and storeTaggedValue receives dataType's value,
   * so changing dataType changes how each value is written.
   */
  protected final DPropertyValues values = new DPropertyValues(this, "values", dataType);
  protected final DPropertySearchField parameterBind = new DPropertySearchField(this, "parameterBind", 32770, DPropertySearchField.Kind.Parameter);
  protected final DPropertySearchEntry entryBind = new DPropertySearchEntry(this, "entryBind", 2);
  protected final DPropertySearchField fieldBind = new DPropertySearchField(this, "fieldBind", 2, entryBind);
}
