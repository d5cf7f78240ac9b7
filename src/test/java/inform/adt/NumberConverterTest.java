/*
 * Pins NumberConverter's output for doubles: whole values without a fraction, negative zero as 0,
 * 0.1 + 0.2 with every digit that tells it apart, and 1e17 in exponent form.
 */
package inform.adt;

import static org.junit.jupiter.api.Assertions.assertEquals;

import org.junit.jupiter.api.Test;

class NumberConverterTest {
    @Test
    void baseConverterWritesIdsWithoutFractionAndOtherNumbersExactly() {
        NumberConverter c = new NumberConverter();
        assertEquals("1234567890123456", c.format(1234567890123456.0));
        assertEquals("-2", c.format(-2.0));
        assertEquals("0", c.format(-0.0));
        assertEquals("0.30000000000000004", c.format(0.1 + 0.2));
        assertEquals("1.0E17", c.format(1e17));
    }
}
