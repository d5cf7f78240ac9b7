package inform.agent.db.utils;

/**
 * Ссылка на родительскую запись измененной записи (для репликации изменений клиентам):
 * узел таблицы, идентификатор записи и номер связи данных.
 */
public record ParentRowInfo(double tableNodeId, double rowId, int dataLink) {
}
