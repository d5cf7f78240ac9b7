/*
 * Converts short, int and long values to and from bytes at a given array offset, most significant
 * byte first. The long methods split the value into two int calls: the high half at offset, the
 * low half at offset + 4.
 */
package inform.adt;

/**
 * Чтение и запись чисел в байтовом массиве в порядке big-endian (сетевой порядок).
 */
public final class BigEndian {

    private BigEndian() {
    }

    public static short getShort(byte[] data, int offset) {
        // Masking each byte with 0xFF drops sign extension, so bytes 0x12, 0xFF read as 0x12FF.
        return (short) ((data[offset] & 0xFF) << 8 | (data[offset + 1] & 0xFF));
    }

    public static int getInt(byte[] data, int offset) {
        return (data[offset] & 0xFF) << 24
                | (data[offset + 1] & 0xFF) << 16
                | (data[offset + 2] & 0xFF) << 8
                | (data[offset + 3] & 0xFF);
    }

    public static long getLong(byte[] data, int offset) {
        // Masking the low int keeps a negative low half from setting the upper 32 bits.
        return (long) getInt(data, offset) << 32 | (getInt(data, offset + 4) & 0xFFFFFFFFL);
    }

    public static void setShort(short value, byte[] data, int offset) {
        data[offset] = (byte) (value >> 8);
        data[offset + 1] = (byte) value;
    }

    public static void setInteger(int value, byte[] data, int offset) {
        data[offset] = (byte) (value >> 24);
        data[offset + 1] = (byte) (value >> 16);
        data[offset + 2] = (byte) (value >> 8);
        data[offset + 3] = (byte) value;
    }

    public static void setLong(long value, byte[] data, int offset) {
        setInteger((int) (value >> 32), data, offset);
        setInteger((int) value, data, offset + 4);
    }
}
