/*
 * Script view of a symbolic-link node. init() takes the target id from the cached metadata node
 * with the same id, not from the row's content. refNodeId stays 0 when the cache holds no
 * SymLinkNode for that id.
 */
package inform.agent.scripts.metadata;

import inform.agent.mtd.MetadataNodeReader;
import inform.agent.mtd.MtdEngine;
import inform.agent.mtd.nodes.Node;
import inform.agent.mtd.nodes.SymLinkNode;

import java.io.IOException;

/**
 * Символическая ссылка (узел типа 2). Свойство refNodeId - id узла-цели (из атрибутов узла в кэше метаданных).
 */
public class ScriptSymLinkNode extends ScriptNode {
    private double refNodeId;

    ScriptSymLinkNode(MetadataLibrary lib, MetadataNodeReader node) {
        super(lib, node);
    }

    @Override
    void init() throws IOException {
        Node node = MtdEngine.getNode(getId());
        refNodeId = node instanceof SymLinkNode ? node.getRefNodeId() : 0.0;
    }

    @PropertyTag
    public double getRefNodeId() {
        return refNodeId;
    }
}
