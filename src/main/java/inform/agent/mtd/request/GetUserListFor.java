/*
 * Lists the ids of accounts filtered by blocked state, chosen by which flag tags are present in
 * the request.
 */
package inform.agent.mtd.request;

import inform.adt.taggedio.TaggedReader;
import inform.adt.taggedio.TaggedWriter;
import inform.agent.Request;
import inform.agent.RequestDuration;
import inform.agent.RequestHeader;
import inform.agent.RequestResult;
import inform.agent.mtd.MtdEngine;
import inform.agent.mtd.nodes.AccountNode;

/**
 * Запрос для получения списока Узлов-Пользователей, которые в данный момент не могут или могут войти в систему.
 */
public class GetUserListFor extends Request {

    private static final int TAG_GETUSERLISTFOR_LOCKED_USERS = 0x01;
    private static final int TAG_GETUSERLISTFOR_UNLOCKED_USERS = 0x02;

    public GetUserListFor(RequestHeader rq) {
        super(rq, RequestDuration.NORMAL);
    }

    @Override
    public void execute() throws Throwable {
        TaggedReader in = createRequestContentReader();
        boolean locked = false;
        boolean unlocked = false;
        // Each tag is a flag whose presence alone matters; both flags give every account, and
        // neither gives an empty list.
        while (in.getNextTag() != 0)
            switch (in.getCurrentTag()) {
                case TAG_GETUSERLISTFOR_LOCKED_USERS:
                    locked = true;
                    break;
                case TAG_GETUSERLISTFOR_UNLOCKED_USERS:
                    unlocked = true;
                    break;
            }
        RequestResult result = new RequestResult(this);
        TaggedWriter out = result.getWriter();
        for (AccountNode account : MtdEngine.getAccounts()) {
            boolean blocked = account.isBlocked();
            // Matching ids are written under tag 1, whichever flag selected them.
            if ((locked && blocked) || (unlocked && !blocked))
                out.putDouble(1, account.getId());
        }
        result.sendResult();
    }
}
