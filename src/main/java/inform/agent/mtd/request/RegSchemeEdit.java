package inform.agent.mtd.request;

import inform.adt.taggedio.TaggedWriter;
import inform.agent.Request;
import inform.agent.RequestDuration;
import inform.agent.RequestHeader;
import inform.agent.RequestResult;
import inform.agent.mtd.MtdEngine;
import inform.agent.mtd.NodeLock;
import inform.agent.net.Client;

import java.io.IOException;

/**
 * Блокировка редактирования схемы (ATTR1) с id блокировки ATTR2 за клиентом: взята ли она, иначе - кто её держит.
 */
public class RegSchemeEdit extends Request {
    public RegSchemeEdit(RequestHeader rq) {
        super(rq, RequestDuration.SHORT);
    }

    @Override
    public void execute() throws Throwable {
        NodeLock lock = new NodeLock(getNodeID(), rq.attr2, client());
        RequestResult result = new RequestResult(this);
        boolean locked = MtdEngine.lockScheme(lock);
        result.getWriter().putBool(1, locked);
        if (!locked)
            putLocker(result.getWriter(), MtdEngine.getSchemeLocker(lock));
        result.sendResult();
    }

    /** пользователь клиента, держащего блокировку: id (2) и имя (3) */
    static void putLocker(TaggedWriter out, Client client) throws IOException {
        out.putDouble(2, client.getUserId());
        out.putStringIf(3, MtdEngine.tryGetUserName(client.getUserId()));
    }
}
