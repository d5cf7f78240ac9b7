package inform.common;

import java.util.Arrays;
import java.util.Base64;

/**
 * Представление двоичных данных строкой Base64.
 */
public class Base64BinString {
    public static String Encode(byte[] data) {
        return Encode(data, data.length);
    }

    /** Кодирует первые size байт массива. */
    public static String Encode(byte[] data, int size) {
        return Base64.getEncoder().encodeToString(size == data.length ? data : Arrays.copyOf(data, size));
    }

    /** Переводы строк и прочие символы вне алфавита Base64 пропускаются. */
    public static byte[] Decode(String value) {
        if (value == null)
            return null;
        return Base64.getMimeDecoder().decode(value);
    }
}
