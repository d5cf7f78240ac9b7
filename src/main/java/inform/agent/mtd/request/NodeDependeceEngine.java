package inform.agent.mtd.request;

import inform.adt.collections.DoubleSet;
import inform.adt.taggedio.ByteArrayOutputStream;
import inform.adt.taggedio.CoreTags;
import inform.adt.taggedio.TaggedReader;
import inform.adt.taggedio.TaggedWriter;
import inform.agent.mtd.MtdEngine;
import inform.agent.mtd.nodes.BasicNode;
import inform.agent.mtd.nodes.Node;

import java.io.IOException;

/**
 * Поиск ссылок на узлы в теговых данных узла. Ссылка - тег CoreTags.TAG_NODE_REF (double, id узла);
 * вложенные объекты хранятся во вложенных потоках CoreTags.TAG_STREAM и просматриваются рекурсивно.
 */
public class NodeDependeceEngine {

    /**
     * Добавить в set узлы, на которые ссылается узел nodeId: его атрибуты и текущее содержимое.
     */
    public static void getNodeDependencies(double nodeId, DoubleSet set) throws IOException {
        Node node = MtdEngine.getNode(nodeId);
        if (node == null)
            return;
        ByteArrayOutputStream attributes = new ByteArrayOutputStream();
        TaggedWriter out = new TaggedWriter(attributes);
        node.storeAttributes(out);
        out.flush();
        parseAttributeForDependencies(new TaggedReader(attributes.toByteArray()), set);
        if (node instanceof BasicNode) {
            BasicNode basicNode = (BasicNode) node;
            BasicNode.NodeContent content = basicNode.getNodeContent(0, true);
            for (double ref : basicNode.findAndCacheRefs(content.lastContentTime, content.content, content.dslContent))
                set.add(ref);
        }
    }

    /** Ссылки на узлы из потока атрибутов узла. */
    public static void parseAttributeForDependencies(TaggedReader in, DoubleSet set) throws IOException {
        collectRefs(in, set);
    }

    /** Ссылки на узлы из бинарного содержимого узла. */
    public static void parseContentForDependencies(TaggedReader in, DoubleSet set) throws IOException {
        collectRefs(in, set);
    }

    private static void collectRefs(TaggedReader in, DoubleSet set) throws IOException {
        while (in.next()) {
            switch (in.getCurrentTag()) {
                case CoreTags.TAG_NODE_REF:
                    if (in.getCurrentTagSize() == 8) {
                        double id = in.getDouble();
                        if (id != 0)
                            set.add(id);
                    }
                    break;
                case CoreTags.TAG_STREAM:
                    collectRefs(in.getStreamReader(), set);
                    break;
            }
        }
    }
}
