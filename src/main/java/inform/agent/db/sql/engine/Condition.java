package inform.agent.db.sql.engine;

/**
 * Условие поиска.
 */
public class Condition {

    /**
     * Оператор сравнения условия; код хранится в содержимом узла поиска.
     */
    public enum Operator {
        Equal(0),
        NotEqual(1),
        Greater(2),
        GreaterEqual(3),
        Less(4),
        LessEqual(5),
        Like(6),
        NotLike(7),
        In(8),
        NotIn(9),
        Expression(10);     // условие целиком задано выражением правой части

        private final int code;

        Operator(int code) {
            this.code = code;
        }

        public int toInt() {
            return code;
        }
    }
}
