/*
 * Binds one field of the owning entry to a source: a search parameter, a field of another entry,
 * or a literal value. When loaded from a script, the value's data type is first taken from the
 * bound field's descriptor in the entry's table, so the inherited loading reads the value as that
 * type.
 */
package inform.agent.mtd.obj.search;

import inform.adt.taggedio.TaggedWriter;
import inform.agent.db.FieldDescriptor;
import inform.agent.db.TableDescriptor;
import inform.agent.db.types.ValueCaster;
import inform.agent.mtd.obj.DProperty;
import inform.agent.mtd.obj.DPropertyValue;

import java.io.IOException;

import org.mozilla.javascript.ScriptableObject;

public class DSearchFieldBind extends DSearchEntryHolder {
  public DSearchFieldBind(DProperty object, DSearchEntry entry) {
    super(object, null, 32, entry);
  }

  @Override
  public void loadScriptContent(ScriptableObject obj) {
    // If the field id is absent, or the table or field is unknown, the value keeps its current
    // data type.
    if (obj.has(field.getPropName(), null)) {
      int id = ValueCaster.toInt(obj.get(field.getPropName(), null));
      TableDescriptor table = TableDescriptor.getIfExists(field.entry.tableId);
      if (table != null) {
        FieldDescriptor fd = table.getFieldDescriptor(id);
        if (fd != null)
          value.setDataType(fd.getType());
      }
    }
    super.loadScriptContent(obj);
  }

  @Override
  public void storeTaggedContent(TaggedWriter out) throws IOException {
    // The field always goes out at tag 1, then one source: parameter at tag 2 wins over a field
    // bind (tags 4 and 12); otherwise the value is written by type, Integer at 7, String at 9,
    // Double at 8, Date as a double at 10, and anything else as empty tag 11.
    field.storeTaggedContentAs(1, out);
    if (parameterBind.getValue() != 0)
      parameterBind.storeTaggedContentAs(2, out);
    else if (fieldBind.getValue() != 0) {
      fieldBind.storeTaggedContentAs(4, out);
      entryBind.storeTaggedContentAs(12, out);
    }
    else
      switch (value.getType()) {
      default:
        out.putEmpty(11);
        break;

      case Integer:
        out.putInt32(7, ValueCaster.toInt(value.getValue()));
        break;

      case String:
        out.putString(9, ValueCaster.toString(value.getValue()));
        break;

      case Double:
        out.putDouble(8, ValueCaster.toDouble(value.getValue()));
        break;

      case Date:
        out.putDouble(10, ValueCaster.toDouble(value.getValue()));
        break;
      }
  }


  protected final DPropertySearchField field = new DPropertySearchField(this, "field", 0, entry);
  protected final DPropertySearchField parameterBind = new DPropertySearchField(this, "parameterBind", 32770, DPropertySearchField.Kind.Parameter);
  protected final DPropertySearchEntry entryBind = new DPropertySearchEntry(this, "entryBind", 2);
  protected final DPropertySearchField fieldBind = new DPropertySearchField(this, "fieldBind", 2, entryBind);
  protected final DPropertyValue value = new DPropertyValue(this, "value", 0);
}
