package inform.agent;

import java.util.concurrent.atomic.AtomicIntegerFieldUpdater;

public final class AtomicUtils {
    private AtomicUtils() {
    }

    /**
     * Поднимает поле-максимум max объекта obj до value без блокировок. Если максимум успели изменить
     * другие потоки, сравнение повторяется с учётом текущего значения счётчика current.
     */
    public static <T> void updateMaximum(AtomicIntegerFieldUpdater<T> max, int value,
                                         AtomicIntegerFieldUpdater<T> current, T obj) {
        for (;;) {
            int m = max.get(obj);
            if (value <= m || max.compareAndSet(obj, m, value))
                return;
            value = Math.max(value, current.get(obj));
        }
    }
}
