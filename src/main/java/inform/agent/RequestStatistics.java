package inform.agent;

/**
 * Периодические срезы статистики запросов: не реже раза в SLICE_INTERVAL пишет в журнал
 * приращения счетчиков {@link Core#stat} (запросы клиентов и SQL) за время с прошлого среза.
 */
public final class RequestStatistics {
    private static final long SLICE_INTERVAL = 10 * 60 * 1000L;

    // начало текущего среза (мс от 1970): сначала - старт процесса, когда счетчики были нулевыми
    private static long sliceStart = System.currentTimeMillis() - Core.clock();
    private static final long[] last = new long[6];

    private RequestStatistics() {
    }

    public static synchronized void sliceIfTimeout(long time) {
        if (time - sliceStart >= SLICE_INTERVAL)
            slice(time, false);
    }

    /**
     * Завершает срез в момент time (мс от 1970) и пишет его в журнал.
     *
     * @param force писать и срез без запросов (последний срез при остановке)
     */
    public static synchronized void slice(long time, boolean force) {
        Statistics s = Core.stat;
        long[] v = {s.rqCount.get(), s.rqTime.get(), s.sqlCount.get(), s.sqlTime.get(),
                s.sqlRowsFetched.get(), s.sqlRowsModified.get()};
        long[] d = new long[v.length];
        boolean changed = false;
        for (int i = 0; i < v.length; i++) {
            d[i] = v[i] - last[i];
            changed |= d[i] != 0;
            last[i] = v[i];
        }
        if (changed || force)
            Core.logger.info("RQSTAT {} s: rq(cnt:{},t:{},avg:{});sql(cnt:{},t:{},avg:{},f:{},m:{})",
                    (time - sliceStart) / 1000, d[0], d[1], d[0] == 0 ? 0 : d[1] / d[0],
                    d[2], d[3], d[2] == 0 ? 0 : d[3] / d[2], d[4], d[5]);
        sliceStart = time;
    }
}
