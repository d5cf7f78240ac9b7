package inform.adt;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertSame;
import static org.junit.jupiter.api.Assertions.assertTrue;

import org.junit.jupiter.api.Test;

class StringsTest {
    @Test
    void voidAndNullTolerantComparisons() {
        assertTrue(Strings.isVoid(null));
        assertTrue(Strings.isVoid(""));
        assertFalse(Strings.isVoid(" "));
        assertTrue(Strings.equals(null, null));
        assertFalse(Strings.equals(null, ""));
        assertTrue(Strings.equalsEmpty(null, ""));
        assertFalse(Strings.equalsEmpty("a", "A"));
        assertTrue(Strings.equalsIgnoreCaseNotNul("x > 1", "X > 1"));
        assertTrue(Strings.equalsIgnoreCaseNotNul(null, ""));
        assertFalse(Strings.equalsIgnoreCaseNotNul(null, "x"));
        assertFalse(Strings.startsWith(null, '"'));
        assertTrue(Strings.startsWith("\"Name\"", '"'));
        assertTrue(Strings.containsLowerCaseLetters("TABLe"));
        assertFalse(Strings.containsLowerCaseLetters("TABLE_1"));
    }

    @Test
    void unquoteStripsMatchingSqlQuotes() {
        assertEquals("Name", Strings.unquote("\"Name\""));
        assertEquals("it's", Strings.unquote("'it''s'"));
        String plain = "NAME";
        assertSame(plain, Strings.unquote(plain));
        assertEquals("'a\"", Strings.unquote("'a\""));
    }

    @Test
    void toJsonEscapesAndHex() {
        StringBuilder out = new StringBuilder();
        Strings.toJSON("a\"b\\c\n\u0001", out).append(',');
        Strings.toJSON(null, out);
        assertEquals("\"a\\\"b\\\\c\\n\\u0001\",null", out.toString());
        assertEquals("00FF7F", Strings.bytes2hex(new byte[] {1, 0, (byte) 0xFF, 0x7F}, 1, 3));
    }
}
