/*
 * A node table used only to test whether an id is present; both hooks are empty, so it neither
 * indexes accounts nor handles lost nodes.
 */
package inform.agent.mtd.nodes;

import java.util.ArrayList;
import java.util.HashMap;

public class OverriddenNodeHashTable extends AbstractNodeHashTable {

    public boolean isNodeOverridden(double id) {
        synchronized (nodes) {
            return nodes.get(id) != null;
        }
    }

    @Override
    protected void processLostNodes(HashMap<Node, ArrayList<Node>> childrenCache) {
    }

    @Override
    protected void appending(Node node) {
    }

}
