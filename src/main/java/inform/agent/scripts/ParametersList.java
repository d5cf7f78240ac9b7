/*
 * Loads module parameters from a tagged description, overlays the values passed by the caller, and
 * exposes each parameter to scripts as a property named after it. load builds the list and applies
 * role constants; loadParametersValues then replaces the defaults of the parameters it names.
 * getModifiedParameters writes only the parameters the script changed, in the same layout
 * loadParametersValues reads. Lookups by id and by name scan the list and return the first match.
 */
package inform.agent.scripts;

import inform.adt.TimeZoneHost;
import inform.adt.taggedio.ByteArrayOutputStream;
import inform.adt.taggedio.TaggedReader;
import inform.adt.taggedio.TaggedWriter;
import inform.agent.ServerSideHost;
import inform.agent.db.types.DataType;

import java.io.IOException;
import java.util.ArrayList;

import org.mozilla.javascript.Scriptable;
import org.mozilla.javascript.ScriptableObject;

/**
 * Параметры модуля. В скрипте параметр доступен по имени: parameters.имя.
 * Описание параметров - теги модели данных: 0x02 начинает параметр (его идентификатор), 0x03 тип,
 * 0x07 имя, 0x0a..0x0e значения, 0x0f начало списка значений, 0x18 функция даты, 0x1a игнорируется,
 * 0x1c идентификатор константы роли, чье значение берется по умолчанию.
 */
public class ParametersList extends ScriptableObject
{
    private final ArrayList<Parameter> parameters = new ArrayList<>();

    @Override
    public String getClassName()
    {
        return "Parameters";
    }

    /**
     * Загрузить описания параметров с их значениями по умолчанию.
     */
    public void load(Constants constants, TaggedReader in, TimeZoneHost timeZoneHost) throws IOException
    {
        // Reloading discards every earlier parameter.
        parameters.clear();
        Parameter current = null;
        while (in.next())
        {
            // Tag 0x02 starts a new parameter; tags before the first 0x02 are ignored, because
            // current is still null.
            if (in.getCurrentTag() == 0x02)
            {
                current = new Parameter(in.getInt());
                current.setParentScope(this);
                parameters.add(current);
            }
            else if (current != null)
                loadTag(current, in, timeZoneHost);
        }
        if (constants != null)
            for (Parameter p : parameters)
            {
                // A constant id of 0 means no constant. A constant that is found replaces the
                // loaded values with its single value and overrides the ignored flag and the date
                // function.
                Constants.Value c = p.constant == 0 ? null : constants.get(p.constant);
                if (c != null)
                {
                    p.values.clear();
                    p.values.add(c.value);
                    p.ignored = c.ignored;
                    p.dateFunction = c.dateFunction;
                }
            }
    }

    /**
     * Загрузить значения параметров, переданные вызывающим: 0x02 - идентификатор параметра, затем его значения.
     * Параметры, которых нет в описании, пропускаются. Даты переводятся из часового пояса хоста, если он его знает.
     */
    public void loadParametersValues(Constants constants, TaggedReader in, ServerSideHost host) throws IOException
    {
        // Dates are converted only when the host implements TimeZoneHost; otherwise they are read
        // as plain doubles.
        TimeZoneHost timeZoneHost = host instanceof TimeZoneHost ? (TimeZoneHost)host : null;
        Parameter current = null;
        boolean first = false;
        while (in.next())
        {
            if (in.getCurrentTag() == 0x02)
            {
                // An unknown id leaves current null, so its tags are skipped until the next 0x02.
                current = get(in.getInt());
                // The defaults are cleared only at the first value tag after the id, so an id
                // followed by no tags keeps its defaults.
                first = true;
            }
            else if (current != null)
            {
                // новые значения заменяют значения по умолчанию
                if (first)
                {
                    current.values.clear();
                    current.ignored = false;
                    first = false;
                }
                loadTag(current, in, timeZoneHost);
            }
        }
    }

    private static void loadTag(Parameter p, TaggedReader in, TimeZoneHost timeZoneHost) throws IOException
    {
        switch (in.getCurrentTag())
        {
            case 0x03:
                p.dataType = DataType.getDataTypeById(in.getInt());
                break;
            case 0x07:
                p.name = in.getString();
                break;
            case 0x0a:
                p.values.add(in.getInt());
                break;
            case 0x0b:
                p.values.add(in.getDouble());
                break;
            case 0x0c:
                p.values.add(in.getString());
                break;
            case 0x0d:
                // With a time zone host, getDate converts the date; without one, the stored double
                // is kept unchanged.
                p.values.add(timeZoneHost == null ? in.getDouble() : in.getDate(timeZoneHost));
                break;
            case 0x0e:
                p.values.add(null);
                break;
            case 0x0f:
                // Only the start of a list: it clears the values, and the count itself is not
                // read.
                p.values.clear();
                break;
            case 0x18:
                p.dateFunction = in.getInt();
                break;
            case 0x1a:
                p.ignored = in.getBoolean();
                break;
            case 0x1c:
                p.constant = in.getInt();
                break;
            default:
                break;
        }
    }

    /**
     * @return значения параметров, измененных скриптом, в тегах загрузки значений, или null, если изменений нет
     */
    public byte[] getModifiedParameters() throws IOException
    {
        ByteArrayOutputStream data = null;
        TaggedWriter out = null;
        for (Parameter p : parameters)
        {
            if (!p.modified)
                continue;
            // The writer is created only at the first modified parameter, so an unchanged list
            // returns null, not an empty array.
            if (out == null)
                out = new TaggedWriter(data = new ByteArrayOutputStream());
            out.putInt32(0x02, p.id);
            p.storeValues(out);
        }
        if (out == null)
            return null;
        // Flushing first ensures that buffered tags are included in the returned bytes.
        out.flush();
        return data.toByteArray();
    }

    public Parameter get(int id)
    {
        for (Parameter p : parameters)
            if (p.id == id)
                return p;
        return null;
    }

    /**
     * Параметр по имени (без учета регистра).
     */
    public Parameter get(String name)
    {
        for (Parameter p : parameters)
            if (p.name.equalsIgnoreCase(name))
                return p;
        return null;
    }

    @Override
    public boolean isEmpty()
    {
        // Reports the parameter list, not the script properties, so a list with no parameters is
        // empty even if it has other properties.
        return parameters.isEmpty();
    }

    @Override
    public Object get(String name, Scriptable start)
    {
        Parameter p = get(name);
        // A parameter shadows any other property of the same name, so parameters.limit finds a
        // parameter named LIMIT; other names fall back to normal property lookup.
        return p != null ? p : super.get(name, start);
    }

    @Override
    public boolean has(String name, Scriptable start)
    {
        return get(name) != null || super.has(name, start);
    }
}
