/*
 * Search node that lazily builds and caches a Descriptor from its runtime content. getDescriptor
 * compares the node's content modification time with the time stored beside the cached descriptor.
 * It rebuilds the descriptor only when nothing is cached yet or the two times differ. The
 * Descriptor reads the content twice: once through DSearch to get the root table id, and once as a
 * raw tag stream to pull out the nested parameters block.
 */
package inform.agent.mtd.nodes;

import inform.adt.InformException;
import inform.adt.taggedio.TaggedReader;
import inform.agent.mtd.MtdEngine;
import inform.agent.mtd.NodeRecord;
import inform.agent.mtd.obj.search.DSearch;

import java.io.IOException;

/**
 * Узел поиска (запроса); содержимое - описание поиска (DSearch).
 */
public class FindNode extends BasicNode {

    //Сведения о поиске, нужные ссылающимся на него поискам
    public static class Descriptor {
        private final double rootTableId;
        private final byte[] inputParams;

        /**
         * Parameters come from tag 153 inside tag 152; if several are present the last one wins,
         * and if none is found inputParams stays null.
         */
        Descriptor(byte[] content) throws IOException {
            DSearch search = new DSearch(null);
            search.loadTaggedContent(new TaggedReader(content));
            rootTableId = search.getRootTableId();
            byte[] params = null;
            TaggedReader in = new TaggedReader(content);
            while (in.next()) {
                if (in.getCurrentTag() == TAG_DATAMODEL) {
                    TaggedReader datamodel = in.getSubStreamReader();
                    while (datamodel.next())
                        if (datamodel.getCurrentTag() == TAG_PARAMETERS)
                            params = datamodel.getSubStreamData();
                }
            }
            inputParams = params;
        }

        public double getRootTableId() {
            return rootTableId;
        }

        //Поток входных параметров поиска или null
        public byte[] getInputParams() {
            return inputParams;
        }
    }

    public FindNode(NodeRecord record) {
        super(record);
    }

    public Descriptor getDescriptor() throws InformException {
        long time = getModificationContentTime();
        Descriptor result = descriptor;
        // The cached descriptor is read into a local first, so the check and the returned value
        // use the same reference.
        if (result == null || descriptorTime != time) {
            try {
                result = new Descriptor(MtdEngine.getRuntimeContent(null, getId()));
            } catch (IOException e) {
                throw InformException.wrap(e);
            }
            descriptor = result;
            descriptorTime = time;
        }
        return result;
    }

    private static final int TAG_DATAMODEL = 152;
    private static final int TAG_PARAMETERS = 153;

    private Descriptor descriptor;
    private long descriptorTime;
}
