package inform.agent.db.sql.engine;

/**
 * Элемент (источник) поиска.
 */
public class SearchEntry {

    /**
     * Вид элемента; typeId хранится в заголовке элемента в содержимом узла поиска.
     */
    public enum Kind {
        Table(0),   // таблица
        Find(1),    // другой поиск
        Query(2);   // корень объединения (UNION)

        public final int typeId;

        Kind(int typeId) {
            this.typeId = typeId;
        }
    }
}
