/*
 * Script view of one metadata tree row: id, parent id, type, name and raw content, all fixed at
 * construction. Subclasses parse the content in init(), which runs after construction.
 * parentGroups and isInTrash walk the ancestors through lib.getNode. Both stop at a missing node,
 * at a node that is its own parent, or after MtdEngine.MAX_PATH_SIZE steps.
 */
package inform.agent.scripts.metadata;

import inform.adt.collections.DoubleSet;
import inform.agent.mtd.MetadataNodeReader;
import inform.agent.mtd.MtdEngine;
import inform.agent.scripts.BinaryObject;
import inform.common.SmartScriptableObject;

import java.io.IOException;
import java.sql.SQLException;

/**
 * Узел дерева метаданных в скрипте (Metadata.getNodeByID): строка MTD_TREE, прочитанная в подключении скрипта.
 * Свойства: id, parentId, type, name, content.
 */
public abstract class ScriptNode extends SmartScriptableObject {
    protected final MetadataLibrary lib;
    private final double id;
    private final double parentId;
    private final int type;
    private final String name;
    /**
     * Protected so subclasses can parse it in init(); the constructor stores the given array as
     * is.
     */
    protected final byte[] content;

    ScriptNode(MetadataLibrary lib, MetadataNodeReader node) {
        this(lib, node.getId(), node.getParentId(), node.getType(), node.getName(), node.getContent());
    }

    ScriptNode(MetadataLibrary lib, double id, double parentId, int type, String name, byte[] content) {
        setParentScope(lib.getParentScope());
        this.lib = lib;
        this.id = id;
        this.parentId = parentId;
        this.type = type;
        this.name = name;
        this.content = content;
    }

    //Разбор содержимого узла (после создания)
    void init() throws IOException {
    }

    @PropertyTag
    public double getId() {
        return id;
    }

    @PropertyTag
    public double getParentId() {
        return parentId;
    }

    @PropertyTag
    public int getType() {
        return type;
    }

    @PropertyTag
    public String getName() {
        return name;
    }

    @PropertyTag
    public BinaryObject getContent() {
        // Each read wraps the content in a new BinaryObject.
        return new BinaryObject(content);
    }

    //Группы среди предков узла в дереве: учётная запись, вложенная в группу, входит в неё
    double[] parentGroups() throws SQLException, IOException {
        DoubleSet result = new DoubleSet();
        // current holds the id from the previous step; if a parent's id equals it, the node is its
        // own parent and the walk stops instead of spinning.
        double current = id;
        ScriptNode node = lib.getNode(parentId);
        // The root (id 0) ends the walk and is never added. Example: a user under groupB, which is
        // under groupA, which is under the root, gives {groupB, groupA}.
        for (int depth = 0; node != null && depth < MtdEngine.MAX_PATH_SIZE && node.id != 0.0 && node.id != current; depth++) {
            if (node instanceof ScriptUserGroupNode)
                result.add(node.id);
            current = node.id;
            node = lib.getNode(node.parentId);
        }
        return result.toArray();
    }

    //Узел находится в корзине (среди предков есть узел корзины)
    boolean isInTrash() throws SQLException, IOException {
        double current = id;
        ScriptNode node = lib.getNode(parentId);
        // Unlike parentGroups, this checks the root's type before stopping at it.
        for (int depth = 0; node != null && depth < MtdEngine.MAX_PATH_SIZE && node.id != current; depth++) {
            if (node.type == 1) // NODE_TRASH
                return true;
            if (node.id == 0.0)
                break;
            current = node.id;
            node = lib.getNode(node.parentId);
        }
        return false;
    }
}
