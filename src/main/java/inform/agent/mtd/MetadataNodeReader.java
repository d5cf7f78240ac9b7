/*
 * Maps metadata tree nodes between the metabase tables and in-memory objects. Static readers fill
 * a NodeRecord from a result set, using FieldsIndexes to resolve column positions, or return open
 * ClosableResult cursors over MTD_TREE or its change log, which the caller iterates and closes.
 * Writers take a Node, copy it into a NodeRecord, bind its values by parameter position through
 * setRecordExceptId, and log each change with MtdEngine.registerMtdOperation before committing.
 * Database times become Unix milliseconds on read, with null becoming 0, and go back through
 * DateTime on write. A separate group keeps this agent instance's row in MTD_AGENTS current and
 * removes stale rows of other instances.
 */
package inform.agent.mtd;

import inform.adt.DateTime;
import inform.adt.InformException;
import inform.adt.collections.DoubleHash;
import inform.adt.collections.DoubleList;
import inform.adt.taggedio.ByteArrayOutputStream;
import inform.adt.taggedio.TaggedReader;
import inform.adt.taggedio.TaggedWriter;
import inform.agent.Core;
import inform.agent.db.ClosableResult;
import inform.agent.db.TableDescriptor;
import inform.agent.db.connect.Connector;
import inform.agent.db.connect.DatabaseConnection;
import inform.agent.db.connect.DatabaseDescriptor;
import inform.agent.db.connect.PreparedStatement;
import inform.agent.db.connect.ResultSet;
import inform.agent.db.utils.SqlCommand;
import inform.agent.db.utils.SqlParameter;
import inform.agent.mtd.nodes.Node;
import inform.agent.scripts.SSContext;
import inform.common.Base64BinString;

import java.io.IOException;
import java.sql.SQLException;
import java.sql.Timestamp;

/**
 * Чтение и запись узлов дерева метаданных в таблицах метабазы (MTD_TREE, MTD_TREE_LOG, MTD_AGENTS, MTD_CONF_NODES).
 * Экземпляр - представление одной строки MTD_TREE (id, родитель, тип, имя, содержимое).
 */
public class MetadataNodeReader {

    public static final String mtdTreeTableName = "MTD_TREE";
    /**
     * Resolved once, when the class is initialised, so a log scheme configured later is not picked
     * up.
     */
    public static final String mtdTreeLogTableName = logTableName("MTD_TREE_LOG");
    public static final String mtdConfTableName = "MTD_CONF";
    public static final String mtdTicketsTableName = "MTD_TICKETS";
    public static final String mtdPersistentSessionsTableName = "MTD_PERSISTENT_SESSIONS";
    public static final String mtdAssemblyStateTableName = "MTD_ASSEMBLY_STATE";
    private static final String mtdConfNodesTableName = "MTD_CONF_NODES";
    private static final String mtdAgentsTableName = "MTD_AGENTS";

    //Колонки записи узла (без содержимого)
    private static final String NODE_FIELDS = "ID,PARENT_ID,NODE_TYPE,NODE_NAME,IDENT_NAME,NODE_DESCRIPTION,OWNER_ID,ORDER_NO,"
        + "CREATION_TIME,MOD_ATTRS_TIME,MOD_CONTENT_TIME,ATTRS_B64,MOD_USER_ID,REPL_ID";
    //Те же колонки строки журнала: id узла в NODE_ID
    private static final String LOG_NODE_FIELDS = "NODE_ID AS ID,PARENT_ID,NODE_TYPE,NODE_NAME,IDENT_NAME,NODE_DESCRIPTION,OWNER_ID,"
        + "ORDER_NO,CREATION_TIME,MOD_ATTRS_TIME,MOD_CONTENT_TIME,ATTRS_B64,MOD_USER_ID,REPL_ID";
    /**
     * The leading comma lets this be appended directly after NODE_FIELDS. The 14 record columns
     * followed by RAW_CONTENT and DSL_CONTENT fix the 16 parameter positions of the insert in
     * createNode.
     */
    private static final String CONTENT_FIELDS = ",RAW_CONTENT,DSL_CONTENT";

    private static final int TAG_REF_NODE = 24;

