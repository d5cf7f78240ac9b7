/*
 * Builds SQL over a single table source for scripts. createParameterizedTableCondition must be
 * called first, because most methods dereference rootNode. generateSqlText either hands macro text
 * to QueryInSqlBuilder or wraps rootNode.generateSelect between beginGenerate and endGenerate,
 * then appends the fetch-limit ending. Values written as '?' collect in sqlParameters in the same
 * order as they appear in the text, and QueryGeneratedSql.appendParametersTo binds them later.
 * builderState lives only between beginGenerate and endGenerate, and while it is set it adds the
 * parse position to error messages.
 */
package inform.agent.scripts.sql;

import inform.adt.DateTime;
import inform.adt.InformException;
import inform.adt.Strings;
import inform.agent.ServerSideHost;
import inform.agent.db.TableDescriptor;
import inform.agent.db.connect.DatabaseCaps;
import inform.agent.db.connect.DatabaseType;
import inform.agent.db.sql.ISqlBuilderState;
import inform.agent.db.sql.QueryInSqlBuilder;
import inform.agent.db.types.DataType;
import inform.agent.scripts.Parameter;

import java.io.IOException;
import java.math.BigDecimal;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Date;
import java.util.List;
import java.util.Map;

/**
 * Запрос к таблице: строит SQL выборки ее записей, либо обрабатывает текст SQL с макросами
 * (QueryInSqlBuilder), в котором таблица - источник с именем, равным ее физическому имени.
 * Значения, переданные параметрами '?', собираются в getSqlParameters().
 */
public class Query {

    /**
     * Always created with entry id 1, so its own alias is E1.
     */
    private QueryNode rootNode;
    private String sqlText;
    private Map<String, Parameter> inputParameters = Collections.emptyMap();
    /**
     * Order must match the '?' marks in the generated text; beginGenerate clears the list.
     */
    private final ArrayList<QueryGeneratedSql.Value> sqlParameters = new ArrayList<>();
    /**
     * Zero or negative means no row limit.
     */
    private int fetchLimit;
    private ISqlBuilderState builderState;

    /**
     * host и nullSortKind не влияют на SQL: запрос сортирует только по идентификатору записи,
     * который не бывает NULL.
     */
    public Query(ServerSideHost host, int nullSortKind) {
    }

    /**
     * Делает таблицу tableId корневым источником запроса; значения условий источника передаются параметрами.
     */
    public void createParameterizedTableCondition(double tableId) {
        rootNode = new QueryNode(this, 1, TableDescriptor.get(tableId));
    }

    public QueryNode getRootNode() {
        return rootNode;
    }

    /**
     * Источник, по которому строится запрос одной полученной записи.
     */
    public QueryNode getProxyNode() {
        return rootNode;
    }

    public GenericQueryNode findNodeByName(String name) {
        // Matches only the physical table name of the root, ignoring case; any other name gives
        // null.
        return rootNode != null && rootNode.getName().equalsIgnoreCase(name) ? rootNode : null;
    }

    public void setFetchLimit(int fetchLimit) {
        this.fetchLimit = fetchLimit;
    }

    public int getFetchLimit() {
        return fetchLimit;
    }

    public String getSqlText() {
        return sqlText;
    }

    public Map<String, Parameter> getInputParameters() {
        return inputParameters;
    }

    public List<QueryGeneratedSql.Value> getSqlParameters() {
        return sqlParameters;
    }

    public DatabaseType getDatabaseType() {
        DatabaseType type = rootNode.table.getDatabaseDescriptor().getDatabaseType();
        // A METABASE descriptor is resolved to the engine the metabase actually runs on, so
        // literal syntax follows the real engine.
        return type == DatabaseType.METABASE ? DatabaseType.getMetabaseType() : type;
    }

    public DatabaseCaps getDatabaseCaps() {
        return getDatabaseType().caps();
    }

    /**
     * Генерирует SQL: по тексту sqlText с макросами и параметрами parameters (по именам),
     * а без текста - выборку записей корневого источника.
     */
    public String generateSqlText(String sqlText, Map<String, Parameter> parameters) throws IOException, InformException {
        this.sqlText = sqlText;
        // A null map is replaced by an empty one, so later lookups need no null check.
        this.inputParameters = parameters != null ? parameters : Collections.<String, Parameter>emptyMap();
        if (sqlText != null) {
            // The macro path returns the builder's text directly; the fetchLimit ending below is
            // not applied here.
            return new QueryInSqlBuilder(this).generate();
        }
        StringBuilder sql = new StringBuilder();
        // Clears the parameters of any earlier generation so that values do not pile up.
        // endGenerate in finally resets the state even when generation throws.
        beginGenerate(null);
        try {
            rootNode.generateSelect(sql, null);
        } finally {
            endGenerate();
        }
        if (fetchLimit > 0) {
            // Example: with fetchLimit 10, the engine caps add their ending form. QueryNode has
            // already added the beginning form for a source that is not a proxy.
            sql = getDatabaseCaps().fetchLimitEnding(fetchLimit, sql);
        }
        return sql.toString();
    }

    /**
     * Начало генерации: state сообщает место разбора для ошибок; собранные параметры сбрасываются.
     */
    public void beginGenerate(ISqlBuilderState state) {
        builderState = state;
        sqlParameters.clear();
    }

