package inform.adt.taggedio;

import inform.adt.LittleEndian;

import java.io.ByteArrayInputStream;
import java.io.EOFException;
import java.io.IOException;
import java.io.InputStream;

/**
 * Последовательное чтение теговых данных, записанных TaggedWriter.
 * <p>
 * next() делает текущим следующий тег (непрочитанные данные прежнего пропускаются) и
 * возвращает false в конце данных или на теге CoreTags.TAG_EOF. Значения без номера тега
 * читаются из данных текущего тега; до первого next() текущим становится первый тег.
 * Формы с номером тега (getDouble(tag) и т.п.) берут текущий тег, если у него этот номер,
 * иначе переходят к следующему, который обязан иметь этот номер (иначе TaggedReaderException).
 * skip() пропускает текущий тег, а tagback() возвращает текущий тег в поток: в обоих случаях
 * следующий next() отдаст тег, ставший текущим, еще раз не продвигаясь.
 * Вложенный поток - тег CoreTags.TAG_STREAM, обычно следующий за тегом-меткой.
 */
public class TaggedReader extends AbstractTaggedReader {

    public TaggedReader(InputStream stream) {
        this.stream = stream;
        this.available = -1;
    }

    /**
     * @param size число байт теговых данных в потоке
     */
    public TaggedReader(InputStream stream, int size) {
        this.stream = stream;
        this.available = size;
    }

    public TaggedReader(byte[] data) {
        this(new ByteArrayInputStream(data), data.length);
    }

    /**
     * Есть ли тег среди тегов верхнего уровня данных; поврежденная часть данных не просматривается.
     */
    public static boolean containsTag(int tag, byte[] data) {
        if (data == null)
            return false;
        TaggedReader reader = new TaggedReader(data);
        try {
            while (reader.next())
                if (reader.currentTag == tag)
                    return true;
        } catch (IOException e) {
            // дальше повреждения тег не ищется
        }
        return false;
    }

    /**
     * Перейти к следующему тегу.
     * @return false в конце данных
     */
    public boolean next() throws IOException {
        if (pending)
            pending = false;
        else
            advance();
        return currentTag != CoreTags.TAG_EOF;
    }

    /**
     * Перейти к следующему тегу.
     * @return номер тега, CoreTags.TAG_EOF в конце данных
     */
    public int getNextTag() throws IOException {
        next();
        return currentTag;
    }

    public void skipNextTag() throws IOException {
        next();
    }

    /**
     * Пропустить текущий тег: текущим становится следующий, и next() отдаст его же.
     */
    public void skip() throws IOException {
        advance();
        pending = true;
    }

    /**
     * Вернуть текущий тег в поток: next() отдаст его еще раз.
     */
    public void tagback() {
        pending = true;
    }

    /**
     * Встать на тег tag (см. описание класса).
     */
    public void get(int tag) throws IOException {
        if (currentTag != tag && !pending)
            advance();
        pending = false;
        checkCurrentTag(tag);
    }

    /**
     * Прочитать size байт данных тега tag в buffer.
     */
    public void get(int tag, byte[] buffer, int size) throws IOException {
        get(tag);
        getRaw(buffer, size);
    }

    public byte[] getRaw(int tag) throws IOException {
        get(tag);
        return getRaw();
    }

    public int getInt(int tag) throws IOException {
        get(tag);
        return getInt();
    }

    public double getDouble(int tag) throws IOException {
        get(tag);
        return getDouble();
    }

    /**
     * Идентификатор узла, на который ссылается текущий тег-метка: он записан
     * в следующем теге CoreTags.TAG_NODE_REF.
     */
    public double getNodeID() throws IOException {
        skip();
        return getDouble(CoreTags.TAG_NODE_REF);
    }

    /**
     * @return данные текущего тега как поток
     */
    public InputStream getStream() throws IOException {
        return new ByteArrayInputStream(getRaw());
    }

    /**
     * @return чтение вложенных тегов из данных текущего тега
     */
    public TaggedReader getStreamReader() throws IOException {
        return new TaggedReader(getRaw());
    }

    public TaggedReader getStreamReader(int tag) throws IOException {
        return new TaggedReader(getRaw(tag));
    }

    /**
     * @return данные вложенного потока (тега CoreTags.TAG_STREAM)
     */
    public byte[] getSubStreamData() throws IOException {
        return getRaw(CoreTags.TAG_STREAM);
    }

    public InputStream getSubStream() throws IOException {
        return new ByteArrayInputStream(getSubStreamData());
    }

    public TaggedReader getSubStreamReader() throws IOException {
        return new TaggedReader(getSubStreamData());
    }

    /**
     * Переписать текущий тег (его непрочитанные данные) в out.
     */
    public void transferTag(TaggedWriter out) throws IOException {
        byte[] data = getRaw();
        out.putRaw(currentTag, data);
    }

    @Override
    protected void beginData() throws IOException {
        if (currentTag == NO_TAG)
            advance();
        pending = false;
    }

    @Override
    protected void readData(byte[] buffer, int offset, int size) throws IOException {
        if (stream.readNBytes(buffer, offset, size) < size)
            throw overflow();
        consumed(size);
    }

    // пропустить остаток данных текущего тега и прочитать заголовок следующего;
    // конец данных не проходится
    private void advance() throws IOException {
        if (currentTag == CoreTags.TAG_EOF)
            return;
        if (remaining > 0) {
            try {
                stream.skipNBytes(remaining);
            } catch (EOFException e) {
                throw overflow();
            }
            consumed(remaining);
            remaining = 0;
        }
        readHeader();
    }

    private void readHeader() throws IOException {
        currentTagSize = 0;
        int first = available == 0 ? -1 : stream.read();
        if (first <= CoreTags.TAG_EOF) {
            currentTag = CoreTags.TAG_EOF;
            return;
        }
        consumed(1);
        int size;
        if (first == CoreTags.TAG_LONG) {
            readHeaderBytes(5);
            currentTag = header[0] & 0xFF;
            size = LittleEndian.getInt(header, 1);
        } else {
            readHeaderBytes(1);
            currentTag = first;
            size = header[0] & 0xFF;
        }
        if (size < 0 || (available >= 0 && size > available))
            throw new TaggedReaderSizeOverflowException("Размер тега " + currentTag + " (" + size
                    + ") больше остатка данных" + (available >= 0 ? " (" + available + ")" : ""));
        currentTagSize = remaining = size;
    }

    private void readHeaderBytes(int size) throws IOException {
        if ((available >= 0 && available < size) || stream.readNBytes(header, 0, size) < size)
            throw new TaggedReaderException("Оборван заголовок тега");
        consumed(size);
    }

    private TaggedReaderSizeOverflowException overflow() {
        return new TaggedReaderSizeOverflowException("Данные тега " + currentTag + " (" + currentTagSize
                + " байт) обрываются раньше конца");
    }

    private void consumed(long size) {
        if (available >= 0)
            available -= size;
    }

    private final InputStream stream;
    /** Остаток данных в потоке, -1 - неизвестен. */
    private long available;
    /** Текущий тег должен быть отдан следующим next(). */
    private boolean pending;
    private final byte[] header = new byte[5];
}
