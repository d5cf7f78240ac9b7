/*
 * Generates the SQL SELECT for the query's proxy node by marking that node as a proxy, wrapping
 * the work in the query's beginGenerate and endGenerate calls, and letting the node write its
 * select into a fresh buffer.
 */
package inform.agent.db.sql;

import inform.adt.InformException;
import inform.agent.Core;
import inform.agent.scripts.sql.Query;
import inform.agent.scripts.sql.QueryNode;

import java.io.IOException;

/**
 * Построитель прокси запроса, т.е. SELECT по получаемой записи
 */
public class ProxyQueryBuilder extends QueryBuilder implements ISqlBuilderState {

    public ProxyQueryBuilder(Query query) {
        super(query);
    }

    /**
     * Всегда возвращает пустую строку.
     */
    @Override
    public String getCurrentState() {
        return "";
    }

    /**
     * Генерация SQL для запроса записи.
     *
     * @return SQL для запроса записи.
     */
    @Override
    public String generate() throws IOException, InformException {
        QueryNode node = query.getProxyNode();
        assert node != null;
        // The node is flagged as the proxy before generateSelect runs, so the select it writes is
        // built in proxy mode.
        node.setProxyNode(true);
        StringBuilder result = new StringBuilder();
        query.beginGenerate(this);
        try {
            node.generateSelect(result, null);
        } catch (InformException ex) {
            // An InformException is rethrown unchanged, and any other throwable is handed to
            // query.throwError.
            throw ex;
        } catch (Throwable ex) {
            query.throwError(ex);
        } finally {
            // A failure in endGenerate is only logged, so it cannot replace an exception already
            // raised by the select generation.
            try {
                query.endGenerate();
            } catch (Throwable e) {
                Core.logger.error(null, e);
            }
        }
        return result.toString();
    }
}
