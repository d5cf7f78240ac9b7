/*
 * Holds one sort key of a datasource: a field id and a direction whose names come from
 * SORT_DIRECTION_NAMES.
 */
package inform.agent.mtd.obj;

/**
 * Поле сортировки источника данных.
 */
public class DDatasourceSortField extends DObject {

    public DDatasourceSortField(DProperty object) {
        super(object, null, PO_ITEM);
    }

    protected final DPropertyInt fieldId = new DPropertyInt(this, "fieldId", PO_INT32);
    protected final DPropertyEnum direction = new DPropertyEnum(this, "direction", PO_INT32 | PO_IF, SORT_DIRECTION_NAMES);
}