    /**
     * With a configured scheme, for example LOG, the name becomes LOG.MTD_TREE_LOG. With a null or
     * empty scheme it stays MTD_TREE_LOG.
     */
    private static String logTableName(String name) {
        String scheme = Core.getMetadataLogScheme();
        return scheme == null || scheme.isEmpty() ? name : scheme + "." + name;
    }

    /************************************ Представление строки ***********************************/

    private MetadataNodeReader(double id, ResultSet rs) throws SQLException {
        // Columns are looked up by name on every construction, so the row must contain RAW_CONTENT
        // and DSL_CONTENT as well as the attribute columns. The id comes from the caller rather
        // than from the row.
        this.id = id;
        parentId = rs.getDouble(rs.findColumn("PARENT_ID"));
        type = rs.getInt(rs.findColumn("NODE_TYPE"));
        name = rs.getString(rs.findColumn("NODE_NAME"));
        content = rs.getBlobBytes(rs.findColumn("RAW_CONTENT"));
        dslContent = rs.getString(rs.findColumn("DSL_CONTENT"));
    }

    //Строка узла nodeId или null, если узла нет
    public static MetadataNodeReader createNode(SSContext ssContext, double nodeId, DatabaseConnection connection) throws SQLException {
        PreparedStatement ps = connection.prepareStatement("MetadataNodeReader.createNode",
            "SELECT " + NODE_FIELDS + CONTENT_FIELDS + " FROM " + mtdTreeTableName + " WHERE ID=?");
        try {
            ps.setDouble(1, nodeId);
            ResultSet rs = ps.executeQuery(ssContext);
            try {
                // Returns null when no row matches. The result set and the statement are closed on
                // every path, after the constructor has already read every value it needs.
                return rs.next() ? new MetadataNodeReader(nodeId, rs) : null;
            } finally {
                rs.close();
            }
        } finally {
            ps.close();
        }
    }

    //Строка узла из текущей записи выборки (колонки ID и содержимого обязательны)
    public static MetadataNodeReader createNode(ResultSet rs) throws SQLException {
        // Takes the id from the ID column. A journal row selected with LOG_NODE_FIELDS also works
        // here, because that list aliases NODE_ID as ID.
        return new MetadataNodeReader(rs.getDouble(rs.findColumn("ID")), rs);
    }

    public static MetadataNodeReader createNode(double nodeId, ResultSet rs) throws SQLException {
        return new MetadataNodeReader(nodeId, rs);
    }

    public double getId() {
        return id;
    }

    public double getParentId() {
        return parentId;
    }

    public int getType() {
        return type;
    }

    public String getName() {
        return name;
    }

    public byte[] getContent() {
        return content;
    }

    public String getDslContent() {
        return dslContent;
    }

    private final double id;
    private final double parentId;
    private final int type;
    private final String name;
    private final byte[] content;
    private final String dslContent;

    /************************************ Вложенные типы *****************************************/

    //Номера колонок записи узла в выборке
    public static class FieldsIndexes {
        /**
         * Positions are resolved once per result set, so a caller looping over many rows can pass
         * one instance to loadNodeRecord instead of resolving 14 names per row. NODE_FIELDS and
         * LOG_NODE_FIELDS both supply all 14 columns.
         */
        final int id, parentId, type, name, identName, description, ownerId, orderNo, creationTime,
            attrsTime, contentTime, attrs, modUserId, replId;

        public FieldsIndexes(ResultSet rs) throws SQLException {
            id = rs.findColumn("ID");
            parentId = rs.findColumn("PARENT_ID");
            type = rs.findColumn("NODE_TYPE");
            name = rs.findColumn("NODE_NAME");
            identName = rs.findColumn("IDENT_NAME");
            description = rs.findColumn("NODE_DESCRIPTION");
            ownerId = rs.findColumn("OWNER_ID");
            orderNo = rs.findColumn("ORDER_NO");
            creationTime = rs.findColumn("CREATION_TIME");
            attrsTime = rs.findColumn("MOD_ATTRS_TIME");
            contentTime = rs.findColumn("MOD_CONTENT_TIME");
            attrs = rs.findColumn("ATTRS_B64");
            modUserId = rs.findColumn("MOD_USER_ID");
            replId = rs.findColumn("REPL_ID");
        }
    }

