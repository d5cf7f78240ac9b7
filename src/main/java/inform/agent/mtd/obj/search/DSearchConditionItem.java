/*
 * Models one condition of a search: a left operand, a comparison, a right operand or expression, a
 * modifier, a brace count and a logical operator joining it to the next condition. Before either
 * output path runs, updateDataType resolves the left operand's data type from a search parameter
 * or from the field of the table behind the referenced entry. That type picks the modifier names
 * and decides whether the modifier is written. storeTaggedContent then writes a fixed 12-byte
 * header, the left operand, the modifier and one form of the right side.
 */
package inform.agent.mtd.obj.search;

import inform.adt.LittleEndian;
import inform.adt.taggedio.TaggedWriter;
import inform.agent.db.FieldDescriptor;
import inform.agent.db.TableDescriptor;
import inform.agent.db.sql.engine.Condition;
import inform.agent.db.types.DataType;
import inform.agent.mtd.obj.DObject;
import inform.agent.mtd.obj.DParameter;
import inform.agent.mtd.obj.DProperty;
import inform.agent.mtd.obj.DPropertyEnum;
import inform.agent.mtd.obj.DPropertyInt;
import inform.agent.mtd.obj.DPropertyValue;

import java.io.IOException;

public class DSearchConditionItem extends DObject {
  public DSearchConditionItem(DProperty object) {
    super(object, null, 288);
  }

  /**
   * dataType is looked up only while it is still null, so the resolution happens once per object,
   * but the left operand's storable flag is refreshed on every call.
   */
  protected void updateDataType() {
    if (dataType == null) {
      // A set parameter takes priority over entry and field; an unknown parameter id gives NONE.
      if (!left.parameter.isDefault()) {
        DParameter p = DSearch.findSearchParameter(this, left.parameter.getValue());
        if (p != null) {
          dataType = DataType.getDataTypeById(p.dataType.getValue());
        }
        else
          dataType = DataType.NONE;
      }
      else {
        // Entry and field must both be set; if either is default the type is NONE.
        if (!left.entry.isDefault() && !left.field.isDefault()) {
          FieldDescriptor field = null;
          // A tableId of 0 means no table, so an entry that is not found, or has tableId 0, leaves
          // field null and the type NONE.
          double tableId = 0;
          DSearchEntryContainer entries = DSearch.findEntryContainer(this);
          if (entries != null) {
            DSearchEntry entry = entries.findEntry(left.entry.getValue());
            if (entry != null)
              tableId = entry.tableId;
          }
          if (tableId != 0.0) {
            TableDescriptor table = TableDescriptor.getIfExists(tableId);
            if (table != null)
              field = table.getFieldDescriptor(left.field.getValue());
          }
          if (field != null)
            dataType = field.getType();
          else
            dataType = DataType.NONE;
        }
        else
          dataType = DataType.NONE;
      }

      // Only boolean, date-time and string types carry a modifier; an integer field, for example,
      // falls to default and its modifier is not written.
      switch (dataType) {
      case BOOLEAN:
        modificator.setMaps(DSearch.BOOL_MODIFICATOR_NAMES);
        modificator.setStorable(true);
        break;

      case DATE_TIME:
        modificator.setMaps(DSearch.DATE_MODIFICATOR_NAMES);
        modificator.setStorable(true);
        break;

      case STRING:
      case UNICODE:
        modificator.setMaps(DSearch.STRING_MODIFICATOR_NAMES);
        modificator.setStorable(true);
        break;

      default:
        modificator.setStorable(false);
        break;
      }
    }

    // With the Expression comparison the left operand is not written at all.
    left.setStorable(compare.getValue() != Condition.Operator.Expression.toInt());
  }

  /**
   * Chooses the operand that receives loaded data: left when its option bit 8 is set, otherwise
   * right, and marks that operand storable so storeTaggedContent writes it.
   */
  public DSearchConditionOperand getOperandToLoad() {
    if (left.checkPropOptions(8)) {
      left.setStorable(true);
      return left;
    }
    right.setStorable(true);
    return right;
  }

