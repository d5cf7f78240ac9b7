/*
 * Names one node to leave out of replication and, through withChildren, whether its children go
 * too. DReplicationExcludeNodes creates these when it reads tag 0x97 and fills withChildren from
 * tag 24.
 */
package inform.agent.mtd.obj.replication;

import inform.agent.mtd.obj.DObject;
import inform.agent.mtd.obj.DProperty;
import inform.agent.mtd.obj.DPropertyBool;
import inform.agent.mtd.obj.DPropertyNodeRef;

public class DReplicationExcludeNode extends DObject {

    public DReplicationExcludeNode(DProperty object) {
        super(object, null, 32);
    }

    protected final DPropertyNodeRef nodeId
            = new DPropertyNodeRef(
                    this,
                    "nodeId",
                    2
            );

    protected final DPropertyBool withChildren
            = new DPropertyBool(
                    this,
                    "withChildren",
                    4098
            );

}