    //Запись журнала изменений узла (MTD_TREE_LOG) и её комментарий
    public static class NodeHistoryEntry {
        public double id;
        public String comment;
    }

    //Узел конфигурации (тип 16) клиентов новее 5.1.0, хранится в MTD_CONF_NODES
    public static class ConfNode {
        public final double id;
        public final double parentId;
        public final String name;

        public ConfNode(double parentId, String name) {
            // Each instance gets a freshly generated id, so two ConfNode objects with the same
            // parent and name produce two distinct rows.
            this.id = Core.generateId();
            this.parentId = parentId;
            this.name = name;
        }

        public void create(DatabaseConnection connection) throws SQLException {
            PreparedStatement ps = connection.prepareStatement("MetadataNodeReader.ConfNode.create",
                "INSERT INTO " + mtdConfNodesTableName + " (ID,PARENT_ID,NODE_NAME) VALUES (?,?,?)");
            try {
                ps.setDouble(1, id);
                ps.setDouble(2, parentId);
                ps.setString(3, name);
                ps.executeUpdate(null);
            } finally {
                ps.close();
            }
            // Commits immediately, which also commits anything else already pending on this
            // connection.
            connection.commit();
        }
    }

    /************************************ Чтение записей *****************************************/

    //Прочитать запись узла id; false - узла нет
    public static boolean loadNodeRecord(SSContext ssContext, DatabaseConnection connection, double id, NodeRecord record) throws SQLException {
        // Selects only NODE_FIELDS, so the record's content fields are not touched. When no row
        // exists it returns false and leaves the record unchanged.
        PreparedStatement ps = connection.prepareStatement("MetadataNodeReader.loadNodeRecord",
            "SELECT " + NODE_FIELDS + " FROM " + mtdTreeTableName + " WHERE ID=?");
        try {
            ps.setDouble(1, id);
            ResultSet rs = ps.executeQuery(ssContext);
            try {
                if (!rs.next())
                    return false;
                loadNodeRecord(rs, record);
                return true;
            } finally {
                rs.close();
            }
        } finally {
            ps.close();
        }
    }

    public static void loadNodeRecord(ResultSet rs, NodeRecord record) throws SQLException {
        // Builds a new FieldsIndexes on each call; inside a loop over rows, the three-argument
        // overload avoids that.
        loadNodeRecord(rs, new FieldsIndexes(rs), record);
    }

    public static void loadNodeRecord(ResultSet rs, FieldsIndexes f, NodeRecord record) throws SQLException {
        record.setId(rs.getDouble(f.id));
        // Both modification times become Unix milliseconds, and a null column becomes 0.
        record.setModificationAttributeTime(time(rs.getTimestamp(f.attrsTime)));
        record.setModificationContentTime(time(rs.getTimestamp(f.contentTime)));
        loadNodeRecordExceptTime(rs, f, record);
    }

    //Только id и времена изменения (для сверки при синхронизации)
    public static void loadNodeRecordTime(ResultSet rs, NodeRecord record) throws SQLException {
        // Resolves the three columns by name on each call; every other field of the record keeps
        // its previous value.
        record.setId(rs.getDouble(rs.findColumn("ID")));
        record.setModificationAttributeTime(time(rs.getTimestamp(rs.findColumn("MOD_ATTRS_TIME"))));
        record.setModificationContentTime(time(rs.getTimestamp(rs.findColumn("MOD_CONTENT_TIME"))));
    }

    public static void loadNodeRecordExceptTime(ResultSet rs, NodeRecord record) throws SQLException {
        loadNodeRecordExceptTime(rs, new FieldsIndexes(rs), record);
    }

