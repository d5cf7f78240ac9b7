package inform.adt;

/**
 * Преобразование чисел в текст (идентификаторы узлов, числа в текстовом представлении DSL).
 * Статические методы делегируют текущему преобразователю по умолчанию; сервер заменяет его
 * на inform.agent.SmartNumberConverter.
 */
public class NumberConverter {
    /** Все целые по модулю не больше 2^53 представимы в double точно. */
    private static final double MAX_EXACT_INTEGER = 9007199254740992.0;

    private static volatile NumberConverter defaultConverter = new NumberConverter();

    protected static void setDefault(NumberConverter converter) {
        defaultConverter = converter;
    }

    /** Целое - без дробной части ("1234567890123"), иное - по правилам текущего преобразователя. */
    public static String doubleToString(double value) {
        return defaultConverter.format(value);
    }

    /** Целое - без дробной части, иное - кратчайшая точная запись Java (0.30000000000000004, 1.0E-7). */
    protected String format(double value) {
        if (isExactInteger(value))
            return Long.toString((long) value);
        return Double.toString(value);
    }

    protected static boolean isExactInteger(double value) {
        return value == Math.rint(value) && Math.abs(value) <= MAX_EXACT_INTEGER;
    }
}
