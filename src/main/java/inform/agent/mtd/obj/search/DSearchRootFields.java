/*
 * Holds the output fields of a search root, each a DSearchRootField with a field id, aggregate
 * function and an expression of DSearchFieldExprItem items. loadTaggedContent reads a flat tag
 * stream while tracking a current field and a current item. Tag 1 starts a field, tag 7 starts an
 * item within it, and the other tags fill whichever is current. find looks a field up by id, and
 * storeTaggedContent writes the fields in list order.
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

public class DSearchRootFields extends DArray {

    public DSearchRootFields(DSearchRoot root, String name) {
        this(root, name, 0);
    }

    public DSearchRootFields(DSearchRoot root, String name, int propOptions) {
        super(root, name, propOptions);
    }

    /**
     * Returns the first field with a matching id, or null when none matches.
     */
    public DSearchRootField find(int fieldId) {
        for (DProperty property : properties) {
            if (property instanceof DSearchRootField) {
                DSearchRootField field = (DSearchRootField) property;
                if (field.fieldId.getValue() == fieldId) {
                    return field;
                }
            }
        }
        return null;
    }

    @Override
    public void loadTaggedContent(TaggedReader in) throws IOException {
        // The parent is cast to DSearchRoot to reach its search, whose root table id is given to
        // every field read here.
        DSearch search = ((DSearchRoot) object).search;
        DSearchRootField field = null;
        DSearchFieldExprItem item = null;

        while (in.next()) {
            switch (in.getCurrentTag()) {
                case 1:
                    // A new field resets the current item, so later item tags never reach the
                    // previous field's expression.
                    field = new DSearchRootField(this);
                    item = null;
                    field.fieldId.loadTaggedContent(in);
                    field.tableId.setValue(search.getRootTableId());
                    add(field);
                    break;
                case 2:
                    if (field != null) {
                        field.aggregativeFunction.loadTaggedContent(in);
                    }
                    break;
                case 3:
                    if (field != null) {
                        // A brace count that comes before any tag 7 creates an implicit Field-kind
                        // item. A stream such as 1, 3, 4, 5 therefore still yields one expression
                        // item.
                        if (item == null) {
                            item = new DSearchFieldExprItem(field);
                            item.kind.setValue(FieldExpression.Kind.Field.toInt());
                            field.expression.add(item);
                        }
                        item.braceCount.loadTaggedContent(in);
                    }
                    break;
                case 7:
                    // Item tags that arrive before any field are dropped.
                    if (field != null) {
                        item = new DSearchFieldExprItem(field);
                        field.expression.add(item);
                        item.kind.loadTaggedContent(in);
                    }
                    break;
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
                    if ((item != null) && (item.kind.getValue() == FieldExpression.Kind.Function.toInt())) {
                        item.function.loadTaggedContent(in);
                        if ((item.function.getValue() == Function.RoundTo.toInt()) || (item.function.getValue() == Function.Trunc.toInt())) {
                            item.scale.setScriptable(true);
                        }
                    }
                    break;
                case 16:
                    if (item != null) {
                        item.parameter.loadTaggedContent(in);
                    }
                    break;
                // Tags 14 and 10 are read the same way: as a bool when the item's dataType is
                // BOOLEAN, else as an int. The type comes from the item, so it applies only if tag
                // 18 came earlier.
                case 14:
                case 10:
                    if (item != null) {
                        if (item.dataType.getValue() == DataType.BOOLEAN.toInt()) {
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
                        // A dataType of 0 routes the string to the untyped value, any other to
                        // valueString.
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
        // Each script element becomes a new field loaded from that element.
        DSearchRootField field = new DSearchRootField(this);
        field.loadScriptValue(obj);
        return field;
    }

    @Override
    protected void doAssign(DItem source) {
        // Only a source of the same class is copied; each root field is copied into a fresh field
        // and appended.
        if (checkAssignType(source, getClass())) {
            for (DProperty sourceProperty : ((DSearchRootFields) source).properties) {
                if (sourceProperty instanceof DSearchRootField) {
                    DSearchRootField sourceField = (DSearchRootField)sourceProperty;
                    DSearchRootField field = new DSearchRootField(this);
                    field.assign(sourceField);
                    properties.add(field);
                }
            }
        }
    }

    @Override
    public void storeTaggedContent(TaggedWriter out) throws IOException {
        // Only root fields are written, and each writes its own tags.
        for (DProperty p : properties) {
            if (p instanceof DSearchRootField) {
                p.storeTaggedContent(out);
            }
        }
    }

}
