/*
 * Marks SQL-script nodes; every behaviour is inherited from BasicNode.
 */
package inform.agent.mtd.nodes;

import inform.agent.mtd.NodeRecord;

/**
 * Узел SQL-скрипта.
 */
public class SqlScriptNode extends BasicNode {

    public SqlScriptNode(NodeRecord record) {
        super(record);
    }
}
