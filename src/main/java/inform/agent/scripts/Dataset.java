package inform.agent.scripts;

import inform.agent.scripts.util.DatasourceRelation;

/**
 * Набор данных модели данных: уникальный идентификатор и связи с родительскими наборами
 * (главный набор по связи dataLinkId или отношение с несколькими родителями).
 */
public interface Dataset
{
    int getId();

    boolean hasRelation();

    Dataset getParentDataset();

    int getDataLinkId();

    DatasourceRelation getRelation();

    // чтение записей набора (обход модели данных web.data.Datamodel)
    void open() throws Exception;

    boolean next();

    boolean getEof();
}
