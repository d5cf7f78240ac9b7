package inform.agent.scripts;

import inform.adt.collections.DoubleHash;
import inform.agent.db.connect.DatabaseDescriptor;
import inform.common.SmartScriptableObject;

/**
 * Описание базы данных для скрипта (свойство database операторов): идентификатор узла базы, ее тип,
 * сервер и схема. Описание читается при обращении, поэтому подмена настроек задачей видна сразу.
 */
public class Database extends SmartScriptableObject implements DoubleHash.Entry
{
    private final double dbId;

    public Database(Task task, double dbId)
    {
        this.dbId = dbId;
    }

    @Override
    public String getClassName()
    {
        return "Database";
    }

    @Override
    public double key()
    {
        return dbId;
    }

    @PropertyTag
    public double getId()
    {
        return dbId;
    }

    // номер типа базы (DatabaseType)
    @PropertyTag
    public int getType()
    {
        return descriptor().getDatabaseType().ordinal();
    }

    @PropertyTag
    public String getServer()
    {
        return descriptor().getServer();
    }

    @PropertyTag
    public String getScheme()
    {
        return descriptor().getUserName();
    }

    private DatabaseDescriptor descriptor()
    {
        return DatabaseDescriptor.getDatabase(dbId);
    }
}
