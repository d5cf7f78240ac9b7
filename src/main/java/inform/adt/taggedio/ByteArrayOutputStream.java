package inform.adt.taggedio;

/**
 * Буфер в памяти, дающий доступ к своему массиву без копирования
 * (для записи накопленных данных тегом: TaggedWriter.putRaw(tag, stream)).
 */
public class ByteArrayOutputStream extends java.io.ByteArrayOutputStream {

    public ByteArrayOutputStream() {
    }

    public ByteArrayOutputStream(int size) {
        super(size);
    }

    /**
     * Внутренний массив буфера; данными являются первые size() байт.
     * Действителен до следующей записи в буфер.
     */
    public byte[] internalBuffer() {
        return buf;
    }
}
