package inform.agent.mtd.nodes;

import inform.adt.collections.DoubleDoubleMap;

/**
 * Кэш ссылок символических ссылок: id ссылки -> id узла, на который она указывает.
 */
public class SymLinkNodeCache {

    public synchronized void put(double id, double refId) {
        refs.put(id, refId);
    }

    private final DoubleDoubleMap refs = new DoubleDoubleMap();
}