    private static void loadNodeRecordExceptTime(ResultSet rs, FieldsIndexes f, NodeRecord record) throws SQLException {
        record.setParentId(rs.getDouble(f.parentId));
        record.setType(rs.getInt(f.type));
        record.setName(rs.getString(f.name));
        record.setIdentName(rs.getString(f.identName));
        record.setDescription(rs.getString(f.description));
        record.setOwnerId(rs.getDouble(f.ownerId));
        record.setOrderNo(rs.getInt(f.orderNo));
        record.setCreationTime(time(rs.getTimestamp(f.creationTime)));
        // An absent or empty ATTRS_B64 gives null raw attributes, which
        // NodeRecord.isAttributesEmpty treats like a zero-length array. Otherwise the Base64 text
        // is decoded back into the tagged attribute bytes.
        String attrs = rs.getString(f.attrs);
        record.setRawAttributes(attrs == null || attrs.isEmpty() ? null : Base64BinString.Decode(attrs));
        record.setModificationUserId(rs.getDouble(f.modUserId));
        record.setReplId(rs.getDouble(f.replId));
    }

    private static long time(Timestamp t) {
        // Zero stands for a missing timestamp, which matches the 0 defaults in NodeRecord.
        return t == null ? 0 : t.getTime();
    }

    //Все узлы дерева (без содержимого) для полной перезагрузки кэша
    public static ClosableResult getReloadNodesResultSet(SSContext ssContext, DatabaseConnection connection) throws SQLException {
        // The returned cursor is open and not yet positioned on a row; the caller iterates it and
        // must close it.
        SqlCommand cmd = treeCommand();
        cmd.sqlText.append("SELECT ").append(NODE_FIELDS).append(" FROM ").append(mtdTreeTableName);
        return cmd.executeQuery(ssContext, connection);
    }

    //Узлы, изменённые начиная с since
    public static ClosableResult getSyncNodesResultSet(SSContext ssContext, DatabaseConnection connection, Timestamp since, double applicationId) throws SQLException {
        SqlCommand cmd = treeCommand();
        cmd.sqlText.append("SELECT ").append(NODE_FIELDS).append(" FROM ").append(mtdTreeTableName)
            .append(" WHERE MOD_ATTRS_TIME>=? OR MOD_CONTENT_TIME>=?");
        // The Timestamp's milliseconds are converted to a DateTime. That one value is bound twice,
        // once for each placeholder. Because the comparison is >=, a node changed exactly at since
        // is returned again.
        double time = DateTime.fromUnixTime(since.getTime());
        addDateTime(cmd, time);
        addDateTime(cmd, time);
        return cmd.executeQuery(ssContext, connection);
    }

    //Узлы пользователя login, изменённые начиная с since (DateTime)
    public static ClosableResult syncUserResultSet(SSContext ssContext, String login, DatabaseConnection connection, double since, double applicationId) throws SQLException {
        SqlCommand cmd = treeCommand();
        // Parameters are added in placeholder order: login first, then since twice. Here since is
        // already a DateTime, whereas getSyncNodesResultSet converts a Timestamp.
        cmd.sqlText.append("SELECT ").append(NODE_FIELDS).append(" FROM ").append(mtdTreeTableName)
            .append(" WHERE NODE_TYPE=3 AND NODE_NAME=? AND (MOD_ATTRS_TIME>=? OR MOD_CONTENT_TIME>=?)");
        SqlParameter name = new SqlParameter();
        name.setString(login);
        cmd.params.add(name);
        addDateTime(cmd, since);
        addDateTime(cmd, since);
        return cmd.executeQuery(ssContext, connection);
    }

    //Узлы заданных типов; withoutContent - без колонок RAW_CONTENT и DSL_CONTENT
    public static ClosableResult getResultSetForTypedNode(SSContext ssContext, int[] types, DatabaseConnection connection, boolean withoutContent) throws SQLException {
        SqlCommand cmd = treeCommand();
        cmd.sqlText.append("SELECT ").append(NODE_FIELDS);
        // Without the content columns, the rows cannot be passed to createNode(ResultSet), which
        // reads RAW_CONTENT and DSL_CONTENT; loadNodeRecord works either way.
        if (!withoutContent)
            cmd.sqlText.append(CONTENT_FIELDS);
        cmd.sqlText.append(" FROM ").append(mtdTreeTableName).append(" WHERE NODE_TYPE IN (");
        // The type numbers are written into the SQL as comma-separated literals. For example, {3,
        // 16} gives NODE_TYPE IN (3,16).
        for (int i = 0; i < types.length; i++) {
            if (i != 0)
                cmd.sqlText.append(',');
            cmd.sqlText.append(Integer.toString(types[i]));
        }
        cmd.sqlText.append(')');
        return cmd.executeQuery(ssContext, connection);
    }

