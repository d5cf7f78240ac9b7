/*
 * Holds the list of excluded nodes. It builds entries from three sources: a script value in
 * loadScriptArrayItem, another list in doAssign, or the tagged stream in loadTaggedContent.
 */
package inform.agent.mtd.obj.replication;

import inform.adt.taggedio.TaggedReader;
import inform.agent.mtd.obj.DArray;
import inform.agent.mtd.obj.DItem;
import inform.agent.mtd.obj.DProperty;

import java.io.IOException;

public class DReplicationExcludeNodes extends DArray {

    public DReplicationExcludeNodes(DProperty object, String name) {
        super(object, name, 2);
    }
    


    @Override
    public DProperty loadScriptArrayItem(Object obj) {
        // Each script array element becomes a fresh exclude node owned by this list.
        DReplicationExcludeNode excludeNode = new DReplicationExcludeNode(this);
        excludeNode.loadScriptValue(obj);
        
        return excludeNode;
    }

    @Override
    protected void doAssign(DItem source) {
        // A source of any other class is ignored and nothing is copied.
        if (!checkAssignType(source, this.getClass())) {
            return;
        }
        // copy all excluded nodes
        for (DProperty sourceProperty : ((DReplicationExcludeNodes) source).properties) {
            // support DReplicationExcludeNode only!
            if (checkAssignType(sourceProperty, DReplicationExcludeNode.class)) {
                // Each item is copied into a new node whose parent is this list, so the two lists
                // never share nodes. Items that are not exclude nodes are skipped.
                DReplicationExcludeNode sourceNode = (DReplicationExcludeNode) sourceProperty;
                DReplicationExcludeNode node = new DReplicationExcludeNode(this);
                node.assign(sourceNode);
                properties.add(node);
            }
        }
    }
    
      @Override
    public void loadTaggedContent(TaggedReader in) throws IOException {
        // The last node added. Tag 24 sets withChildren on it and is ignored before the first
        // node.
        DReplicationExcludeNode excludeNode = null;
        while (in.next()) {
            switch (in.getCurrentTag()) {
                // 0x97 is 151, the same node-id tag DReplication uses.
                case 0x97:     // REPL_EXCLUDE_NODE
                    excludeNode = new DReplicationExcludeNode(this);
                    excludeNode.nodeId.setValue(in.getDouble());
                    this.add(excludeNode);
                    break;
                    
                case 24:    // REPL_EXCLUDE_INCLUDE_CHILDREN
                    if (excludeNode != null) {
                        excludeNode.withChildren.loadTaggedContent(in);
                    }
                    break;
                // Returns at once so the caller goes on with the tags after the list. If the
                // stream ends first, the loop simply stops. Other tags are ignored.
                case 0xf:     // end of the exclude list
                    return;
            }
        }
    }

}
