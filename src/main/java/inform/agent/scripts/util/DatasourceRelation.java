package inform.agent.scripts.util;

import inform.agent.scripts.Dataset;

import java.util.List;

/**
 * Связь набора данных с несколькими родительскими наборами модели данных.
 */
public class DatasourceRelation {
    private List<Dataset> parents;

    public int size() {
        return parents.size();
    }

    public Dataset getParent(int index) {
        return parents.get(index);
    }
}
