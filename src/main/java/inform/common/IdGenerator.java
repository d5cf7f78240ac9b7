package inform.common;

import java.security.SecureRandom;

/**
 * Генератор идентификаторов: целые числа в double (до 2^53), растущие со временем.
 * Старшие биты - миллисекунды с 2000-01-01 UTC, младшие 12 бит - случайный номер экземпляра (4 бита)
 * и счётчик внутри миллисекунды (8 бит), чтобы агенты с общей базой метаданных не выдавали одинаковых id.
 */
public final class IdGenerator {
    private static final long EPOCH_2000 = 946684800000L;
    private static final long INSTANCE = new SecureRandom().nextInt(16);
    private static long lastMs = 0;
    private static int seq = 0;

    private IdGenerator() {
    }

    public static synchronized double genId() {
        long ms = System.currentTimeMillis() - EPOCH_2000;
        if (ms > lastMs) {
            lastMs = ms;
            seq = 0;
        } else if (++seq > 0xFF) {
            // больше 256 id за миллисекунду: занимаем следующую
            lastMs++;
            seq = 0;
        }
        return (double) ((lastMs << 12) | (INSTANCE << 8) | seq);
    }
}
