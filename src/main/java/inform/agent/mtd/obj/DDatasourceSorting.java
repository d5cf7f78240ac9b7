/*
 * Reads the sort order of a data source from a tagged stream into sort-field items and writes it
 * back. Each 0x2B tag starts a new field whose first path element becomes the field id, and a
 * later 0x2C or 0x2D sets that field's direction. The whole path is kept in fieldPaths so it can
 * be written back as read. Other tags are kept as unhandled items and written before the fields.
 */
package inform.agent.mtd.obj;

import inform.adt.LittleEndian;
import inform.adt.taggedio.TaggedReader;
import inform.adt.taggedio.TaggedWriter;

import java.io.IOException;
import java.util.IdentityHashMap;
import java.util.Map;

/**
 * Сортировка источника данных: поля (путь к полю, тег 0x2B) с направлением (0x2C по возрастанию,
 * 0x2D по убыванию), как в DServerSideDatasourceSorting.
 */
public class DDatasourceSorting extends DArray {

    /**
     * Keyed by the field object itself, so each field keeps the path it was read with.
     */
    private final Map<DDatasourceSortField, int[]> fieldPaths = new IdentityHashMap<>();

    public DDatasourceSorting(DProperty object, String name) {
        super(object, name, 2);
    }

    @Override
    public DProperty getDefaultArrayItem() {
        return new DDatasourceSortField(this);
    }

    @Override
    public void loadTaggedContent(TaggedReader in) throws IOException {
        // Stays null until the first 0x2B, so a direction tag before any path is ignored.
        DDatasourceSortField field = null;
        while (in.next()) {
            switch (in.getCurrentTag()) {
                case 0x2B: {
                    int[] fieldPath = LittleEndian.toIntArray(in.getRaw());
                    field = new DDatasourceSortField(this);
                    properties.add(field);
                    fieldPaths.put(field, fieldPath);
                    // An empty path leaves the field id as it was.
                    if (fieldPath.length > 0)
                        field.fieldId.setValue(fieldPath[0]);
                    break;
                }
                case 0x2C:
                    if (field != null)
                        field.direction.setValue(SORT_DIRECTION_ASCENDING);
                    break;
                case 0x2D:
                    if (field != null)
                        field.direction.setValue(SORT_DIRECTION_DESCENDING);
                    break;
                default:
                    addUnhandled().loadTaggedContent(in);
                    break;
            }
        }
    }

    @Override
    public void storeTaggedContent(TaggedWriter out) throws IOException {
        for (RawObject item : unhandledItems)
            item.storeTaggedContent(out);
        for (DProperty p : properties) {
            if (!(p instanceof DDatasourceSortField))
                continue;
            DDatasourceSortField field = (DDatasourceSortField)p;
            // A field whose id is 0 is not written, nor is its direction.
            if (field.fieldId.value == 0)
                continue;
            int[] path = fieldPaths.get(field);
            // The full path is reused only while its head still matches the id: a path [5, 12]
            // read with id 5 is written as [5, 12], but if the id is changed to 7 it is written as
            // [7].
            if (path != null && path.length > 0 && path[0] == field.fieldId.value)
                out.putIntArray(0x2B, path);
            else
                out.putIntArray(0x2B, new int[] { field.fieldId.value });
            // Any direction other than descending is written as ascending (0x2C).
            out.putEmpty(field.direction.value == SORT_DIRECTION_DESCENDING ? 0x2D : 0x2C);
        }
    }
}
