/*
 * Static helper that treats a null and an empty byte array alike.
 */
package inform.adt;

public final class Memory {
    private Memory() {
    }

    /** Массив отсутствует или пуст. */
    public static boolean isVoid(byte[] data) {
        return data == null || data.length == 0;
    }
}
