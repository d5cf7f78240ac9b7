package inform.agent.db;

import inform.agent.db.utils.DirectoryRowsetCacheKey;

import java.util.HashMap;

/**
 * Кеш записей справочника (по идентификатору записи) для полей-ссылок.
 */
public class DirectoryRowset
{
    public final DirectoryRowsetCacheKey cacheKey;
    private final HashMap<Double, Row> rows = new HashMap<>();
    private boolean fullyFilled;

    public DirectoryRowset(DirectoryRowsetCacheKey cacheKey)
    {
        this.cacheKey = cacheKey;
    }

    /**
     * @return запись с идентификатором id или null, если ее еще не загружали
     */
    public Row get(double id)
    {
        return rows.get(id);
    }

    public void add(Row row)
    {
        rows.put(row.getId(), row);
    }

    /**
     * @return загружены все записи справочника: отсутствующей записи нет и в БД
     */
    public boolean isFullyFilled()
    {
        return fullyFilled;
    }
}