    public void endGenerate() {
        builderState = null;
    }

    public void throwError(String message) {
        String state = builderState != null ? builderState.getCurrentState() : null;
        // Example: message "X" with state "pos 5" gives "X (pos 5)"; a void state leaves "X"
        // alone.
        throw new InformException(Strings.isVoid(state) ? message : message + " (" + state + ")");
    }

    public void throwError(Throwable ex) {
        // An InformException is rethrown as is, so it is not wrapped a second time with the state.
        if (ex instanceof InformException) {
            throw (InformException)ex;
        }
        // Falls back to toString when the exception has no message; the cause is kept.
        String message = ex.getMessage() != null ? ex.getMessage() : ex.toString();
        String state = builderState != null ? builderState.getCurrentState() : null;
        throw new InformException(Strings.isVoid(state) ? message : message + " (" + state + ")", ex);
    }

    public void generateOrderBy(StringBuilder result) {
        result.append(" ORDER BY ");
        // Example: a table without a record id field yields " ORDER BY E1.ID".
        rootNode.generateAlias(result, true);
        result.append(rootNode.recordIdRawName());
    }

    /**
     * Значение параметра: литерал (inline) или '?' с запоминанием значения; NULL для пустого
     * или игнорируемого параметра; логическое значение - всегда литерал.
     */
    public void generateParameter(Parameter param, boolean inline, StringBuilder result) {
        // Ignored or null parameters become NULL before the type is checked, so no value is bound
        // for them.
        if (param.getIsIgnored() || param.getIsNull()) {
            result.append("NULL");
            return;
        }
        switch (param.getDataType()) {
            case BOOLEAN:
                // Booleans are always written as literals and never bound, whatever inline says.
                generateBoolValueSql(param.getAsBoolean(), result);
                break;
            case INTEGER:
                if (inline) {
                    // The cast truncates toward zero, so 2.9 becomes 2.
                    generateIntValueSql((int)param.getAsNumber(), result);
                } else {
                    bind(DataType.INTEGER, (int)param.getAsNumber(), result);
                }
                break;
            case FLOAT:
            // Directory values are numeric ids and are bound as FLOAT.
            case DIRECTORY:
                if (inline) {
                    generateDoubleValueSql(param.getAsNumber(), result);
                } else {
                    bind(DataType.FLOAT, param.getAsNumber(), result);
                }
                break;
            case DATE_TIME:
                if (inline) {
                    generateDateValueSql(param.getAsDateValue(), result);
                } else {
                    bindDate(param.getAsDateValue(), result);
                }
                break;
            case STRING:
            case UNICODE:
                if (inline) {
                    generateAnsiStringValueSql(param.getAsString(), result);
                } else {
                    bind(DataType.STRING, param.getAsString(), result);
                }
                break;
            default:
                // throwError always throws, so nothing is appended for an unsupported type.
                throwError("Тип параметра " + param.getDataType() + " не поддерживается в запросе");
        }
    }

    public void generateIntValueSql(int value, StringBuilder result) {
        result.append(value);
    }

    public void generateDoubleValueSql(double value, StringBuilder result) {
        // BigDecimal.valueOf avoids binary noise and toPlainString avoids an exponent, so 1.0E10
        // is written as 10000000000.
        result.append(BigDecimal.valueOf(value).toPlainString());
    }

    public void generateBoolValueSql(boolean value, StringBuilder result) {
        // These three engines take TRUE/FALSE keywords; every other engine gets 1/0.
        switch (getDatabaseType()) {
            case POSTGRESQL:
            case H2:
            case MYSQL:
                result.append(value ? "TRUE" : "FALSE");
                break;
            default:
                result.append(value ? '1' : '0');
                break;
        }
    }

    public void generateDateValueSql(double value, StringBuilder result) {
        // Converts DateTime to Unix milliseconds; SimpleDateFormat formats in the JVM default time
        // zone.
        String s = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss").format(new Date(DateTime.toUnixTime(value)));
        DatabaseType type = getDatabaseType();
        if (type.isOracle()) {
            result.append("TO_DATE('").append(s).append("','YYYY-MM-DD HH24:MI:SS')");
        } else if (type == DatabaseType.MSSQL_ODBC || type == DatabaseType.INSQL_ODBC) {
            result.append("CONVERT(DATETIME,'").append(s).append("',120)");
        } else {
            result.append("TIMESTAMP '").append(s).append('\'');
        }
    }

    public void generateAnsiStringValueSql(String value, StringBuilder result) {
        // Embedded quotes are doubled, so O'Brien becomes 'O''Brien'.
        result.append('\'').append(value.replace("'", "''")).append('\'');
    }

    /**
     * Package-private so that GenericQueryNode can bind the actuality point of its period
     * condition.
     */
    void bindDate(double value, StringBuilder result) {
        bind(DataType.DATE_TIME, value, result);
    }

    private void bind(DataType type, Object value, StringBuilder result) {
        // The '?' and its value are recorded together, which keeps the text and the list aligned.
        result.append('?');
        sqlParameters.add(new QueryGeneratedSql.Value(type, value));
    }
}