    /**
     * Запись узла с атрибутами и содержимым, установленная на строку: текущая (historyId == 0)
     * или версия из журнала. null - записи нет.
     */
    public static ClosableResult getHistoryEntryResultSet(SSContext ssContext, double nodeId, double historyId, DatabaseConnection connection) throws SQLException {
        SqlCommand cmd = treeCommand();
        SqlParameter id = new SqlParameter();
        // Zero selects the live MTD_TREE row by node id. Any other value selects the journal row
        // whose own ID is historyId and whose NODE_ID is nodeId, so a history id belonging to
        // another node finds nothing.
        if (historyId == 0) {
            cmd.sqlText.append("SELECT ").append(NODE_FIELDS).append(CONTENT_FIELDS).append(" FROM ").append(mtdTreeTableName)
                .append(" WHERE ID=?");
            id.setDouble(nodeId);
            cmd.params.add(id);
        } else {
            // LOG_NODE_FIELDS renames NODE_ID to ID, so readers find the node id in ID, just as
            // they do for a live row.
            cmd.sqlText.append("SELECT ").append(LOG_NODE_FIELDS).append(CONTENT_FIELDS).append(" FROM ").append(mtdTreeLogTableName)
                .append(" WHERE ID=? AND NODE_ID=?");
            id.setDouble(historyId);
            cmd.params.add(id);
            SqlParameter node = new SqlParameter();
            node.setDouble(nodeId);
            cmd.params.add(node);
        }
        ClosableResult result = cmd.executeQuery(ssContext, connection);
        // On success the cursor is left on its single row, and the caller owns it and must close
        // it. When there is no row, the cursor is closed here and null is returned.
        if (result.getResultSet().next())
            return result;
        result.close();
        return null;
    }

    //Id дочерних узлов в порядке ORDER_NO, ID
    public static double[] getNodeChildrenIds(SSContext ssContext, DatabaseConnection connection, double parentId) throws SQLException {
        // ID<>? drops any row whose ID equals parentId, so a node stored as its own parent is not
        // listed among its children. Both placeholders receive parentId.
        PreparedStatement ps = connection.prepareStatement("MetadataNodeReader.getNodeChildrenIds",
            "SELECT ID FROM " + mtdTreeTableName + " WHERE PARENT_ID=? AND ID<>? ORDER BY ORDER_NO,ID");
        try {
            ps.setDouble(1, parentId);
            ps.setDouble(2, parentId);
            ResultSet rs = ps.executeQuery(ssContext);
            try {
                DoubleList children = new DoubleList(16);
                while (rs.next())
                    children.add(rs.getDouble(1));
                return children.toArray();
            } finally {
                rs.close();
            }
        } finally {
            ps.close();
        }
    }

    //Текстовое содержимое узла прямо из БД (до загрузки кэша)
    public static String getNodeDslContent(SSContext ssContext, double nodeId) throws SQLException {
        // Opens its own privileged metabase connection, marked read-only, and closes it in the
        // finally block on every path.
        DatabaseConnection connection = DatabaseDescriptor.getMetabase().connectPrivileged("MetadataNodeReader.getNodeDslContent");
        try {
            connection.markAsReadonly();
            PreparedStatement ps = connection.prepareStatement("MetadataNodeReader.getNodeDslContent",
                "SELECT DSL_CONTENT FROM " + mtdTreeTableName + " WHERE ID=?");
            try {
                ps.setDouble(1, nodeId);
                ResultSet rs = ps.executeQuery(ssContext);
                try {
                    String result = rs.next() ? rs.getString(1) : null;
                    // The commit ends the read-only transaction before the connection is closed;
                    // when there is no row, the result is null.
                    connection.commit();
                    return result;
                } finally {
                    rs.close();
                }
            } finally {
                ps.close();
            }
        } finally {
            connection.close();
        }
    }

