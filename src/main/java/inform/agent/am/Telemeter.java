package inform.agent.am;

import inform.adt.taggedio.ByteArrayOutputStream;
import inform.adt.taggedio.TaggedWriter;

import java.io.IOException;
import java.util.concurrent.atomic.AtomicInteger;

/**
 * Телеметрия для агента управления (AM): сведения о выполняющихся заданиях и соединениях.
 */
public final class Telemeter {
    public static final int TAG_JOB = 1;

    private static final AtomicInteger ids = new AtomicInteger();

    private Telemeter() {
    }

    /** идентификатор наблюдаемого объекта, уникальный в процессе */
    public static int genId() {
        return ids.incrementAndGet();
    }

    /**
     * Сбор одного среза телеметрии в поток с тегами; time() - момент среза (мс от 1970).
     */
    public static class Gatherer {
        private final TaggedWriter out;
        private final long time = System.currentTimeMillis();

        public Gatherer(TaggedWriter out) {
            this.out = out;
        }

        public long time() {
            return time;
        }

        /**
         * Выполняющееся задание: запись TAG_JOB с вложенными тегами 1 id, 2 длительность (мс), 3 пульс,
         * 4 важное, 5 состояние, 6 имя потока (если есть).
         */
        public void job(int id, long duration, int pulse, boolean important, String state, Thread thread)
                throws IOException {
            ByteArrayOutputStream data = new ByteArrayOutputStream();
            TaggedWriter w = new TaggedWriter(data);
            w.putInt32(1, id);
            w.putInt64(2, duration);
            w.putInt32(3, pulse);
            w.putBool(4, important);
            w.putAnsi(5, state);
            if (thread != null)
                w.putString(6, thread.getName());
            w.flush();
            out.putRaw(TAG_JOB, data);
        }
    }
}
