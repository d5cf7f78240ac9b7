package inform.agent.db.filters;

/**
 * Условие отбора записей набора данных (фильтрация и поиск).
 */
public interface RowFilter {
}
