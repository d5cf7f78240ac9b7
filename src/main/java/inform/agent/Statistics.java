/*
 * Counts client requests and SQL statements in atomic counters; the WithHistory subclass also
 * keeps a bounded ring of per-interval increments that can be written out as a tagged record.
 * Callers feed the counters through addRequest and addSql. A periodic caller passes the current
 * time to trySlice, and write later reports the stored slices that fall within a time window.
 */
package inform.agent;

import inform.adt.taggedio.ByteArrayOutputStream;
import inform.adt.taggedio.TaggedWriter;

import java.io.IOException;
import java.util.concurrent.atomic.AtomicLong;

/**
 * Счётчики нагрузки: запросы клиентов и SQL (количество, время в мс, строки).
 */
public class Statistics {
    public final AtomicLong rqCount = new AtomicLong();
    public final AtomicLong rqTime = new AtomicLong();
    public final AtomicLong sqlCount = new AtomicLong();
    public final AtomicLong sqlTime = new AtomicLong();
    public final AtomicLong sqlRowsFetched = new AtomicLong();
    public final AtomicLong sqlRowsModified = new AtomicLong();

    /** вызывается после каждого изменения счётчиков */
    protected void modified() {
    }

    /**
     * Count and time are updated as two separate atomic steps, so a reader between them can see
     * the new count without its time.
     */
    public void addRequest(long timeMs) {
        rqCount.incrementAndGet();
        rqTime.addAndGet(timeMs);
        modified();
    }

    public void addSql(long timeMs, long rowsFetched, long rowsModified) {
        sqlCount.incrementAndGet();
        sqlTime.addAndGet(timeMs);
        sqlRowsFetched.addAndGet(rowsFetched);
        sqlRowsModified.addAndGet(rowsModified);
        modified();
    }

    /**
     * The order of this snapshot fixes the slice layout: indexes 0..5 map to tags 2..7 in write.
     * Each counter is read separately, so the snapshot is not one atomic moment.
     */
    private long[] values() {
        return new long[]{rqCount.get(), rqTime.get(), sqlCount.get(), sqlTime.get(),
                sqlRowsFetched.get(), sqlRowsModified.get()};
    }

    /**
     * Счётчики с историей: не чаще раза в interval мс trySlice запоминает приращения счётчиков
     * с прошлого среза; хранится не больше capacity последних срезов.
     */
    public static class WithHistory extends Statistics {
        private final long interval;
        private final long[] times;
        private final long[][] slices;
        /**
         * first is the ring slot of the oldest slice and count is how many slices are stored;
         * slots wrap around modulo the capacity.
         */
        private int first, count;
        private long lastSliceTime;
        /**
         * These are the counter values at the previous slice; because they start at zero, the
         * first slice holds the totals since creation.
         */
        private long[] lastValues = new long[6];

        public WithHistory(int capacity, long interval) {
            this.interval = interval;
            times = new long[capacity];
            slices = new long[capacity][];
        }

        public synchronized void trySlice(long time) {
            // lastSliceTime starts at 0, so the first call with a wall-clock time slices at once.
            if (time - lastSliceTime < interval)
                return;
            long[] v = super.values();
            long[] delta = new long[v.length];
            boolean changed = false;
            for (int i = 0; i < v.length; i++) {
                delta[i] = v[i] - lastValues[i];
                changed |= delta[i] != 0;
            }
            // The baseline and the time advance even when nothing changed, so an idle interval is
            // used up but leaves no slice.
            lastValues = v;
            lastSliceTime = time;
            if (!changed)
                return;
            // New slices go into the slot after the newest one. When the ring is full, that slot
            // holds the oldest slice, which is overwritten, and first moves on. Example: capacity
            // 3, first 0, count 3 gives pos 0, and first becomes 1.
            int pos = (first + count) % times.length;
            if (count == times.length)
                first = (first + 1) % times.length;
            else
                count++;
            times[pos] = time;
            slices[pos] = delta;
        }

        /**
         * Пишет срезы за время [from, to) (мс) одной записью с тегом 1: id (тег 1), затем на каждый срез
         * тег 2 с вложенными тегами: 1 время (мс), 2..7 приращения rqCount, rqTime, sqlCount, sqlTime,
         * sqlRowsFetched, sqlRowsModified.
         */
        public synchronized void write(long from, long to, TaggedWriter out, double id) throws IOException {
            ByteArrayOutputStream data = new ByteArrayOutputStream();
            TaggedWriter w = new TaggedWriter(data);
            w.putDouble(1, id);
            // Slices are walked from oldest to newest, so they come out in time order. The range
            // is half-open: a slice stamped exactly at to is left out.
            for (int i = 0; i < count; i++) {
                int pos = (first + i) % times.length;
                if (times[pos] < from || times[pos] >= to)
                    continue;
                // Each slice is built in its own buffer so it can be nested as one raw tag-2 value
                // inside the record.
                ByteArrayOutputStream sliceData = new ByteArrayOutputStream();
                TaggedWriter s = new TaggedWriter(sliceData);
                s.putInt64(1, times[pos]);
                for (int k = 0; k < slices[pos].length; k++)
                    s.putInt64(k + 2, slices[pos][k]);
                s.flush();
                w.putRaw(2, sliceData);
            }
            w.flush();
            // The id and the matching slices go out as one raw tag-1 value; when no slice matches,
            // the record still carries the id.
            out.putRaw(1, data);
        }
    }
}
