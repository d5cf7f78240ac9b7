package inform.agent.db.schema;

/**
 * Объект схемы БД с колонками (таблица, представление).
 */
public interface DbColumnable
{
    /** @return имя объекта в БД */
    String name();
}
