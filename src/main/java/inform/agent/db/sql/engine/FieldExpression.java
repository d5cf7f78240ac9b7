package inform.agent.db.sql.engine;

/**
 * Выражение поля поиска.
 */
public class FieldExpression {

    /**
     * Вид элемента выражения; код - индекс в DSearchFieldExprItem.KIND_NAMES.
     */
    public enum Kind {
        Field(0),
        Function(1),
        Value(2),
        Parameter(3),
        SystemField(4),
        TypedValue(5);

        private final int code;

        Kind(int code) {
            this.code = code;
        }

        public int toInt() {
            return code;
        }
    }
}
