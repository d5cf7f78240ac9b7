/*
 * A group whose blocked check adds a license rule: it is blocked if the group rule blocks it, or
 * if Core reports its solution code unlicensed (the cause is noted), otherwise by its own flag.
 */
package inform.agent.mtd.nodes;

import inform.agent.Core;
import inform.agent.LogContext;
import inform.agent.mtd.NodeRecord;

public class RoleNode extends GroupNode {
    public RoleNode(NodeRecord rec) {
        super(rec);
    }

    @Override
    protected boolean isBlockedImpl(LogContext.Builder cause) {
        if (super.isBlockedImpl(cause))
            return true;
        else if (Core.isBlockedByLicense(getSolutionCode())) {
            if (cause != null)
                cause.append("missing license", null);
            return true;
        } else
            return blocked;
    }

}