    //Id узла-цели символической ссылки из её атрибутов (0, если не задан)
    public static double extractRefNode(byte[] rawAttrs) throws IOException {
        // Null attributes mean there is no reference, so the result is 0.
        if (rawAttrs == null)
            return 0;
        TaggedReader in = new TaggedReader(rawAttrs);
        // Scans the tags in stream order and returns the node id of the first TAG_REF_NODE entry.
        // If the stream ends without one, the result is 0.
        while (in.next())
            if (in.getCurrentTag() == TAG_REF_NODE)
                return in.getNodeID();
        return 0;
    }

    /************************************ Запись узлов *******************************************/

    //Вставить новый узел (с содержимым, если оно задано) и записать операцию в журнал
    public static void createNode(SSContext ssContext, Connector connector, Node node, String comment) throws SQLException {
        // The Node fills a fresh NodeRecord, which supplies every column value bound below.
        NodeRecord r = new NodeRecord();
        node.getNodeRecord(r);
        DatabaseConnection connection = connector.connection();
        PreparedStatement ps = connection.prepareStatement("MetadataNodeReader.createNode",
            "INSERT INTO " + mtdTreeTableName + " (" + NODE_FIELDS + CONTENT_FIELDS
                + ") VALUES (?,?,?,?,?,?,?,?,?,?,?,?,?,?,?,?)");
        try {
            ps.setDouble(1, r.getId());
            // ID takes position 1. setRecordExceptId binds 13 values at positions 2 through 14 and
            // returns 15, so RAW_CONTENT takes 15 and DSL_CONTENT takes 16, matching the 16
            // placeholders.
            int i = setRecordExceptId(ps, r, 2);
            ps.setBlob(i++, node.getModifiedContent());
            ps.setString(i, node.getModifiedDslContent());
            ps.executeUpdate(ssContext);
        } finally {
            ps.close();
        }
        // The journal entry goes through the same connection before the commit, so the insert and
        // its log entry are committed together. User and session ids come from the record here,
        // whereas updateNodes takes them from arg.
        MtdEngine.registerMtdOperation(ssContext, connection, r.getId(), r.getModificationUserId(), r.getSessionId(), comment,
            MtdEngine.MHOP_CREATE_NODE, true, r.getType());
        connector.commit();
    }

    //Записать изменённые узлы (атрибуты и, если менялось, содержимое) с записью в журнал
    public static void updateNodes(SSContext ssContext, Node.ModifyNodeArg arg) throws SQLException {
        DatabaseConnection connection = arg.connector.connection();
        // One NodeRecord is reused; getNodeRecord refills it for each node.
        NodeRecord r = new NodeRecord();
        for (Node node : arg.modifiedNodes) {
            node.getNodeRecord(r);
            // The content columns join the SET clause only when the node's CHANGED_CONTENT flag is
            // set; otherwise RAW_CONTENT and DSL_CONTENT keep their stored values. Because the SQL
            // text can differ from node to node, a statement is prepared for each node.
            boolean contentChanged = node.isNodeAttrChanged(Node.CHANGED_CONTENT);
            StringBuilder sql = new StringBuilder("UPDATE ").append(mtdTreeTableName).append(" SET PARENT_ID=?,NODE_TYPE=?,NODE_NAME=?,"
                + "IDENT_NAME=?,NODE_DESCRIPTION=?,OWNER_ID=?,ORDER_NO=?,CREATION_TIME=?,MOD_ATTRS_TIME=?,MOD_CONTENT_TIME=?,ATTRS_B64=?,"
                + "MOD_USER_ID=?,REPL_ID=?");
            if (contentChanged)
                sql.append(",RAW_CONTENT=?,DSL_CONTENT=?");
            sql.append(" WHERE ID=?");
            PreparedStatement ps = connection.prepareStatement("MetadataNodeReader.updateNodes", sql.toString());
            try {
                // setRecordExceptId fills positions 1 to 13 and returns 14. With changed content,
                // RAW_CONTENT and DSL_CONTENT take 14 and 15 and ID takes 16; otherwise ID takes
                // 14.
                int i = setRecordExceptId(ps, r, 1);
                if (contentChanged) {
                    ps.setBlob(i++, node.getModifiedContent());
                    ps.setString(i++, node.getModifiedDslContent());
                }
                ps.setDouble(i, r.getId());
                ps.executeUpdate(ssContext);
            } finally {
                ps.close();
            }
            // Each node gets its own journal entry, and the operation code follows contentChanged.
            MtdEngine.registerMtdOperation(ssContext, connection, r.getId(), arg.userId, arg.sessionId, arg.auditComment,
                contentChanged ? MtdEngine.MHOP_SET_CONTENT : MtdEngine.MHOP_UPDATE_NODE, contentChanged, r.getType());
        }
        // A single commit follows the loop, so the updates and journal entries for all nodes are
        // committed together; if any statement throws, this commit is not reached.
        connection.commit();
    }

