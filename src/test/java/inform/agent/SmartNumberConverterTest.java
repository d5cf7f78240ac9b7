/*
 * Installs SmartNumberConverter as NumberConverter's default. Checks that integral values print
 * whole, fractions round to 15 significant digits (0.1+0.2 gives 0.3), tiny values use exponent
 * form, and NaN stays NaN.
 */
package inform.agent;

import static org.junit.jupiter.api.Assertions.assertEquals;

import inform.adt.NumberConverter;
import org.junit.jupiter.api.Test;

class SmartNumberConverterTest {
    @Test
    void installedAsDefaultKeepsIdsExactAndRoundsFractionsTo15Digits() {
        SmartNumberConverter.setAsDefault();
        assertEquals("1234567890123456", NumberConverter.doubleToString(1234567890123456.0));
        assertEquals("0.3", NumberConverter.doubleToString(0.1 + 0.2));
        assertEquals("-1.5", NumberConverter.doubleToString(-1.5));
        assertEquals("123456789.123457", NumberConverter.doubleToString(123456789.123456789));
        assertEquals("1E-7", NumberConverter.doubleToString(1e-7));
        assertEquals("NaN", NumberConverter.doubleToString(Double.NaN));
    }
}
