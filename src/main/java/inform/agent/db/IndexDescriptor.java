package inform.agent.db;

import inform.adt.LittleEndian;
import inform.adt.Strings;
import inform.adt.taggedio.TaggedReader;
import inform.agent.db.connect.DatabaseCaps;
import inform.agent.db.types.DataType;

import java.io.IOException;
import java.util.ArrayList;
import java.util.Collection;
import java.util.Collections;
import java.util.List;

/**
 * Описатель индекса таблицы.
 * <p>
 * Вложенный поток индекса в содержимом узла таблицы:
 * <pre>
 *  1 string  имя индекса
 *  2 bool    уникальный
 *  3 bool    строго уникальный (NULL считается равным NULL)
 *  4 int[]   идентификаторы полей по порядку
 *  5 int     метод (Method.ordinal())
 *  6 string  условие частичного индекса (SQL)
 * </pre>
 */
public class IndexDescriptor
{
    /**
     * Метод построения индекса (для PostgreSQL).
     */
    public enum Method
    {
        DEFAULT, BTREE, HASH
    }

    private String name;
    private final List<FieldDescriptor> fields = new ArrayList<>();
    private boolean unique;
    private boolean strongUnique;
    private Method method = Method.DEFAULT;
    private String condition;

    IndexDescriptor(String name, List<FieldDescriptor> fields, boolean unique)
    {
        this.name = name;
        this.fields.addAll(fields);
        this.unique = unique;
    }

    IndexDescriptor(TableDescriptor table, TaggedReader in) throws IOException
    {
        while (in.next())
            switch (in.getCurrentTag())
            {
                case 1: name = in.getString(); break;
                case 2: unique = in.getBoolean(); break;
                case 3: strongUnique = in.getBoolean(); break;
                case 4:
                    for (int id : LittleEndian.toIntArray(in.getRaw()))
                    {
                        FieldDescriptor f = table.getFieldDescriptor(id);
                        if (f != null)
                            fields.add(f);
                    }
                    break;
                case 5: method = Method.values()[in.getInt()]; break;
                case 6: condition = in.getString(); break;
            }
        if (strongUnique)
            unique = true;
    }

    public String getName()
    {
        return name;
    }

    public Collection<FieldDescriptor> getFields()
    {
        return fields;
    }

    public boolean isUnique()
    {
        return unique;
    }

    /**
     * @return уникальность с учетом NULL: пустые значения полей считаются равными
     */
    public boolean isStrongUnique()
    {
        return strongUnique;
    }

    public Method getMethod()
    {
        return method;
    }

    /**
     * @return условие частичного индекса или null
     */
    public String getCondition()
    {
        return Strings.isVoid(condition) ? null : condition;
    }

    /**
     * Элемент условия частичного индекса: поле и допустимые для него значения
     * (включая IS NULL / IS NOT NULL). Из элементов, отсортированных по полю и значениям,
     * строится приведенный текст условия, пригодный для сравнения условий.
     */
    public static class ConditionItem implements Comparable<ConditionItem>
    {
        private final String field;
        private final List<String> values = new ArrayList<>();
        private boolean isNull;
        private boolean isNotNull;

        public ConditionItem(String field)
        {
            this.field = Strings.unquote(field);
        }

        public boolean isField(String name)
        {
            return field.equalsIgnoreCase(Strings.unquote(name));
        }

        /**
         * @param value - значение; для строк (DataType.STRING) - без кавычек
         * @param type  - тип значения; NONE - значение вставляется в текст как есть
         */
        public void addValue(String value, DataType type)
        {
            if (type == DataType.STRING || type == DataType.UNICODE)
                values.add("'" + value.replace("'", "''") + "'");
            else
                values.add(value.toLowerCase());
        }

        public void addNull(boolean isNull, boolean isNotNull)
        {
            this.isNull |= isNull;
            this.isNotNull |= isNotNull;
        }

        public void sortValues()
        {
            Collections.sort(values);
        }

        /**
         * Дописывает условие элемента; элементы соединяются через AND.
         */
        public void toSql(DatabaseCaps caps, StringBuilder sql)
        {
            if (sql.length() != 0)
                sql.append(" and ");
            sql.append('(');
            String or = "";
            String f = field.toLowerCase();
            if (values.size() == 1)
            {
                sql.append(f).append(" = ").append(values.get(0));
                or = " or ";
            }
            else if (!values.isEmpty())
            {
                sql.append(f).append(" in (").append(String.join(", ", values)).append(')');
                or = " or ";
            }
            if (isNull)
            {
                sql.append(or).append(f).append(" is null");
                or = " or ";
            }
            if (isNotNull)
                sql.append(or).append(f).append(" is not null");
            sql.append(')');
        }

        @Override
        public int compareTo(ConditionItem o)
        {
            return field.compareToIgnoreCase(o.field);
        }
    }
}
