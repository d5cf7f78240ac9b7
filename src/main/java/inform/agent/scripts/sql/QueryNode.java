package inform.agent.scripts.sql;

import inform.agent.db.FieldDescriptor;
import inform.agent.db.TableDescriptor;

/**
 * Источник запроса, по которому строится SELECT всех (не виртуальных) полей таблицы.
 * Прокси-источник выбирает одну запись: идентификатор записи передается последним параметром '?'.
 */
public class QueryNode extends GenericQueryNode {

    private boolean proxyNode;

    QueryNode(Query query, int entryId, TableDescriptor table) {
        super(query, entryId, table);
    }

    public void setProxyNode(boolean proxyNode) {
        this.proxyNode = proxyNode;
    }

    /**
     * SELECT по источнику с псевдонимом alias (null - свой псевдоним); без ограничения числа записей
     * для прокси-источника.
     */
    public void generateSelect(StringBuilder result, String alias) {
        String a = alias(alias);
        result.append("SELECT ");
        if (!proxyNode && query.getFetchLimit() > 0) {
            query.getDatabaseCaps().fetchLimitBeginning(query.getFetchLimit(), result);
        }
        boolean first = true;
        for (FieldDescriptor field : table.getFields()) {
            if (field.isVirtual()) {
                continue;
            }
            if (!first) {
                result.append(", ");
            }
            result.append(a).append('.').append(field.getRawName());
            first = false;
        }
        result.append(" FROM ");
        appendTableName(result);
        result.append(' ').append(a);
        String where = " WHERE ";
        if (hasCondition()) {
            result.append(where);
            generateCondition(result, a);
            where = " AND ";
        }
        if (proxyNode) {
            result.append(where).append(a).append('.').append(recordIdRawName()).append("=?");
        }
    }
}
