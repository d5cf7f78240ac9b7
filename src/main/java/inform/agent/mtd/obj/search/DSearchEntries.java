package inform.agent.mtd.obj.search;

import inform.adt.LittleEndian;
import inform.adt.taggedio.ByteArrayOutputStream;
import inform.adt.taggedio.TaggedReader;
import inform.adt.taggedio.TaggedWriter;
import inform.agent.db.sql.engine.SearchEntry;
import inform.agent.mtd.obj.DArray;
import inform.agent.mtd.obj.DProperty;
import inform.agent.mtd.obj.RawObject;

import java.io.IOException;
import java.util.ArrayList;

/**
 * Элементы поиска (таблицы, вложенные поиски), присоединенные к элементу, или элементы корня запроса.
 * <p>
 * В потоке каждый элемент - запись, начинающаяся с тега 1 (id, вид элемента, узел); за записью
 * элемента следуют записи присоединенных к нему элементов, которые ссылаются на него тегом 3 (link).
 */
public class DSearchEntries extends DArray {

    public DSearchEntries(DProperty object, String name) {
        super(object, name, 2);
    }

    /**
     * Загрузить записи элементов из потока. Первая запись загружается в rootEntry, если он задан.
     * Элемент присоединяется к последнему из загруженных до него элементов, на которые он может
     * ссылаться (предшествующий элемент и его предки), с id, равным его link; если такого нет -
     * к rootEntry или, без rootEntry, в список entries с владельцем owner. Элементы других потоков
     * корня root родителями не становятся: так сохраненный поток загружается в те же элементы.
     */
    public static void loadEntries(DSearchEntry rootEntry, DSearchRoot root, DSearchEntry owner, DSearchEntries entries,
            TaggedReader in) throws IOException {
        // последний загруженный элемент и его предки
        ArrayList<DSearchEntry> path = new ArrayList<>();

        while (in.next()) {
            if (in.getCurrentTag() != 1) { // тег вне записи элемента
                (entries != null ? entries : rootEntry).addUnhandled().loadTaggedContent(in);
                continue;
            }

            DSearchEntry entry;
            byte[] tags;
            if (path.isEmpty() && rootEntry != null) {
                rootEntry.loadTaggedContent(in);
                tags = readRecordTags(in);
                entry = rootEntry;
            } else {
                in.checkCurrentTag(1, 16);
                byte[] header = in.getRaw();
                tags = readRecordTags(in);
                int link = findLink(tags);
                int index = path.size() - 1;
                while (index >= 0 && path.get(index).id.getValue() != link)
                    --index;
                if (index < 0 && rootEntry != null)
                    index = 0;
                while (path.size() > index + 1)
                    path.remove(path.size() - 1);

                DSearchEntry parent = index >= 0 ? path.get(index) : null;
                DSearchEntries list = parent != null ? parent.entries : entries;
                entry = list.newEntry(parent != null ? parent : owner, header);
                list.add(entry);
            }
            path.add(entry);
            loadRecordTags(entry, tags);
        }
    }

    // теги записи элемента после тега 1: до следующего тега 1 или до конца потока
    private static byte[] readRecordTags(TaggedReader in) throws IOException {
        ByteArrayOutputStream data = new ByteArrayOutputStream();
        TaggedWriter out = new TaggedWriter(data);
        while (in.next()) {
            if (in.getCurrentTag() == 1) {
                in.tagback();
                break;
            }
            in.transferTag(out);
        }
        out.flush();
        return data.toByteArray();
    }

    // link записи элемента, 0 - не присоединен
    private static int findLink(byte[] tags) throws IOException {
        TaggedReader in = new TaggedReader(tags);
        while (in.next())
            if (in.getCurrentTag() == 3)
                return in.getInt();
        return 0;
    }

    private static void loadRecordTags(DSearchEntry entry, byte[] tags) throws IOException {
        TaggedReader in = new TaggedReader(tags);
        while (in.next())
            entry.loadTaggedContent(in);
    }

    /*
     * Элемент по заголовку записи (id, вид, узел). У вложенного поиска корневая таблица
     * пока не известна (0): ее находит DSearchDatasourceEntry.updateParametersList.
     */
    private DSearchDatasourceEntry newEntry(DSearchEntry owner, byte[] header) {
        int id = LittleEndian.getInt(header, 0);
        double nodeId = LittleEndian.getDouble(header, 8);
        if (LittleEndian.getInt(header, 4) != SearchEntry.Kind.Find.typeId)
            return new DSearchDatasourceEntry(this, owner, id, nodeId);
        DSearchDatasourceEntry entry = newEntry(owner);
        entry.id.setValue(id);
        entry.node.setValue(nodeId);
        return entry;
    }

    // привязка параметров к полям других элементов доступна элементам, присоединенным к элементу
    private DSearchDatasourceEntry newEntry(DSearchEntry owner) {
        return new DSearchDatasourceEntry(this, owner, object instanceof DSearchEntry);
    }

    @Override
    public DProperty getDefaultArrayItem() {
        return newEntry(object instanceof DSearchEntry ? (DSearchEntry)object : null);
    }

    /**
     * Элемент из скрипта; вид элемента (таблица или поиск) определяется его узлом.
     */
    @Override
    public DProperty loadScriptArrayItem(Object item) {
        DSearchDatasourceEntry entry = (DSearchDatasourceEntry)super.loadScriptArrayItem(item);
        entry.updateParametersList();
        if (entry.tableId == 0.0)
            entry.tableId = entry.node.getValue();
        return entry;
    }

    @Override
    public void storeTaggedContent(TaggedWriter out) throws IOException {
        for (RawObject item : unhandledItems)
            item.storeTaggedContent(out);
        for (DProperty property : properties)
            if (property instanceof DSearchEntry)
                property.storeTaggedContent(out);
    }
}
