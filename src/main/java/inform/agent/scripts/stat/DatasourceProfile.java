/*
 * Counts accesses and records read for one datasource of a task. The counters are synchronized so
 * several threads can update them, and appendTo writes one report line.
 */
package inform.agent.scripts.stat;

/**
 * Статистика одного источника данных задачи: сколько раз к нему обращались и сколько записей прочитано.
 */
public class DatasourceProfile {
    /**
     * The number under which Profile stores this datasource.
     */
    final int uid;
    final double nodeId;
    final double filterId;
    final double moduleId;
    private long accessCount;
    private long recordCount;

    DatasourceProfile(int uid, double nodeId, double filterId, double moduleId) {
        this.uid = uid;
        this.nodeId = nodeId;
        this.filterId = filterId;
        this.moduleId = moduleId;
    }

    public synchronized void addAccessCount() {
        accessCount++;
    }

    public synchronized void incRecordCount() {
        recordCount++;
    }

    synchronized void appendTo(StringBuilder out) {
        // Ids are cast to long so whole numbers print without ".0", for example 15.0 as 15; any
        // fraction is dropped.
        out.append("datasource ").append(uid)
            .append(": table ").append((long) nodeId)
            .append(", search ").append((long) filterId)
            .append(", module ").append((long) moduleId)
            .append(", accesses ").append(accessCount)
            .append(", records ").append(recordCount)
            .append('\n');
    }
}
