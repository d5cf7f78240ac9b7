/*
 * Reads and writes a list of search condition records in the tagged stream. A tag 1 opens a new
 * DSearchConditionItem from a fixed header. The tags that follow, up to the next tag 1, fill that
 * item, mostly through the operand it picks with getOperandToLoad. On store only condition items
 * are written, followed by any tags that were not understood.
 */
package inform.agent.mtd.obj.search;

import inform.adt.LittleEndian;
import inform.adt.taggedio.TaggedReader;
import inform.adt.taggedio.TaggedWriter;
import inform.agent.mtd.obj.DArray;
import inform.agent.mtd.obj.DProperty;
import inform.agent.mtd.obj.DPropertyValue;
import inform.agent.mtd.obj.RawObject;

import java.io.IOException;

/**
 * Условия поиска (where, having, connectBy, startWith): записи условий одна за другой,
 * каждая начинается с тега 1 (скобки, сравнение, логическая операция).
 */
public class DSearchConditions extends DArray {

    public DSearchConditions(DProperty object, String name) {
        super(object, name, 2);
    }

    @Override
    public DProperty getDefaultArrayItem() {
        return new DSearchConditionItem(this);
    }

    @Override
    public void loadTaggedContent(TaggedReader in) throws IOException {
        // Stays null until the first tag 1, so tags before it are kept as unhandled and never
        // reach an item.
        DSearchConditionItem item = null;
        DSearchConditionOperand operand;

        while (in.next()) {
            int tag = in.getCurrentTag();
            if (tag != 1 && item == null) {
                addUnhandled().loadTaggedContent(in);
                continue;
            }
            switch (tag) {
                case 1:
                    // The 12-byte header is three little-endian ints: brace count at offset 0,
                    // comparison at 4 and logical operator at 8.
                    in.checkCurrentTag(1, 12);
                    byte[] header = in.getRaw();
                    item = new DSearchConditionItem(this);
                    add(item);
                    item.braceCount.setValue(LittleEndian.getInt(header, 0));
                    item.compare.setValue(LittleEndian.getInt(header, 4));
                    item.operator.setValue(LittleEndian.getInt(header, 8));
                    break;

                case 2:  // поле элемента или параметр (элемент -1)
                case 10: // то же с prior
                    // Eight bytes: an entry id at offset 0 and a field id at 4, or -1 at 0 and a
                    // parameter id at 4. For example, -1 then 7 sets parameter 7, while 2 then 5
                    // sets entry 2 and field 5.
                    in.checkCurrentTag(tag, 8);
                    byte[] raw = in.getRaw();
                    operand = item.getOperandToLoad();
                    if (LittleEndian.getInt(raw, 0) == -1)
                        operand.parameter.setValue(LittleEndian.getInt(raw, 4));
                    else {
                        operand.entry.setValue(LittleEndian.getInt(raw, 0));
                        operand.field.setValue(LittleEndian.getInt(raw, 4));
                    }
                    // Tag 10 differs from tag 2 only in setting prior.
                    operand.prior.setValue(tag == 10);
                    break;

                case 3:
                    operand = item.getOperandToLoad();
                    operand.valueInt.loadTaggedContent(in);
                    // Value properties are not stored on their own, so each loaded value is
                    // flagged to be written back.
                    operand.valueInt.setStorable(true);
                    break;

                case 4:
                    operand = item.getOperandToLoad();
                    operand.valueDouble.loadTaggedContent(in);
                    operand.valueDouble.setStorable(true);
                    break;

                case 5:
                    operand = item.getOperandToLoad();
                    operand.valueString.loadTaggedContent(in);
                    operand.valueString.setStorable(true);
                    break;

                case 6:
                    operand = item.getOperandToLoad();
                    operand.valueDateTime.loadTaggedContent(in);
                    operand.valueDateTime.setStorable(true);
                    break;

                case 7: // пустое значение
                    operand = item.getOperandToLoad();
                    // Tag 7 carries no value; only the Null type is set.
                    operand.value.setType(DPropertyValue.Type.Null);
                    operand.value.setStorable(true);
                    break;

                case 8:
                    // Here the parameter reference is read as a tagged value rather than from a
                    // raw header.
                    item.getOperandToLoad().parameter.loadTaggedContent(in);
                    break;

                case 11:
                    // The right expression substream is read with the item's data type.
                    item.rightExpression.load(in.getSubStreamReader(), item.dataType);
                    break;

                case 12:
                    item.modificator.loadTaggedContent(in);
                    break;

                case 13:
                    // The function tag always goes to the right operand, whichever operand
                    // getOperandToLoad would pick.
                    item.right.function.loadTaggedContent(in);
                    break;

                default:
                    addUnhandled().loadTaggedContent(in);
                    break;
            }
        }
    }

    @Override
    public void storeTaggedContent(TaggedWriter out) throws IOException {
        // Only DSearchConditionItem entries are written, and unknown tags follow after all of them
        // rather than at their original place.
        for (DProperty property : properties)
            if (property instanceof DSearchConditionItem)
                property.storeTaggedContent(out);
        for (RawObject item : unhandledItems)
            item.storeTaggedContent(out);
    }
}