  @Override
  public void storeTaggedContent(TaggedWriter out) throws IOException {
    // Must run first, because it sets whether left and modificator are storable.
    updateDataType();

    // Three little-endian 32-bit ints at offsets 0, 4 and 8 (brace count, comparison, operator),
    // written as one raw tag 1.
    byte[] camp = new byte[3 * 4];
    LittleEndian.setInteger(braceCount.getValue(), camp, 0);
    LittleEndian.setInteger(compare.getValue(), camp, 4);
    LittleEndian.setInteger(operator.getValue(), camp, 8);
    out.putRaw(1, camp);

    // *** left value
    camp = new byte[8];
    // An 8-byte pair: a parameter is written as -1 followed by its id, otherwise as entry id then
    // field id; tag 10 replaces tag 2 when prior is set.
    if (left.isStorable()) {
      if (!left.parameter.isDefault()) {
        LittleEndian.setInteger(-1, camp, 0);
        LittleEndian.setInteger(left.parameter.getValue(), camp, 4);
      }
      else {
        LittleEndian.setInteger(left.entry.getValue(), camp, 0);
        LittleEndian.setInteger(left.field.getValue(), camp, 4);
      }
      if (left.prior.getValue())
        out.putRaw(10, camp);
      else
        out.putRaw(2, camp);
    }

    // *** modificator
    modificator.storeTaggedContentAs(12, out);

    // A non-default expression replaces every other form of the right side.
    if (!rightExpression.isDefault())
      rightExpression.storeTaggedContentAsStream(11, out);
    else {
      // These steps change the object itself before writing: a set parameter clears entry and
      // field, and entry -1 is the parameter marker, so its field slot becomes the parameter id
      // (entry -1, field 5 becomes parameter 5).
      if (!right.parameter.isDefault()) {
        right.entry.setValue(0);
        right.field.setValue(0);
      }

      if (right.entry.getValue() == -1) {
        right.parameter.setValue(right.field.getValue());
        right.entry.setValue(0);
        right.field.setValue(0);
      }

      // Reuses the 8-byte buffer from the left operand and writes it the same way, followed by the
      // function at tag 13.
      if (!right.entry.isDefault()) {
        // *** right: entry & field
        LittleEndian.setInteger(right.entry.getValue(), camp, 0);
        LittleEndian.setInteger(right.field.getValue(), camp, 4);
        if (right.prior.getValue())
          out.putRaw(10, camp);
        else
          out.putRaw(2, camp);
        right.function.storeTaggedContentAs(13, out);
      }
      else if (!right.parameter.isDefault()) {
        // ***right: parameter
        right.parameter.storeTaggedContentAs(8, out);
      }
      else if (right.value.isStorable() || right.valueBool.isStorable() || right.valueInt.isStorable() || right.valueDouble.isStorable() || right.valueDateTime.isStorable() || right.valueString.isStorable()) {
        // Only the first storable value kind in this order is written; a general value of type
        // Null goes out as empty tag 7, the same tag used when nothing is set.
        if (right.value.isStorable()) {
          // *** right: general value
          if (right.value.getType() == DPropertyValue.Type.Null)
            out.putEmpty(7);
          else
            right.value.storeTaggedContentAs(5, out);
        }
        else if (right.valueBool.isStorable()) {
          // *** right: value
          out.putInt32(3, right.valueBool.getValue() ? 1 : 0);
        }
        else if (right.valueInt.isStorable()) {
          // *** right: value
          right.valueInt.storeTaggedContentAs(3, out);
        }
        else if (right.valueDouble.isStorable()) {
          // *** right: value
          right.valueDouble.storeTaggedContentAs(4, out);
        }
        else if (right.valueDateTime.isStorable()) {
          // *** right: value
          right.valueDateTime.storeTaggedContentAs(6, out);
        }
        else if (right.valueString.isStorable()) {
          // *** right: string
          right.valueString.storeTaggedContentAs(5, out);
        }
      }
      else {
        // *** right: empty
        out.putEmpty(7);
      }
    }
  }

  @Override
  public int storeTextContent(int tabSize, StringBuilder s, int charsOnLineCount, boolean forceBreak) {
    // Resolves the type first so the modifier's storable flag is current for the inherited text
    // output.
    updateDataType();
    return super.storeTextContent(tabSize, s, charsOnLineCount, forceBreak);
  }


  /**
   * Null until updateDataType has resolved it; it is never reset here.
   */
  protected DataType dataType = null;
  protected final DPropertyInt braceCount = new DPropertyInt(this, "braceCount", 32770);
  protected final DPropertyEnum operator = new DPropertyEnum(this, "operator", 8421378, DSearch.LOGICAL_OPERATOR_NAMES);
  protected final DSearchConditionOperand left = new DSearchConditionOperand(this, "left");
  protected final DPropertyEnum compare = new DPropertyEnum(this, "compare", 8421378, DSearch.COMPARE_OPERATOR_NAMES);
  protected final DSearchConditionOperand right = new DSearchConditionOperand(this, "right");
  protected final DSearchFieldExpression rightExpression = new DSearchFieldExpression(this, "rightExpression");
  protected final DPropertyEnum modificator = new DPropertyEnum(this, "modificator", 32778, DSearch.DATE_MODIFICATOR_NAMES);
}