    //Колонки записи от PARENT_ID до REPL_ID начиная с параметра i; возвращает номер следующего параметра
    private static int setRecordExceptId(PreparedStatement ps, NodeRecord r, int i) throws SQLException {
        // The order must stay in step with the NODE_FIELDS columns after ID and with the SET
        // clause in updateNodes. It binds 13 parameters, so the returned value is i+13.
        ps.setDouble(i++, r.getParentId());
        ps.setInt(i++, r.getType());
        ps.setString(i++, r.getName());
        ps.setString(i++, r.getIdentName());
        ps.setString(i++, r.getDescription());
        ps.setDouble(i++, r.getOwnerId());
        ps.setInt(i++, r.getOrderNo());
        // Record times in Unix milliseconds are converted to DateTime for binding.
        ps.setDateTime(i++, DateTime.fromUnixTime(r.getCreationTime()));
        ps.setDateTime(i++, DateTime.fromUnixTime(r.getModificationAttributeTime()));
        ps.setDateTime(i++, DateTime.fromUnixTime(r.getModificationContentTime()));
        // Null or empty attributes are stored as NULL, which loadNodeRecordExceptTime reads back
        // as null.
        ps.setString(i++, r.isAttributesEmpty() ? null : Base64BinString.Encode(r.getRawAttributes()));
        ps.setDouble(i++, r.getModificationUserId());
        ps.setDouble(i++, r.getReplId());
        return i;
    }

    //Записать атрибуты содержимого узлов, у которых они ещё не сформированы
    public static void createContentAttributes(DoubleHash<Node> nodes, DatabaseConnection connection, SSContext ssContext) throws SQLException {
        PreparedStatement ps = connection.prepareStatement("MetadataNodeReader.createContentAttributes",
            "UPDATE " + mtdTreeTableName + " SET ATTRS_B64=? WHERE ID=?");
        try {
            for (Node node : nodes) {
                // Nodes for which createContentAttr returns null are skipped and keep their stored
                // ATTRS_B64.
                if (node.createContentAttr() == null)
                    continue;
                ByteArrayOutputStream buffer = new ByteArrayOutputStream();
                TaggedWriter out = new TaggedWriter(buffer);
                try {
                    // The node's whole attribute set is serialised and replaces ATTRS_B64, not
                    // only the newly created content attributes.
                    node.storeAttributes(out);
                    out.flush();
                } catch (IOException e) {
                    // An IOException from the in-memory writer is rethrown wrapped by
                    // InformException.wrap.
                    throw InformException.wrap(e);
                }
                ps.setString(1, Base64BinString.Encode(buffer.toByteArray()));
                ps.setDouble(2, node.getId());
                ps.executeUpdate(ssContext);
            }
        } finally {
            // Nothing is committed here; the updates stay in the caller's transaction.
            ps.close();
        }
    }

    /**
     * Заблокировать строку узла до конца транзакции и убедиться, что содержимое не менялось
     * после contentStamp (время изменения содержимого, известное клиенту; 0 - не проверять).
     */
    public static void lockContentBarrier(SSContext ssContext, double nodeId, long contentStamp, DatabaseConnection connection) throws SQLException {
        // FOR UPDATE keeps the row locked until the caller's transaction ends, so this check and a
        // later write see the same version as long as the caller does not commit in between.
        PreparedStatement ps = connection.prepareStatement("MetadataNodeReader.lockContentBarrier",
            "SELECT MOD_CONTENT_TIME FROM " + mtdTreeTableName + " WHERE ID=? FOR UPDATE");
        try {
            ps.setDouble(1, nodeId);
            ResultSet rs = ps.executeQuery(ssContext);
            try {
                // A missing node is reported through MtdEngine.throwError with NOT_FOUND.
                if (!rs.next())
                    MtdEngine.throwError(nodeId, MtdEngine.NOT_FOUND);
                long time = time(rs.getTimestamp(1));
                // Both values are Unix milliseconds. For example, a stamp of 1000 against a stored
                // time of 2000 means the content was saved in between, so a detail error is
                // raised. A zero stamp skips the comparison, but the row lock is still taken.
                if (contentStamp != 0 && time != contentStamp)
                    MtdEngine.throwDetailError("Содержимое узла изменено другим пользователем", nodeId);
            } finally {
                rs.close();
            }
        } finally {
            ps.close();
        }
    }

