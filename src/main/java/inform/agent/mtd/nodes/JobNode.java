/*
 * Scheduler job node; adds nothing beyond the basic node behaviour.
 */
package inform.agent.mtd.nodes;

import inform.agent.mtd.NodeRecord;

/**
 * Узел задания планировщика.
 */
public class JobNode extends BasicNode {

    public JobNode(NodeRecord record) {
        super(record);
    }
}
