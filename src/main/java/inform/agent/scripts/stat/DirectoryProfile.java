/*
 * Collects, for one directory, the number of accesses, database requests, their total time and the
 * records read. All updates are synchronized, and appendTo writes one report line.
 */
package inform.agent.scripts.stat;

/**
 * Статистика справочника (выборки записей по ссылкам) задачи: обращения, запросы к БД, их время и прочитанные записи.
 */
public class DirectoryProfile {
    final double nodeId;
    final double moduleId;
    private long accessCount;
    private long requestCount;
    /**
     * Running sum of the milliseconds passed to addRequestTime.
     */
    private long requestTime;
    private long recordCount;

    DirectoryProfile(double nodeId, double moduleId) {
        this.nodeId = nodeId;
        this.moduleId = moduleId;
    }

    public synchronized void addAccessCount() {
        accessCount++;
    }

    public synchronized void addRequestCount() {
        requestCount++;
    }

    /** @param ms время запроса, мс */
    public synchronized void addRequestTime(long ms) {
        requestTime += ms;
    }

    public synchronized void addRecordCount(int count) {
        recordCount += count;
    }

    synchronized void appendTo(StringBuilder out) {
        // Example line: "directory: table 12, module 3, accesses 5, requests 2 (40 ms), records
        // 7".
        out.append("directory: table ").append((long) nodeId)
            .append(", module ").append((long) moduleId)
            .append(", accesses ").append(accessCount)
            .append(", requests ").append(requestCount)
            .append(" (").append(requestTime).append(" ms)")
            .append(", records ").append(recordCount)
            .append('\n');
    }
}
