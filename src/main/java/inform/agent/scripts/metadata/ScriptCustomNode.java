/*
 * Computes a user's access mask on a metadata node. calculateAccessMask looks the account up in
 * the users table first when the server uses one, and otherwise in the metadata tree.
 * Administrators get every bit. Anyone else gets the OR of the masks of ACL entries that match
 * everyone, the user, or one of the user's effective groups. effectiveAcl walks the cached node
 * tree upward once and keeps its result, including null, in acl and aclLoaded.
 */
package inform.agent.scripts.metadata;

import inform.adt.LittleEndian;
import inform.agent.mtd.MetadataNodeReader;
import inform.agent.mtd.MtdEngine;
import inform.agent.mtd.nodes.BasicNode;
import inform.agent.mtd.nodes.Node;
import inform.agent.mtd.nodes.UserRole;

import java.io.IOException;
import java.sql.SQLException;

/**
 * Узел метаданных со списком доступа (все типы, кроме символической ссылки).
 * Список доступа - собственный или унаследованный: ACL дочерних узлов ближайшего предка, у которого он задан,
 * иначе собственный ACL этого предка; записи по 12 байт - id учётной записи (0 - все пользователи) и маска.
 */
public class ScriptCustomNode extends ScriptNode {
    /**
     * All 32 bits set (-1 as an int), so any mask test passes.
     */
    private static final int FULL_ACCESS = 0xFFFFFFFF;

    /**
     * Memo for effectiveAcl; aclLoaded tells "not searched yet" apart from a search that found no
     * ACL, so a node with no ACL is not searched again.
     */
    private byte[] acl;
    private boolean aclLoaded;

    ScriptCustomNode(MetadataLibrary lib, MetadataNodeReader node) {
        super(lib, node);
    }

    ScriptCustomNode(MetadataLibrary lib, double id, double parentId, int type, String name, byte[] content) {
        super(lib, id, parentId, type, name, content);
    }

    //Маска доступа пользователя userId к узлу: администратору - полный доступ
    int calculateAccessMask(double userId) throws SQLException, IOException {
        ScriptNode user = null;
        // If the users table has no such id, the lookup falls back to the tree node with that id.
        if (MtdEngine.serverNode().descriptor().useUsersTable)
            user = lib.getUserInTable(userId);
        if (user == null)
            user = lib.getNode(userId);
        // Ids that are not users, such as groups or missing nodes, get mask 0.
        if (!(user instanceof ScriptUserNode))
            return 0;
        ScriptUserNode account = (ScriptUserNode) user;
        if (account.getRole() == UserRole.ADMIN.toInt())
            return FULL_ACCESS;
        byte[] entries = effectiveAcl();
        // With no ACL on the node or on any ancestor, non-administrators get 0.
        if (entries == null)
            return 0;
        double[] groups = account.effectiveGroups();
        int mask = 0;
        // Each entry is 12 bytes: an 8-byte little-endian double id at pos and a 4-byte int mask
        // at pos + 8. A trailing piece shorter than 12 bytes is ignored. Example: entries {0 →
        // 0x1, groupA → 0x4} give a member of groupA the mask 0x5.
        for (int pos = 0; pos + 12 <= entries.length; pos += 12) {
            double accountId = LittleEndian.getDouble(entries, pos);
            if (accountId == 0.0 || accountId == userId || contains(groups, accountId))
                mask |= LittleEndian.getInt(entries, pos + 8);
        }
        return mask;
    }

    //Действующий список доступа узла (по кэшу метаданных: атрибуты узлов)
    private byte[] effectiveAcl() throws IOException {
        if (aclLoaded)
            return acl;
        Node node = MtdEngine.getNode(getId());
        boolean own = true;
        // MAX_PATH_SIZE bounds the walk, so a cycle in parent ids cannot loop forever.
        for (int depth = 0; node != null && depth < MtdEngine.MAX_PATH_SIZE; depth++) {
            if (node instanceof BasicNode) {
                BasicNode basic = (BasicNode) node;
                // own is true only for the node itself. A node's children ACL applies to its
                // children, not to the node, so it is checked only on ancestors, where it wins
                // over that ancestor's own ACL.
                if (!own && basic.childrenAcl() != null) {
                    acl = basic.childrenAcl().getContent();
                    break;
                }
                if (basic.acl() != null) {
                    acl = basic.acl().getContent();
                    break;
                }
            }
            // Id 0 is the root; the walk ends there and no parent of it is looked up.
            if (node.getId() == 0.0)
                break;
            node = MtdEngine.getNode(node.getParentId());
            own = false;
        }
        aclLoaded = true;
        return acl;
    }

    private static boolean contains(double[] ids, double id) {
        for (double d : ids)
            if (d == id)
                return true;
        return false;
    }
}
