package inform.agent.db.filters;

import inform.agent.db.Row;

/**
 * Условие отбора записей набора данных (фильтрация и поиск).
 */
@FunctionalInterface
public interface RowFilter {
	/** @return признак того, что запись удовлетворяет условию */
	boolean accept(Row row);
}