    /************************************ Экземпляры агента (MTD_AGENTS) *************************/

    public static void createAgentApplication(DatabaseConnection connection, double applicationId) throws SQLException {
        // Registers this agent instance with the current time as its first activity and commits at
        // once.
        PreparedStatement ps = connection.prepareStatement("MetadataNodeReader.createAgentApplication",
            "INSERT INTO " + mtdAgentsTableName + " (ID,ACTIVITY_TIME) VALUES (?,?)");
        try {
            ps.setDouble(1, applicationId);
            ps.setDateTime(2, DateTime.currentDateTime());
            ps.executeUpdate(null);
        } finally {
            ps.close();
        }
        connection.commit();
    }

    public static void updateAgentApplicationActivity(DatabaseConnection connection, double applicationId) throws SQLException {
        // Refreshes this instance's activity time. A row not refreshed within
        // AGENT_APP_OBSOLETE_INTERVAL can be deleted by another instance, after which
        // LockEngine.deleteObsoleteLocks may remove this instance's old locks.
        updateAgents(connection, "UPDATE " + mtdAgentsTableName + " SET ACTIVITY_TIME=? WHERE ID=?",
            DateTime.currentDateTime(), applicationId);
    }

    //Удалить записи агентов, не отмечавшихся дольше AGENT_APP_OBSOLETE_INTERVAL (кроме своей)
    public static void deleteObsoleteAgentApplications(DatabaseConnection connection, double applicationId) throws SQLException {
        // The cutoff is the current DateTime minus the interval. ID<>? keeps the caller's own row
        // even when its activity time is old.
        updateAgents(connection, "DELETE FROM " + mtdAgentsTableName + " WHERE ACTIVITY_TIME<? AND ID<>?",
            DateTime.currentDateTime() - MtdEngine.AGENT_APP_OBSOLETE_INTERVAL, applicationId);
    }

    public static void deleteAgentApplication(DatabaseConnection connection, double applicationId) throws SQLException {
        PreparedStatement ps = connection.prepareStatement("MetadataNodeReader.deleteAgentApplication",
            "DELETE FROM " + mtdAgentsTableName + " WHERE ID=?");
        try {
            ps.setDouble(1, applicationId);
            ps.executeUpdate(null);
        } finally {
            ps.close();
        }
        connection.commit();
    }

    //Запрос к MTD_AGENTS с параметрами (время, id агента) и фиксация
    private static void updateAgents(DatabaseConnection connection, String sql, double time, double applicationId) throws SQLException {
        // Binds the time as parameter 1 and the id as parameter 2, so every SQL text passed here
        // must have its placeholders in that order.
        PreparedStatement ps = connection.prepareStatement("MetadataNodeReader.agentApplication", sql);
        try {
            ps.setDateTime(1, time);
            ps.setDouble(2, applicationId);
            ps.executeUpdate(null);
        } finally {
            ps.close();
        }
        connection.commit();
    }

    /**
     * Commands built here carry the system MTD_TREE table descriptor.
     */
    private static SqlCommand treeCommand() {
        SqlCommand cmd = new SqlCommand();
        cmd.setTableDescriptor(TableDescriptor.getSystemMtdTree());
        return cmd;
    }

    /**
     * Adds one DateTime parameter; call it once for each placeholder.
     */
    private static void addDateTime(SqlCommand cmd, double time) {
        SqlParameter p = new SqlParameter();
        p.setDateTime(time);
        cmd.params.add(p);
    }
}
