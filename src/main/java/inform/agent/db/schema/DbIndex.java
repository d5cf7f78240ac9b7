package inform.agent.db.schema;

import inform.agent.db.FieldDescriptor;
import inform.agent.db.IndexDescriptor;

import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;

/**
 * Индекс таблицы, прочитанный из БД.
 */
public class DbIndex
{
    protected final String name;
    protected final DbTable table;
    protected boolean unique;
    /** колонки индекса по порядку; null - элемент индекса не колонка (выражение) */
    protected final List<DbColumn> columns = new ArrayList<>();
    /** элементы индекса по порядку, как их вернула БД (имя колонки или выражение) */
    protected final List<String> raw_columns = new ArrayList<>();

    public DbIndex(String name, DbTable table)
    {
        this.name = name;
        this.table = table;
    }

    public String name()
    {
        return name;
    }

    public boolean isUnique()
    {
        return unique;
    }

    void addColumn(String rawColumn, DbColumn column)
    {
        raw_columns.add(rawColumn);
        columns.add(column);
    }

    /**
     * @return индекс в БД соответствует описателю
     */
    public boolean equals(IndexDescriptor id)
    {
        return unique == id.isUnique() && columnsEquals(id);
    }

    /**
     * @return колонки индекса - поля описателя в том же порядке
     */
    protected boolean columnsEquals(IndexDescriptor id)
    {
        if (columns.size() != id.getFields().size())
            return false;
        Iterator<DbColumn> c = columns.iterator();
        for (FieldDescriptor f : id.getFields())
        {
            DbColumn column = c.next();
            if (column == null || !column.name().equalsIgnoreCase(f.getRawName()))
                return false;
        }
        return true;
    }

    @Override
    public String toString()
    {
        return name + raw_columns;
    }
}
