/*
 * Reconstructs a user's role and groups as they stood at a given moment, using the change log of
 * the metadata tree. load reads the log rows for the user node that are at or before that moment,
 * newest first. The newest row decides whether the user existed and names the parent node, whose
 * group ancestors in the current tree are added. The first row that carries content supplies the
 * explicit groups and role through loadContent. Both script functions call load afresh, so every
 * call runs one query on a privileged connection that is marked read-only.
 */
package inform.agent.scripts.metadata;

import inform.adt.DateTime;
import inform.adt.LittleEndian;
import inform.adt.collections.DoubleSet;
import inform.adt.taggedio.TaggedReader;
import inform.agent.db.connect.DatabaseConnection;
import inform.agent.db.connect.DatabaseDescriptor;
import inform.agent.db.connect.PreparedStatement;
import inform.agent.db.connect.ResultSet;
import inform.agent.db.types.ValueCaster;
import inform.agent.mtd.MetadataNodeReader;
import inform.agent.mtd.MtdEngine;
import inform.agent.mtd.nodes.GroupNode;
import inform.agent.mtd.nodes.Node;
import inform.agent.scripts.SSContext;
import inform.common.SmartScriptableObject;

import java.io.IOException;
import java.sql.SQLException;

import org.mozilla.javascript.Undefined;

/**
 * История прав пользователя по журналу изменений дерева метаданных (MTD_TREE_LOG): права узла пользователя
 * на момент date (DateTime или Date; не задан - сейчас) по последней записи журнала не позже этого момента.
 * getUserRole(userId, date) - роль (ACCESS_LEVEL_*), -1 - пользователя тогда не было;
 * getUserGroups(userId, date) - группы и роли: явные и группы-предки узла пользователя в дереве.
 */
public class UserAccessRightsHistory extends SmartScriptableObject {
    /**
     * Tags inside a logged node content: groups arrive as a raw little-endian double array and the
     * role as an int.
     */
    private static final int TAG_GROUPS = 0x22;
    private static final int TAG_ROLE = 0x26;

    private final SSContext ssContext;

    UserAccessRightsHistory(SSContext ssContext) {
        this.ssContext = ssContext;
    }

    /**
     * Returns -1 when no log row exists at or before date, or when the newest such row is a
     * deletion.
     */
    @FunctionTag
    public int getUserRole(double userId, Object date) throws SQLException, IOException {
        return load(userId, date).role;
    }

    @FunctionTag
    public double[] getUserGroups(double userId, Object date) throws SQLException, IOException {
        // Explicit groups from the content plus group ancestors of the parent node from the
        // current tree.
        return load(userId, date).groups.toArray();
    }

    //Права пользователя на момент date
    private static class State {
        /**
         * Stays -1 only when no row is read or the newest row is a deletion; any other newest row
         * sets it to 0, which content may then replace.
         */
        int role = -1;
        final DoubleSet groups = new DoubleSet();
    }

    private State load(double userId, Object date) throws SQLException, IOException {
        // A null or script-undefined date means the current moment; any other value is converted
        // by ValueCaster.
        double time = date == null || Undefined.isUndefined(date) ? DateTime.currentDateTime() : ValueCaster.toDouble(date);
        State state = new State();
        DatabaseConnection connection = DatabaseDescriptor.getMetabase().connectPrivileged("js:UserAccessRightsHistory");
        try {
            connection.markAsReadonly();
            // Newest first, and among rows with equal OP_TIME the larger ID first, so the first
            // row read is the latest operation.
            PreparedStatement ps = connection.prepareStatement("UserAccessRightsHistory.load",
                "SELECT OP_CODE,PARENT_ID,RAW_CONTENT FROM " + MetadataNodeReader.mtdTreeLogTableName
                    + " WHERE NODE_ID=? AND OP_TIME<=? ORDER BY OP_TIME DESC,ID DESC");
            try {
                ps.setDouble(1, userId);
                ps.setDateTime(2, time);
                ResultSet rs = ps.executeQuery(ssContext);
                try {
                    boolean first = true;
                    while (rs.next()) {
                        // Only the newest row decides existence and parent; older rows are read
                        // just to find content.
                        if (first) {
                            // последняя операция - удаление: пользователя уже не было
                            if (rs.getInt(1) == MtdEngine.MHOP_DELETE_NODE)
                                break;
                            state.role = 0;
                            // The parent comes from the log row, but its ancestors are looked up
                            // in the tree as it is now.
                            addParentGroups(state.groups, rs.getDouble(2));
                            first = false;
                        }
                        // содержимое записано в журнал только при его изменении
                        byte[] content = rs.getBlobBytes(3);
                        // Example: rows r3 (no content), r2 (content), r1: the role and groups
                        // come from r2 and r1 is never read. If no row has content, the role stays
                        // 0 and only the ancestor groups remain.
                        if (content != null) {
                            loadContent(state, content);
                            break;
                        }
                    }
                } finally {
                    rs.close();
                }
            } finally {
                ps.close();
            }
            // Commits the read-only transaction before the connection is closed in finally.
            connection.commit();
        } finally {
            connection.close();
        }
        return state;
    }

    private static void loadContent(State state, byte[] content) throws IOException {
        TaggedReader in = new TaggedReader(content);
        while (in.next()) {
            if (in.getCurrentTag() == TAG_GROUPS) {
                // Every double in the raw block is added. A TAG_ROLE entry overwrites the role, so
                // the last one in the stream wins.
                for (double g : LittleEndian.toDoubleArray(in.getRaw()))
                    state.groups.add(g);
            } else if (in.getCurrentTag() == TAG_ROLE)
                state.role = in.getInt();
        }
    }

    //Группы среди предков узла parentId (по текущему дереву)
    private static void addParentGroups(DoubleSet groups, double parentId) {
        Node node = MtdEngine.getNode(parentId);
        // The walk stops at a missing node, at the node with id 0, or after MAX_PATH_SIZE steps.
        // The step limit keeps a cyclic parent chain from looping forever.
        for (int depth = 0; node != null && depth < MtdEngine.MAX_PATH_SIZE && node.getId() != 0.0; depth++) {
            if (node instanceof GroupNode)
                groups.add(node.getId());
            node = MtdEngine.getNode(node.getParentId());
        }
    }
}
