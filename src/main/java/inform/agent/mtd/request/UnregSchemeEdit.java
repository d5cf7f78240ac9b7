package inform.agent.mtd.request;

import inform.agent.Request;
import inform.agent.RequestDuration;
import inform.agent.RequestHeader;
import inform.agent.mtd.MtdEngine;
import inform.agent.mtd.NodeLock;

/**
 * Снятие блокировки редактирования схемы (ATTR1) с id блокировки ATTR2, взятой этим клиентом.
 */
public class UnregSchemeEdit extends Request {
    public UnregSchemeEdit(RequestHeader rq) {
        super(rq, RequestDuration.SHORT);
    }

    @Override
    public void execute() throws Throwable {
        MtdEngine.unlockScheme(new NodeLock(getNodeID(), rq.attr2, client()));
    }
}
