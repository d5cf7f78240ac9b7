package inform.agent.scripts.format;

import inform.adt.DateTime;
import inform.adt.TimeInfo;
import inform.agent.db.types.DataType;

import java.time.DayOfWeek;
import java.time.LocalDate;
import java.time.Month;
import java.time.format.TextStyle;
import java.util.Locale;

/**
 * Создание форматов отображения значений полей.
 * Формат даты - в стиле FormatDateTime клиента: d dd ddd dddd (день, имя дня), m mm mmm mmmm (месяц, имя месяца;
 * после h/hh - минуты), yy yyyy, h hh, n nn (минуты), s ss, z zzz (миллисекунды), текст в кавычках "..." или '...';
 * прочие символы выводятся как есть. Пустой формат - "dd.mm.yyyy", со временем, если оно задано.
 */
public class FormatManager {
    private static final Locale RU = new Locale("ru");

    /**
     * @param format строка формата поля
     * @param type тип данных поля
     * @param options параметры формата (тэги DFormatOptions), для даты не используются
     * @return формат, или null, если для типа форматирование не задаётся
     */
    public static Format createFormat(String format, DataType type, byte[] options) {
        if (type == DataType.DATE_TIME)
            return new DateTimeFormat(format == null ? "" : format);
        return null;
    }

    private static class DateTimeFormat extends Format {
        private final String pattern;

        DateTimeFormat(String pattern) {
            this.pattern = pattern;
        }

        @Override
        public String format(double value) {
            if (pattern.isEmpty())
                return DateTime.toText(value);
            TimeInfo t = new TimeInfo();
            DateTime.toTimeInfo(value, t);
            StringBuilder out = new StringBuilder();
            boolean afterHour = false;
            int i = 0;
            while (i < pattern.length()) {
                char c = pattern.charAt(i);
                int n = 1;
                while (i + n < pattern.length() && Character.toLowerCase(pattern.charAt(i + n)) == Character.toLowerCase(c))
                    n++;
                switch (Character.toLowerCase(c)) {
                    case '"':
                    case '\'': {
                        int end = pattern.indexOf(c, i + 1);
                        if (end < 0)
                            end = pattern.length();
                        out.append(pattern, i + 1, end);
                        i = end + 1;
                        continue;
                    }
                    case 'd':
                        if (n >= 4)
                            out.append(dayOfWeek(t).getDisplayName(TextStyle.FULL_STANDALONE, RU));
                        else if (n == 3)
                            out.append(dayOfWeek(t).getDisplayName(TextStyle.SHORT_STANDALONE, RU));
                        else
                            pad(out, t.day, n);
                        break;
                    case 'm':
                        if (afterHour && n <= 2)
                            pad(out, t.minute, n);
                        else if (n >= 4)
                            out.append(Month.of(t.month).getDisplayName(TextStyle.FULL_STANDALONE, RU));
                        else if (n == 3)
                            out.append(Month.of(t.month).getDisplayName(TextStyle.SHORT_STANDALONE, RU));
                        else
                            pad(out, t.month, n);
                        break;
                    case 'y':
                        if (n <= 2)
                            pad(out, t.year % 100, 2);
                        else
                            pad(out, t.year, 4);
                        break;
                    case 'h':
                        pad(out, t.hour, n);
                        break;
                    case 'n':
                        pad(out, t.minute, n);
                        break;
                    case 's':
                        pad(out, t.second, n);
                        break;
                    case 'z':
                        pad(out, t.mseconds, n >= 3 ? 3 : 1);
                        break;
                    default:
                        out.append(pattern, i, i + n);
                }
                afterHour = Character.toLowerCase(c) == 'h' || (afterHour && !Character.isLetter(c));
                i += n;
            }
            return out.toString();
        }

        private static DayOfWeek dayOfWeek(TimeInfo t) {
            return LocalDate.of(t.year, t.month, t.day).getDayOfWeek();
        }

        private static void pad(StringBuilder out, int value, int width) {
            String s = Integer.toString(value);
            for (int k = s.length(); k < width; k++)
                out.append('0');
            out.append(s);
        }
    }
}
