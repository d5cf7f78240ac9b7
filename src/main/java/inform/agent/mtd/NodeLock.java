package inform.agent.mtd;

import inform.agent.net.Client;

/**
 * Блокировка редактирования схемы: узел схемы, id блокировки (сеанс владельца) и клиент-владелец.
 */
public class NodeLock {
    public final double nodeId;
    public final double lockId;
    public final Client client;

    public NodeLock(double nodeId, double lockId, Client client) {
        this.nodeId = nodeId;
        this.lockId = lockId;
        this.client = client;
    }
}
