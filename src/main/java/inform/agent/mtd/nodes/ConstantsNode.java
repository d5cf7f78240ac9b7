package inform.agent.mtd.nodes;

import inform.agent.mtd.NodeRecord;

/**
 * Узел глобальных констант (id 3.0); содержимое - описание констант.
 */
public class ConstantsNode extends SystemNode {

    public ConstantsNode(NodeRecord record) {
        super(record);
    }
}
