/*
 * Converts values coming from Rhino scripts or from Java into numbers, booleans, strings and byte
 * arrays. Every entry point first unwraps script wrappers of Java objects, then maps null and
 * Undefined to an empty default. Number conversion also turns Java dates, script dates and date
 * text into DateTime day numbers. Script conversion rules from ScriptRuntime serve as the fallback
 * for any other value.
 */
package inform.agent.db.types;

import inform.adt.DateTime;
import inform.adt.InformException;
import inform.common.Base64BinString;

import java.nio.charset.StandardCharsets;
import java.time.LocalDateTime;
import java.util.Date;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.mozilla.javascript.Context;
import org.mozilla.javascript.Function;
import org.mozilla.javascript.ScriptRuntime;
import org.mozilla.javascript.Scriptable;
import org.mozilla.javascript.ScriptableObject;
import org.mozilla.javascript.Undefined;
import org.mozilla.javascript.Wrapper;

/**
 * Conversions of script (Rhino) and Java values to the Java types of fields and properties.
 * Dates become DateTime values (days since 1899-12-30); null and undefined become 0, false or "".
 */
public final class ValueCaster {

    private ValueCaster() {
    }

    /**
     * Groups 1 to 3 hold day, month and year; the optional groups 4 to 6 hold hour, minute and
     * seconds, with spaces allowed around the text, for example "5.3.2021 9:07".
     */
    private static final Pattern DATE_TEXT =
            Pattern.compile("\\s*(\\d{1,2})\\.(\\d{1,2})\\.(\\d{4})(?:\\s+(\\d{1,2}):(\\d{2})(?::(\\d{2}))?)?\\s*");
    // days from 1899-12-30 to 1970-01-01
    private static final long DAYS_TO_UNIX_EPOCH = 25569;

    public static Number toNumber(Object value) {
        value = unwrap(value);
        if (value == null || value instanceof Undefined)
            return 0;
        if (value instanceof Number)
            return (Number)value;
        if (value instanceof Boolean)
            return (Boolean)value ? 1 : 0;
        if (value instanceof Date)
            return DateTime.fromUnixTime(((Date)value).getTime());
        if (value instanceof CharSequence) {
            // as JavaScript reads numbers (also 0x hex), a decimal comma allowed;
            // a date "dd.MM.yyyy[ HH:mm[:ss]]" (as DateTime.toText writes it) gives its DateTime
            String s = value.toString();
            // A comma is taken as the decimal point, so "1,5" gives 1.5; text that does not parse,
            // such as a date, gives NaN and falls through to the date pattern.
            double d = ScriptRuntime.toNumber(s.replace(',', '.'));
            if (!Double.isNaN(d))
                return d;
            Matcher m = DATE_TEXT.matcher(s);
            if (!m.matches())
                throw new InformException("Значение \"" + s + "\" не является числом");
            // An out-of-range day or month that matches the pattern still throws DateTimeException
            // from LocalDateTime.of.
            LocalDateTime t = LocalDateTime.of(Integer.parseInt(m.group(3)), Integer.parseInt(m.group(2)),
                    Integer.parseInt(m.group(1)), m.group(4) == null ? 0 : Integer.parseInt(m.group(4)),
                    m.group(5) == null ? 0 : Integer.parseInt(m.group(5)), m.group(6) == null ? 0 : Integer.parseInt(m.group(6)));
            // For example, "31.12.2020 10:30" is epoch day 18627 + 25569 = 44196, plus 37800 /
            // 86400 = 0.4375, giving 44196.4375.
            return t.toLocalDate().toEpochDay() + DAYS_TO_UNIX_EPOCH + t.toLocalTime().toSecondOfDay() / 86400.0;
        }
        if (value instanceof Scriptable && "Date".equals(((Scriptable)value).getClassName()))
            return DateTime.fromUnixTime((long)ScriptRuntime.toNumber(value));
        return ScriptRuntime.toNumber(value);
    }

    public static double toDouble(Object value) {
        return toNumber(value).doubleValue();
    }

    // whole part, wrapped to 32 bits as in JavaScript
    public static int toInt(Object value) {
        Number n = toNumber(value);
        if (n instanceof Integer)
            return (Integer)n;
        // ToInt32 drops the fraction and wraps: 3.7 gives 3 and 4294967297 gives 1.
        return ScriptRuntime.toInt32(n.doubleValue());
    }

    public static boolean toBoolean(Object value) {
        value = unwrap(value);
        if (value == null || value instanceof Undefined)
            return false;
        if (value instanceof Boolean)
            return (Boolean)value;
        if (value instanceof Number) {
            double d = ((Number)value).doubleValue();
            // NaN counts as false, just like zero.
            return d != 0 && !Double.isNaN(d);
        }
        if (value instanceof CharSequence)
            return "true".equalsIgnoreCase(value.toString().trim());
        return ScriptRuntime.toBoolean(value);
    }

    public static String toString(Object value) {
        value = unwrap(value);
        if (value == null || value instanceof Undefined)
            return "";
        if (value instanceof String)
            return (String)value;
        return ScriptRuntime.toString(value);
    }

    public static byte[] toBytes(Object value) {
        value = unwrap(value);
        if (value == null || value instanceof Undefined)
            return new byte[0];
        if (value instanceof byte[])
            return (byte[])value;
        if (value instanceof Scriptable) {
            // a script binary object (BinaryObject) gives its content through toBase64()
            Object toBase64 = ScriptableObject.getProperty((Scriptable)value, "toBase64");
            if (toBase64 instanceof Function) {
                // A Context is entered for the call and always exited in finally, so enters and
                // exits stay balanced even if toBase64 throws.
                Context cx = Context.enter();
                try {
                    Object text = ((Function)toBase64).call(cx, (Scriptable)value, (Scriptable)value, new Object[0]);
                    return Base64BinString.Decode(ScriptRuntime.toString(text));
                } finally {
                    Context.exit();
                }
            }
        }
        // Any other value, or a script object without a toBase64 function, becomes the UTF-8 bytes
        // of its string form.
        return toString(value).getBytes(StandardCharsets.UTF_8);
    }

    // Java object wrapped for scripts
    private static Object unwrap(Object value) {
        if (value instanceof Wrapper)
            return ((Wrapper)value).unwrap();
        return value;
    }
}
