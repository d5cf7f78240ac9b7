package inform.agent.mtd;

/**
 * Требование к полю системной таблицы (пользователей, ролей): название и допустимые типы.
 */
public class SystemFieldDesc
{
    /** название поля для сообщений */
    public final String name;
    /** допустимые типы поля (DataType.toInt()) */
    private final int[] types;

    public SystemFieldDesc(String name, int[] types)
    {
        this.name = name;
        this.types = types;
    }

    /**
     * @return тип поля type (DataType.toInt()) допустим
     */
    public boolean isValid(int type)
    {
        for (int t : types)
            if (t == type)
                return true;
        return false;
    }
}
