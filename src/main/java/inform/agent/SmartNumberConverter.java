package inform.agent;

import inform.adt.NumberConverter;

import java.math.BigDecimal;
import java.math.MathContext;

/**
 * Преобразователь по умолчанию для сервера: целые (идентификаторы) пишет точно и без дробной
 * части, дробные округляет до 15 значащих цифр, как Delphi FloatToStr, скрывая двоичный
 * "шум" (0.1 + 0.2 -> "0.3"), и убирает хвостовые нули.
 */
public class SmartNumberConverter extends NumberConverter {
    private static final MathContext PRECISION = new MathContext(15);

    public static void setAsDefault() {
        setDefault(new SmartNumberConverter());
    }

    @Override
    protected String format(double value) {
        if (isExactInteger(value))
            return Long.toString((long) value);
        if (Double.isNaN(value) || Double.isInfinite(value))
            return Double.toString(value);
        return new BigDecimal(value).round(PRECISION).stripTrailingZeros().toString();
    }
}
