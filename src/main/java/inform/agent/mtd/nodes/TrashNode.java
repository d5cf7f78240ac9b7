package inform.agent.mtd.nodes;

import inform.agent.mtd.NodeRecord;

/**
 * Корзина - системный узел, в который переносятся удаляемые узлы (id 1.0).
 */
public class TrashNode extends SystemNode {

    public TrashNode(NodeRecord record) {
        super(record);
    }
}
