/*
 * Holds one user's role constants, parsed from tagged content. load rebuilds the map: tag 19 opens
 * a new Value keyed by the integer read with it. Each later value tag writes into that most recent
 * Value until the next 19 arrives. get then looks up a constant by id.
 */
package inform.agent.scripts;

import inform.adt.taggedio.TaggedReader;
import inform.agent.ServerSideHost;

import java.io.IOException;
import java.util.HashMap;

/**
 * Константы роли пользователя, которыми параметры модуля получают значения по умолчанию.
 * Содержимое - теги констант роли: 19 - идентификатор константы, затем ее значение:
 * 13 целое, 14 вещественное, 15 строка, 16 дата, 17 пусто, 22 справочник, 28 первичный ключ,
 * 34 строка unicode, 26 - значение игнорируется, 27 - функция даты.
 */
public class Constants
{
    /**
     * Значение константы.
     */
    public static class Value
    {
        /**
         * The type depends on the tag: Integer for 13, Double for 14, 16, 22 and 28, String for 15
         * and 34, and null for 17 or when no value tag follows.
         */
        public Object value;
        /**
         * Set by tag 26; it stays false when the tag is absent.
         */
        public boolean ignored;
        /**
         * Set by tag 27; it stays 0 when the tag is absent.
         */
        public int dateFunction;
    }

    // пользователь, для которого загружены константы
    public final double userId;

    private final HashMap<Integer, Value> values = new HashMap<>();

    public Constants(double userId)
    {
        this.userId = userId;
    }

    public void load(byte[] content, ServerSideHost host) throws IOException
    {
        // Clearing first means a repeated load does not keep constants that are missing from the
        // new content.
        values.clear();
        TaggedReader in = new TaggedReader(content);
        Value current = null;
        while (in.next())
        {
            switch (in.getCurrentTag())
            {
                case 19:
                    current = new Value();
                    // A repeated id replaces the earlier Value, so the later occurrence wins.
                    values.put(in.getInt(), current);
                    break;
                case 13:
                    // Value tags that come before the first tag 19 find current null and are
                    // dropped.
                    if (current != null)
                        current.value = in.getInt();
                    break;
                case 14:
                case 16:
                case 22:
                case 28:
                    if (current != null)
                        current.value = in.getDouble();
                    break;
                case 15:
                    if (current != null)
                        current.value = in.getString();
                    break;
                case 34:
                    if (current != null)
                        current.value = in.getUnicode();
                    break;
                case 17:
                    if (current != null)
                        current.value = null;
                    break;
                case 26:
                    if (current != null)
                        current.ignored = in.getBoolean();
                    break;
                case 27:
                    if (current != null)
                        current.dateFunction = in.getInt();
                    break;
                // Tags not listed here are skipped and leave the current Value unchanged.
                default:
                    break;
            }
        }
    }

    /**
     * @return значение константы или null, если такой константы нет
     */
    public Value get(int id)
    {
        return values.get(id);
    }
}
