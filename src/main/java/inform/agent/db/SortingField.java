package inform.agent.db;

/**
 * Поле сортировки набора данных.
 */
public class SortingField
{
    public final TableDescriptor table;
    /** способ сортировки пустых значений */
    public final int nullSortKind;
    /** поле таблицы (первое в пути) */
    public final FieldDescriptor field;
    public final SortDirection direction;
    /** идентификаторы полей пути: поле таблицы, затем поля справочников, на которые оно ссылается */
    public final int[] fieldPath;

    public SortingField(TableDescriptor table, int nullSortKind, FieldDescriptor field, SortDirection direction, int[] fieldPath)
    {
        this.table = table;
        this.nullSortKind = nullSortKind;
        this.field = field;
        this.direction = direction;
        this.fieldPath = fieldPath;
    }
}
