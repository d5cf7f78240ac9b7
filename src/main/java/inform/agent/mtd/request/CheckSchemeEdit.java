/*
 * Reports who is editing a scheme: tag 1 tells whether the scheme node is locked for the lock id
 * in attr2, then each lock on it is listed.
 */
package inform.agent.mtd.request;

import inform.adt.taggedio.TaggedWriter;
import inform.agent.Request;
import inform.agent.RequestDuration;
import inform.agent.RequestHeader;
import inform.agent.RequestResult;
import inform.agent.mtd.MtdEngine;
import inform.agent.mtd.NodeLock;

/**
 * Кто редактирует схему (ATTR1): заблокирована ли она с id блокировки ATTR2, затем каждая её блокировка.
 */
public class CheckSchemeEdit extends Request {
    public CheckSchemeEdit(RequestHeader rq) {
        super(rq, RequestDuration.SHORT);
    }

    @Override
    public void execute() throws Throwable {
        RequestResult result = new RequestResult(this);
        TaggedWriter out = result.getWriter();
        out.putBool(1, MtdEngine.isSchemeLockes(getNodeID(), rq.attr2));
        // Each lock writes its id under tag 4 followed by the holder's user id (tag 2) and, when
        // known, name (tag 3), so a reader pairs each lock id with the user tags that follow it.
        for (NodeLock lock : MtdEngine.getUsersSchemeEdit(getNodeID())) {
            out.putDouble(4, lock.lockId);
            RegSchemeEdit.putLocker(out, lock.client);
        }
        result.sendResult();
    }
}
