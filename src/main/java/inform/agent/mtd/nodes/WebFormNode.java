/*
 * Node type for a web form; it adds nothing to BasicNode.
 */
package inform.agent.mtd.nodes;

import inform.agent.mtd.NodeRecord;

/**
 * Узел веб-формы.
 */
public class WebFormNode extends BasicNode {

    public WebFormNode(NodeRecord record) {
        super(record);
    }
}
