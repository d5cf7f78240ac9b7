/*
 * Holds the list of source nodes. It lets a reader check for an id before adding, and copies or
 * builds entries the same way as the exclude list.
 */
package inform.agent.mtd.obj.replication;

import inform.agent.mtd.obj.DArray;
import inform.agent.mtd.obj.DItem;
import inform.agent.mtd.obj.DProperty;

public class DReplicationSourceNodes extends DArray {

    public DReplicationSourceNodes(DProperty object, String name) {
        super(object, name, 2);
    }
    
    /**
     * A linear scan that compares ids with exact double equality. Items that are not source nodes
     * are never matched, and an empty list returns false.
     */
    public boolean containsNode(double nodeId) {
        for (DProperty property : properties) {
            if (property instanceof DReplicationSourceNode 
                    && ((DReplicationSourceNode)property).nodeId.getValue() == nodeId) {
                return true;
            }
        }
        return false;
    }

    @Override
    public DProperty loadScriptArrayItem(Object obj) {
        // Each script array element becomes a new source node owned by this list.
        DReplicationSourceNode sourceNode = new DReplicationSourceNode(this);
        sourceNode.loadScriptValue(obj);
        
        return sourceNode;
    }

    @Override
    protected void doAssign(DItem source) {
        // A source that is not a DReplicationSourceNodes list leaves this list as it is.
        if (!checkAssignType(source, this.getClass())) {
            return;
        }
        // copy all source nodes
        for (DProperty sourceProperty : ((DReplicationSourceNodes) source).properties) {
            // support DReplicationSourceNode only!
            if (checkAssignType(sourceProperty, DReplicationSourceNode.class)) {
                DReplicationSourceNode sourceNode = (DReplicationSourceNode) sourceProperty;
                // Builds a separate copy for each source node, with this list as its parent. Items
                // of other types are skipped.
                DReplicationSourceNode node = new DReplicationSourceNode(this);
                node.assign(sourceNode);
                properties.add(node);
            }
        }
    }

}
