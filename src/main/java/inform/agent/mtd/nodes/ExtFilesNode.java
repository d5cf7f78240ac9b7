/*
 * Node for external files; adds nothing beyond the basic node behaviour.
 */
package inform.agent.mtd.nodes;

import inform.agent.mtd.NodeRecord;

/**
 * Узел внешних файлов.
 */
public class ExtFilesNode extends BasicNode {

    public ExtFilesNode(NodeRecord record) {
        super(record);
    }
}
