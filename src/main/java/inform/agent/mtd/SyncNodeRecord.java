package inform.agent.mtd;

import inform.agent.mtd.nodes.Node;

/**
 * Запись синхронизации: новая запись узла вместе с узлом, который она заменит в кэше.
 */
public class SyncNodeRecord extends NodeRecord {
    public final Node node;

    public SyncNodeRecord(Node node, NodeRecord record) {
        super(record);
        this.node = node;
    }
}
