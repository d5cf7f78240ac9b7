package inform.agent.mtd;

import inform.adt.taggedio.TaggedReader;

import java.io.IOException;
import java.nio.ByteBuffer;
import java.nio.ByteOrder;
import java.util.ArrayList;

/**
 * Список доступа узла. Двоичное представление - последовательность записей по 12 байт
 * (little-endian): double id учётной записи, int маска прав.
 */
public class Acl {
    private static final int ENTRY_SIZE = 12;

    //Загрузить список из текущего тэга
    public void load(TaggedReader in) throws IOException {
        entries.clear();
        ByteBuffer data = ByteBuffer.wrap(in.getRaw()).order(ByteOrder.LITTLE_ENDIAN);
        while (data.remaining() >= ENTRY_SIZE)
            entries.add(new AclEntry(data.getDouble(), data.getInt()));
    }

    //Полный доступ для всех пользователей
    public void setAllUserFullControl() {
        entries.clear();
        entries.add(new AclEntry(0, -1));
    }

    public boolean isEmpty() {
        return entries.isEmpty();
    }

    //Заменить (или добавить) права учётной записи из aclEntry
    public void replace(AclEntry aclEntry) {
        for (int i = 0; i < entries.size(); i++) {
            if (entries.get(i).accountId == aclEntry.accountId) {
                entries.set(i, aclEntry);
                return;
            }
        }
        entries.add(aclEntry);
    }

    public byte[] getContent() throws IOException {
        ByteBuffer data = ByteBuffer.allocate(entries.size() * ENTRY_SIZE).order(ByteOrder.LITTLE_ENDIAN);
        for (AclEntry entry : entries)
            data.putDouble(entry.accountId).putInt(entry.mask);
        return data.array();
    }

    private final ArrayList<AclEntry> entries = new ArrayList<>();
}
