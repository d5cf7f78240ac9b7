package inform.agent.db.sql.engine;

/**
 * Функция выражения поиска; код хранится в содержимом узла поиска,
 * имя в DSL - имя константы с маленькой буквы.
 */
public enum Function {
    None(0),
    Sum(1),
    Count(2),
    Min(3),
    Max(4),
    Avg(5),
    CountDistinct(6),
    Upper(7),
    Lower(8),
    Trim(9),
    Length(10),
    Abs(11),
    Trunc(12),          // аргумент - масштаб
    RoundTo(13),        // аргумент - масштаб
    NotNullValue(14),   // значение по умолчанию для NULL
    Inline(15);         // текст SQL

    private final int code;

    Function(int code) {
        this.code = code;
    }

    public int toInt() {
        return code;
    }

    /**
     * @return функция с кодом code; для неизвестного кода - None.
     */
    public static Function fromInt(int code) {
        for (Function f : values()) {
            if (f.code == code) {
                return f;
            }
        }
        return None;
    }
}
