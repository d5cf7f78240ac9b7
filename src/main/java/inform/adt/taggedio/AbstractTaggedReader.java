package inform.adt.taggedio;

import inform.adt.DateTime;
import inform.adt.LittleEndian;
import inform.adt.TimeZoneHost;

import java.io.IOException;

/**
 * Чтение данных текущего тега в формате TaggedWriter (little-endian; строки в Cp1251
 * или с меткой 07 0B в UTF-8). Значения читаются из данных тега подряд; переход
 * между тегами выполняет наследник.
 */
public abstract class AbstractTaggedReader {

    /** Нет текущего тега: заголовок еще не прочитан. */
    protected static final int NO_TAG = -1;

    /**
     * Подготовить текущий тег к чтению данных.
     * @throws IOException ошибка чтения заголовка
     */
    protected abstract void beginData() throws IOException;

    /**
     * Прочитать из источника очередные size байт данных текущего тега.
     * @throws IOException ошибка чтения или обрыв данных
     */
    protected abstract void readData(byte[] buffer, int offset, int size) throws IOException;

    public int getCurrentTag() {
        return currentTag;
    }

    /**
     * @return полный размер данных текущего тега
     */
    public int getCurrentTagSize() {
        return currentTagSize;
    }

    public void checkCurrentTag(int tag) throws TaggedReaderException {
        if (currentTag != tag)
            throw new TaggedReaderException("Ожидался тег " + tag + ", прочитан тег " + currentTag);
    }

    public void checkCurrentTag(int tag, int size) throws TaggedReaderException {
        checkCurrentTag(tag);
        if (currentTagSize != size)
            throw new TaggedReaderException("Размер тега " + tag + " равен " + currentTagSize + ", ожидался " + size);
    }

    /**
     * @return непрочитанные данные текущего тега
     */
    public byte[] getRaw() throws IOException {
        beginData();
        byte[] data = new byte[remaining];
        take(data, data.length);
        return data;
    }

    /**
     * Прочитать size байт данных текущего тега в buffer.
     */
    public void getRaw(byte[] buffer, int size) throws IOException {
        beginData();
        take(buffer, size);
    }

    public byte getByte() throws IOException {
        return value(1)[0];
    }

    public boolean getBoolean() throws IOException {
        return getByte() != 0;
    }

    public int getInt() throws IOException {
        return LittleEndian.getInt(value(4), 0);
    }

    public long getUnsignedInt() throws IOException {
        return LittleEndian.getUInt(value(4), 0);
    }

    public long getLong() throws IOException {
        return LittleEndian.getLong(value(8), 0);
    }

    public double getDouble() throws IOException {
        return LittleEndian.getDouble(value(8), 0);
    }

    /**
     * Дата, записанная во времени часового пояса host, во времени сервера.
     */
    public double getDate(TimeZoneHost host) throws IOException {
        return DateTime.toServerTime(getDouble(), host);
    }

    /**
     * Строка в Cp1251 или, с меткой 07 0B, в UTF-8 (как пишет TaggedWriter.putString).
     */
    public String getString() throws IOException {
        byte[] data = getRaw();
        if (data.length >= 2 && data[0] == 0x07 && data[1] == 0x0B)
            return new String(data, 2, data.length - 2, TaggedWriter.UTF8);
        return new String(data, TaggedWriter.ANSI);
    }

    public String getAnsi() throws IOException {
        return new String(getRaw(), TaggedWriter.ANSI);
    }

    public String getUnicode() throws IOException {
        return new String(getRaw(), TaggedWriter.UTF16LE);
    }

    private byte[] value(int size) throws IOException {
        beginData();
        take(scratch, size);
        return scratch;
    }

    private void take(byte[] buffer, int size) throws IOException {
        if (size > remaining)
            throw new TaggedReaderException("В теге " + currentTag + " осталось " + remaining + " байт, требуется " + size);
        readData(buffer, 0, size);
        remaining -= size;
    }

    protected int currentTag = NO_TAG;
    protected int currentTagSize;
    /** Сколько байт данных текущего тега еще не прочитано. */
    protected int remaining;

    private final byte[] scratch = new byte[8];
}
