/*
 * Holds the ordered items of a field expression and moves them to and from the tagged format and
 * scripts. load walks the tag stream with one current item: tag 7 starts a new item and every
 * other known tag fills the current one. Tags that arrive before the first tag 7 are therefore
 * dropped. Script arrays and assignment build each item as a DSearchFieldExprItem, and
 * storeTaggedContent writes the items in list order, each starting with its own tag 7.
 */
package inform.agent.mtd.obj.search;

import inform.adt.taggedio.TaggedReader;
import inform.adt.taggedio.TaggedWriter;
import inform.agent.db.sql.engine.FieldExpression;
import inform.agent.db.sql.engine.Function;
import inform.agent.db.types.DataType;
import inform.agent.mtd.obj.DArray;
import inform.agent.mtd.obj.DItem;
import inform.agent.mtd.obj.DProperty;

import java.io.IOException;

import org.mozilla.javascript.ScriptableObject;

public class DSearchFieldExpression extends DArray {

    public DSearchFieldExpression(DProperty object, String name) {
        super(object, name, 2);
    }

    /**
     * The dataType argument decides only how tag 10 is read: BOOLEAN gives a bool, anything else
     * an int. Unknown tags are ignored.
     */
    public void load(TaggedReader in, DataType dataType) throws IOException {
        DSearchFieldExprItem item = null;

        while (in.next()) {
            switch (in.getCurrentTag()) {
                case 4:
                    if (item != null) {
                        item.entry.loadTaggedContent(in);
                    }
                    break;
                case 5:
                    if (item != null) {
                        item.field.loadTaggedContent(in);
                    }
                    break;
                case 6:
                    // A function code is taken only for items whose kind is Function; for other
                    // kinds tag 6 is skipped.
                    if ((item != null) && (item.kind.getValue() == FieldExpression.Kind.Function.toInt())) {
                        item.function.loadTaggedContent(in);
                        // RoundTo and Trunc expose scale to scripts.
                        if ((item.function.getValue() == Function.RoundTo.toInt()) || (item.function.getValue() == Function.Trunc.toInt())) {
                            item.scale.setScriptable(true);
                        }
                    }
                    break;
                case 7:
                    // The item is appended at once, so it stays in the list even if no further
                    // tags follow.
                    item = new DSearchFieldExprItem(this);
                    properties.add(item);
                    item.kind.loadTaggedContent(in);
                    break;
                case 3:
                    if (item != null) {
                        item.braceCount.loadTaggedContent(in);
                    }
                    break;
                case 10:
                    if (item != null) {
                        if (dataType == DataType.BOOLEAN) {
                            item.valueBool.setValue(in.getInt() != 0);
                            item.valueBool.setStorable(true);
                        } else {
                            item.valueInt.loadTaggedContent(in);
                            item.valueInt.setStorable(true);
                        }
                    }
                    break;
                case 11:
                    if (item != null) {
                        item.valueDouble.loadTaggedContent(in);
                        item.valueDouble.setStorable(true);
                    }
                    break;
                case 12:
                    if (item != null) {
                        // Tag 12 goes to the untyped value when the item's dataType is 0, and to
                        // valueString otherwise. This works because tag 18 comes before tag 12 in
                        // the order storeTaggedContent writes.
                        if (item.dataType.getValue() == 0) {
                            item.value.loadTaggedContent(in);
                            item.value.setStorable(true);
                        } else {
                            item.valueString.loadTaggedContent(in);
                            item.valueString.setStorable(true);
                        }
                    }
                    break;
                case 13:
                    if (item != null) {
                        item.valueDateTime.loadTaggedContent(in);
                        item.valueDateTime.setStorable(true);
                    }
                    break;
                case 16:
                    if (item != null) {
                        item.parameter.loadTaggedContent(in);
                    }
                    break;
                case 17:
                    if (item != null) {
                        item.typeCast.loadTaggedContent(in);
                    }
                    break;
                case 18:
                    if (item != null) {
                        item.dataType.loadTaggedContent(in);
                    }
                    break;
                case 15:
                    if (item != null) {
                        item.scale.loadTaggedContent(in);
                        item.scale.setStorable(true);
                    }
                    break;

            }
        }
    }

    @Override
    public DProperty loadScriptArrayItem(Object obj) {
        // Each script array element becomes a new item loaded from that element.
        DSearchFieldExprItem item = new DSearchFieldExprItem(object);
        item.loadScriptValue(obj);
        return item;
    }

    @Override
    public void loadScriptContent(ScriptableObject obj) {
        super.loadScriptContent(obj);
    }

    @Override
    protected void doAssign(DItem source) {
        // Only a source of the same class is copied. Each expression item is copied into a fresh
        // item through assign and appended; other properties are skipped.
        if (checkAssignType(source, getClass())) {
            for (DProperty sourceProperty : ((DSearchFieldExpression) source).properties) {
                if (sourceProperty instanceof DSearchFieldExprItem) {
                    DSearchFieldExprItem sourceItem = (DSearchFieldExprItem)sourceProperty;
                    DSearchFieldExprItem item = new DSearchFieldExprItem(object);
                    item.assign(sourceItem);
                    properties.add(item);
                }
            }
        }
    }

    @Override
    public void storeTaggedContent(TaggedWriter out) throws IOException {
        // Properties that are not expression items are not written.
        for (DProperty p : properties) {
            if (p instanceof DSearchFieldExprItem) {
                p.storeTaggedContent(out);
            }
        }
    }

}
