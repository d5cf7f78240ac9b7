package inform.agent.db.sql;

/**
 * Состояние построителя SQL: текущее место разбора, добавляется к сообщениям об ошибках.
 */
public interface ISqlBuilderState {

    /**
     * @return описание текущего места построения (пустая строка, если его нет).
     */
    String getCurrentState();
}
