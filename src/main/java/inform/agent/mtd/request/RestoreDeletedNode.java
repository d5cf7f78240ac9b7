/*
 * Restores a deleted node from a change-log entry and returns the restored node's id under tag 1.
 * The log entry is read first so that its parent can serve as the default, and an attr2 of zero
 * selects that original parent. The caller must pass the access check on the chosen parent before
 * MtdEngine.restoreDeletedNode runs.
 */
package inform.agent.mtd.request;

import inform.adt.InformException;
import inform.agent.Request;
import inform.agent.RequestDuration;
import inform.agent.RequestHeader;
import inform.agent.RequestResult;
import inform.agent.mtd.MtdEngine;
import inform.agent.mtd.NodeRecord;
import inform.agent.mtd.nodes.BasicNode;

/**
 * Восстановление удалённого узла из записи журнала изменений (ATTR1) под новым родителем (ATTR2, 0 - прежний родитель).
 */
public class RestoreDeletedNode extends Request {
    public RestoreDeletedNode(RequestHeader rq) {
        super(rq, RequestDuration.NORMAL);
    }

    @Override
    public void execute() throws Throwable {
        NodeRecord entry = MtdEngine.getLogEntryAttrs(getNodeID());
        if (entry == null)
            throw new InformException("Запись журнала изменений не найдена");
        // A non-zero attr2 overrides the parent; e.g. attr2 = 0 with an entry whose parent is 17
        // restores the node under node 17.
        BasicNode parentNode = MtdEngine.getValidTranslatedNode(rq.attr2 != 0 ? rq.attr2 : entry.getParentId());
        checkNodeAccess(parentNode,
            268435456,
            "Недостаточно прав для добавления узла");
        RequestResult result = new RequestResult(this);
        // The id returned is that of the node produced by the restore, not the log entry id held
        // in getNodeID().
        result.getWriter().putDouble(1, MtdEngine.restoreDeletedNode(getNodeID(), parentNode.getId(), this).getId());
        result.sendResult();
    }
}
