/*
 * Lists, each as a double under tag 1, the ids that the TableDescriptor of the request's
 * translated node reports as referencing that table; the translated id, not the raw one, selects
 * the descriptor.
 */
package inform.agent.mtd.request;

import inform.agent.Request;
import inform.agent.RequestDuration;
import inform.agent.RequestHeader;
import inform.agent.RequestResult;
import inform.agent.db.TableDescriptor;

/**
 * Таблицы, поля-ссылки (справочники) которых указывают на таблицу узла запроса.
 */
public class GetReferencesToTable extends Request {
    public GetReferencesToTable(RequestHeader rq) {
        super(rq, RequestDuration.NORMAL);
    }

    @Override
    public void execute() throws Throwable {
        RequestResult result = new RequestResult(this);
        for (double id : TableDescriptor.get(getTranslatedNodeID()).getReferences(this))
            result.getWriter().putDouble(1, id);
        result.sendResult();
    }
}
