package inform.agent.mtd;

import inform.agent.db.TableDescriptor;
import inform.agent.db.types.DataType;

/**
 * Таблица решения, назначенная системной (пользователей, ролей) в настройках узла сервера.
 */
public abstract class SystemTable
{
    /** типы полей-идентификаторов записей */
    protected static final int[] keyTypes =
    {
        DataType.PRIMARY_KEY.toInt(), DataType.FLOAT.toInt(), DataType.DIRECTORY.toInt(), DataType.METATREE_NODE.toInt()
    };

    /** типы полей-ссылок на узлы метаданных */
    protected static final int[] metaTypes =
    {
        DataType.METATREE_NODE.toInt(), DataType.FLOAT.toInt()
    };

    /** таблица или null, если она не назначена или не прошла проверку */
    protected TableDescriptor table;

    /** использование таблицы включено */
    protected boolean enabled;

    /**
     * @return таблица назначена, проверена и включена
     */
    public boolean enabled()
    {
        return enabled && table != null;
    }

    public TableDescriptor table()
    {
        return table;
    }
}
