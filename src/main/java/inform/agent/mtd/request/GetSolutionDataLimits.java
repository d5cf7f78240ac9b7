/*
 * Returns the data limit of each solution of the requesting user that has a limit configured, as a
 * tagged stream of solution code and limit pairs.
 */
package inform.agent.mtd.request;

import inform.adt.taggedio.ByteArrayOutputStream;
import inform.adt.taggedio.TaggedWriter;
import inform.agent.Core;
import inform.agent.Request;
import inform.agent.RequestDuration;
import inform.agent.RequestHeader;
import inform.agent.mtd.MtdEngine;
import inform.agent.mtd.nodes.AccountNode;
import inform.agent.mtd.nodes.UserNode;

/**
 * Запрос на получения лимитов на суммарное количество данных по каждому решению.
 */
public class GetSolutionDataLimits extends Request {

    public static final int TAG_SOLUTION_CODE = 0x01;
    public static final int TAG_SOLUTION_DATA_LIMIT = 0x02;

    public GetSolutionDataLimits(RequestHeader rq) {
        super(rq, RequestDuration.SHORT);
    }

    @Override
    public void execute() throws Throwable {
        AccountNode accountNode = MtdEngine.getValidAccountNode(security().id);
        // Accounts that are not a UserNode get an empty result.
        if (accountNode instanceof UserNode) {
            UserNode userNode = (UserNode) accountNode;
            String[] solutionCodes = userNode.getSolutionCodes();
            ByteArrayOutputStream result = new ByteArrayOutputStream();
            TaggedWriter out = new TaggedWriter(result);
            // Solutions without a configured limit are omitted, so each code under tag 1 is always
            // followed by its limit under tag 2.
            for (String solutionCode : solutionCodes) {
                if (Core.hasSolutionDataLimit(solutionCode)) {
                    long dataLimit = Core.getSolutionDataLimit(solutionCode);
                    out.putString(TAG_SOLUTION_CODE, solutionCode);
                    out.putLong(TAG_SOLUTION_DATA_LIMIT, dataLimit);
                }
            }
            out.flush();
            sendResult(result.internalBuffer(), result.size());
        } else
            sendResult(); // the account is not a user node
    }
}
