package inform.agent.scripts.sql;

import inform.agent.db.FieldDescriptor;
import inform.agent.db.TableDescriptor;
import inform.agent.db.sql.SqlBuilder;

/**
 * Источник (таблица) запроса.
 * Псевдоним источника - "E" и номер элемента. Если задана точка актуальности, а таблица хранит
 * периодические данные, источник выбирает версии записей, действующие на эту точку:
 * с наибольшей датой PERIOD_DATE, не превышающей точку (точка передается параметром '?').
 */
public class GenericQueryNode {

    // дата начала действия версии записи периодической таблицы
    static final String PERIOD_DATE_FIELD = "PERIOD_DATE";

    protected final Query query;
    protected final TableDescriptor table;
    private final int entryId;
    private boolean hasActualPoint;
    private double actualPoint;

    GenericQueryNode(Query query, int entryId, TableDescriptor table) {
        this.query = query;
        this.entryId = entryId;
        this.table = table;
    }

    public int getEntryId() {
        return entryId;
    }

    /**
     * Имя источника в тексте запроса - физическое имя таблицы.
     */
    String getName() {
        return table.getRawName();
    }

    public void setActualPoint(double actualPoint) {
        this.hasActualPoint = true;
        this.actualPoint = actualPoint;
    }

    /**
     * @return поле таблицы с идентификатором name (без учета регистра) или null.
     */
    public FieldDescriptor getFieldByName(String name) {
        for (FieldDescriptor field : table.getFields()) {
            if (name.equalsIgnoreCase(field.getIdent())) {
                return field;
            }
        }
        return null;
    }

    public void throwNodeError(String message) {
        query.throwError("Источник '" + getName() + "': " + message);
    }

    /**
     * Псевдоним источника, с точкой - для последующего имени поля.
     */
    public void generateAlias(StringBuilder result, boolean withDot) {
        result.append(alias(null));
        if (withDot) {
            result.append('.');
        }
    }

    /**
     * Поле источника по его идентификатору: псевдоним.ИМЯ_КОЛОНКИ.
     */
    public void generateChildAlias(StringBuilder result, String fieldName) {
        FieldDescriptor field = getFieldByName(fieldName);
        if (field == null) {
            throwNodeError("Поле '" + fieldName + "' не найдено");
        } else {
            generateAlias(result, true);
            result.append(field.getRawName());
        }
    }

    /**
     * Данные источника для FROM: имя таблицы, а при условиях источника или выборе одного поля
     * (params.subjectFieldId) - подзапрос в скобках с псевдонимом alias (null - свой псевдоним).
     */
    public void generateRaw(StringBuilder result, String alias, SqlBuilder.GenerateParams params) {
        int subjectFieldId = params == null ? 0 : params.subjectFieldId;
        if (subjectFieldId == 0 && !hasCondition()) {
            appendTableName(result);
            return;
        }
        String a = alias(alias);
        result.append("(SELECT ").append(a).append('.');
        if (subjectFieldId != 0) {
            result.append(table.getFieldDescriptor(subjectFieldId).getRawName());
        } else {
            result.append('*');
        }
        result.append(" FROM ");
        appendTableName(result);
        result.append(' ').append(a);
        if (hasCondition()) {
            result.append(" WHERE ");
            generateCondition(result, a);
        }
        result.append(')');
    }

    /**
     * Присоединение источника: JOIN таблица псевдоним ON условия источника.
     */
    public void generateJoin(StringBuilder result, String alias) {
        String a = alias(alias);
        result.append("JOIN ");
        appendTableName(result);
        result.append(' ').append(a).append(" ON ");
        if (hasCondition()) {
            generateCondition(result, a);
        } else {
            result.append("1=1");
        }
    }

    protected String alias(String alias) {
        return alias != null ? alias : "E" + entryId;
    }

    protected String recordIdRawName() {
        FieldDescriptor recordId = table.getRecordIdField();
        return recordId != null ? recordId.getRawName() : "ID";
    }

    protected void appendTableName(StringBuilder result) {
        table.getDatabaseDescriptor().appendTableRawName(table.getRawName(), result);
    }

    protected boolean hasCondition() {
        return hasActualPoint && table.isHasPeriodicStorage();
    }

    // версия записи, действующая на точку актуальности
    protected void generateCondition(StringBuilder result, String alias) {
        String id = recordIdRawName();
        result.append(alias).append('.').append(PERIOD_DATE_FIELD).append("=(SELECT MAX(P.").append(PERIOD_DATE_FIELD)
            .append(") FROM ");
        appendTableName(result);
        result.append(" P WHERE P.").append(id).append('=').append(alias).append('.').append(id)
            .append(" AND P.").append(PERIOD_DATE_FIELD).append("<=");
        query.bindDate(actualPoint, result);
        result.append(')');
    }
}
