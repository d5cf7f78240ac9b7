package inform.adt;

/**
 * Чтение и запись чисел в байтовом массиве в порядке little-endian
 * (формат теговых данных и бинарных заголовков МТД).
 */
public final class LittleEndian {

    private LittleEndian() {
    }

    public static byte getByte(byte[] data, int offset) {
        return data[offset];
    }

    public static short getShort(byte[] data, int offset) {
        return (short) ((data[offset] & 0xFF) | (data[offset + 1] & 0xFF) << 8);
    }

    public static int getInt(byte[] data, int offset) {
        return (data[offset] & 0xFF)
                | (data[offset + 1] & 0xFF) << 8
                | (data[offset + 2] & 0xFF) << 16
                | (data[offset + 3] & 0xFF) << 24;
    }

    /** Беззнаковое 32-битное число. */
    public static long getUInt(byte[] data, int offset) {
        return getInt(data, offset) & 0xFFFFFFFFL;
    }

    public static long getLong(byte[] data, int offset) {
        return getUInt(data, offset) | (long) getInt(data, offset + 4) << 32;
    }

    public static double getDouble(byte[] data, int offset) {
        return Double.longBitsToDouble(getLong(data, offset));
    }

    public static void setByte(byte value, byte[] data, int offset) {
        data[offset] = value;
    }

    public static void setShort(short value, byte[] data, int offset) {
        data[offset] = (byte) value;
        data[offset + 1] = (byte) (value >> 8);
    }

    public static void setInteger(int value, byte[] data, int offset) {
        data[offset] = (byte) value;
        data[offset + 1] = (byte) (value >> 8);
        data[offset + 2] = (byte) (value >> 16);
        data[offset + 3] = (byte) (value >> 24);
    }

    public static void setLong(long value, byte[] data, int offset) {
        setInteger((int) value, data, offset);
        setInteger((int) (value >> 32), data, offset + 4);
    }

    public static void setDouble(double value, byte[] data, int offset) {
        setLong(Double.doubleToLongBits(value), data, offset);
    }

    /** Массив int из байтов (по 4 байта на число, неполный хвост отбрасывается). */
    public static int[] toIntArray(byte[] data) {
        int[] result = new int[data.length / 4];
        for (int i = 0; i < result.length; i++)
            result[i] = getInt(data, i * 4);
        return result;
    }

    /** Первые count чисел массива в байтах. */
    public static byte[] intArrayToBinary(int[] values, int count) {
        byte[] result = new byte[count * 4];
        for (int i = 0; i < count; i++)
            setInteger(values[i], result, i * 4);
        return result;
    }

    /** Массив double из байтов (по 8 байт на число, неполный хвост отбрасывается). */
    public static double[] toDoubleArray(byte[] data) {
        double[] result = new double[data.length / 8];
        for (int i = 0; i < result.length; i++)
            result[i] = getDouble(data, i * 8);
        return result;
    }

    public static byte[] doubleArrayToBinary(double[] values) {
        return doubleArrayToBinary(values, values.length);
    }

    /** Первые count чисел массива в байтах. */
    public static byte[] doubleArrayToBinary(double[] values, int count) {
        byte[] result = new byte[count * 8];
        for (int i = 0; i < count; i++)
            setDouble(values[i], result, i * 8);
        return result;
    }

    /**
     * Множество неотрицательных чисел (первые count элементов массива) в виде битовой маски:
     * число n - бит (n % 8) байта n / 8.
     */
    public static byte[] intArrayToPackedBits(int[] values, int count) {
        int max = -1;
        for (int i = 0; i < count; i++)
            max = Math.max(max, values[i]);
        byte[] bits = new byte[(max + 8) / 8];
        for (int i = 0; i < count; i++)
            bits[values[i] >> 3] |= (byte) (1 << (values[i] & 7));
        return bits;
    }

    /** Числа, биты которых установлены в маске (см. intArrayToPackedBits), по возрастанию. */
    public static int[] packedBitsToIntArray(byte[] bits) {
        int count = 0;
        for (byte b : bits)
            count += Integer.bitCount(b & 0xFF);
        int[] result = new int[count];
        int idx = 0;
        for (int n = 0; n < bits.length * 8; n++)
            if ((bits[n >> 3] & (1 << (n & 7))) != 0)
                result[idx++] = n;
        return result;
    }
}
