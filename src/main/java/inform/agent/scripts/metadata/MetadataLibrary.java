/*
 * Exposes metadata operations to Rhino scripts as a "Metadata" object. It covers reading node
 * content (raw bytes, as text, or as runtime DSL), resolving IDs into script node wrappers, access
 * masks and role queries, foreign key dependencies, record reference replacement, table
 * restructuring and H2 backups. The constructor registers the static script functions named in
 * jsMethods, adds string constants for access levels and node types, and opens the users and roles
 * tables from the server node descriptor. Node wrappers are cached by ID behind soft references,
 * so they are rebuilt from the metabase when collected, and metabase misses are remembered as
 * notfound. Bulk user queries first fill nodeCache and userIdCache through
 * loadAccountNodesToCache, and long loops call idle() so the host can run between steps.
 */
package inform.agent.scripts.metadata;

import inform.adt.InformException;
import inform.adt.collections.Cursor;
import inform.adt.collections.DoubleHash;
import inform.adt.collections.DoubleList;
import inform.adt.taggedio.TaggedReader;
import inform.adt.taggedio.TaggedReaderException;
import inform.agent.Core;
import inform.agent.Ini;
import inform.agent.ServerSideHost;
import inform.agent.db.AbstractConnectionManager;
import inform.agent.db.ClosableResult;
import inform.agent.db.RowsetAccessor;
import inform.agent.db.TableDescriptor;
import inform.agent.db.connect.DatabaseConnection;
import inform.agent.db.connect.DatabaseDescriptor;
import inform.agent.db.connect.DatabaseType;
import inform.agent.db.connect.PreparedStatement;
import inform.agent.db.connect.ResultSet;
import inform.agent.db.connect.Statement;
import inform.agent.db.request.ReplaceRecordRefsRequest;
import inform.agent.db.schema.DbScheme;
import inform.agent.db.schema.Restructure;
import inform.agent.db.types.ValueCaster;
import inform.agent.db.utils.SqlParameter;
import inform.agent.mtd.MetadataNodeReader;
import inform.agent.mtd.MtdEngine;
import inform.agent.mtd.RolesTable;
import inform.agent.mtd.UsersTable;
import inform.agent.mtd.nodes.BasicNode;
import inform.agent.mtd.nodes.Node;
import inform.agent.mtd.nodes.ServerNode;
import inform.agent.mtd.obj.DForm;
import inform.agent.mtd.obj.DslRuntime;
import inform.agent.mtd.obj.account.DRole;
import inform.agent.mtd.obj.clientmodule.DScriptModule;
import inform.agent.mtd.obj.formstyle.DFormStyle;
import inform.agent.mtd.obj.replication.DReplication;
import inform.agent.mtd.obj.report.DReport;
import inform.agent.mtd.obj.runnode.DRunNodeModule;
import inform.agent.mtd.obj.search.DSearch;
import inform.agent.mtd.obj.table.DTable;
import inform.agent.scripts.BinaryObject;
import inform.agent.scripts.CryptoLibrary;
import inform.agent.scripts.SSContext;
import inform.agent.scripts.ScriptableHost;
import inform.agent.scripts.ServerTask;
import inform.agent.scripts.Task;
import inform.common.SmartScriptableObject;

import java.io.IOException;
import java.lang.ref.SoftReference;
import java.sql.SQLException;
import java.util.regex.Pattern;

import org.mozilla.javascript.Context;
import org.mozilla.javascript.Function;
import org.mozilla.javascript.Scriptable;
import org.mozilla.javascript.ScriptableObject;
import org.mozilla.javascript.Undefined;

/**
 * Each instance is both the script-visible object and the holder of its caches; the static script
 * functions receive it as thisObj and cast it back to reach that state.
 */
public class MetadataLibrary extends SmartScriptableObject {
    /**
     * Cache entry for DoubleHash: the double key locates it, and the soft reference lets the
     * garbage collector drop the wrapper, so get() may return null and callers must then rebuild
     * the node.
     */
    private static class ScriptNodeEntry extends SoftReference<ScriptNode> implements DoubleHash.Entry {
        private final double key;
        /**
         * Set only by getNode when the metabase has no node for the key; such an entry holds a
         * null referent and makes getNode return null without querying again.
         */
        private boolean notfound;

        ScriptNodeEntry(double key, ScriptNode referent) {
            super(referent);
            this.key = key;
        }

        @Override
        public double key() {
            return key;
        }
    }

    private static final String[] jsMethods = new String[] {
            "getNodeContent",
            "getUsersWithRole",
            "getNodeByID",
            "getUserByID",
            "isUserHasRole",
            "getAccessMask",
            "getUsersWithPermissions",
            "createUserAccessRightsHistory",
            "loadUser",
            "getTableFkDependencies",
            "replaceRecordsRefs",
            "backupDatabase",
            "createTableUser",
            "getNodeContentAsText",
            "getRuntimeNodeContent",
            "getDslSpec"
    };

    private final ServerSideHost ssHost;
    private final Task task;
    private final AbstractConnectionManager dbManager;

    /**
     * Users read from the users table, keyed by user ID; created lazily by loadUsersInTable or
     * getUserInTable.
     */
    private DoubleHash<ScriptNodeEntry> userInTableCache;
    /**
     * Metabase node wrappers keyed by node ID; created lazily by getNode or
     * loadAccountNodesToCache.
     */
    private DoubleHash<ScriptNodeEntry> nodeCache;
    /**
     * Null until loadAccountNodesToCache runs, and a non-null value is what marks the account
     * nodes as loaded. It holds NODE_USER IDs from the metabase followed by users-table IDs.
     */
    private DoubleList userIdCache;
    /**
     * Filled on the first getGlobalConstantsContent call and then returned unchanged for the
     * lifetime of this instance.
     */
    private byte[] globalConstantsContent = null;
    /**
     * Single history object shared by every createUserAccessRightsHistory call on this instance.
     */
    private UserAccessRightsHistory hObj = null;

    /**
     * Set to null by the constructor when the server node cannot be read.
     */
    private UsersTable usersTable;

    /**
     * Stays unassigned when the server node read fails before this table is created.
     */
    private RolesTable rolesTable;

    /**
     * Root context of a ScriptableHost, or null for any other host; passed to metabase and
     * users-table queries.
     */
    private final SSContext ssContext;

    public MetadataLibrary(Scriptable scope, Task task, ServerSideHost ssHost, AbstractConnectionManager databaseManager) {
        setParentScope(scope);
        this.ssHost = ssHost;
        this.task = task;
        this.dbManager = databaseManager;
        SSContext context;
        if (ssHost != null && ssHost instanceof ScriptableHost)
            context = ((ScriptableHost) ssHost).getRootContext();
        else context = null;
        this.ssContext = context;

        try {
            // узел с ID 2 - узел сервера
            ServerNode serverNode = (ServerNode) MtdEngine.getValidNode(2.0);
            ServerNode.Descriptor descriptor = serverNode.descriptor();
            usersTable = new UsersTable(descriptor, false);
            rolesTable = new RolesTable(descriptor, false);
        } catch (IOException e) {
            // Only IOException is caught here; it is logged and construction continues so the
            // script functions are still registered.
            Core.logger.error(null, e);
            usersTable = null;
        }

        // Attribute value 0 leaves the function properties enumerable, writable and deletable for
        // scripts.
        defineFunctionProperties(jsMethods, MetadataLibrary.class, 0);
        // Constants are defined as strings, not numbers, so scripts comparing them with numeric
        // node types need conversion or loose equality. The node type values match the case labels
        // in getNodeContentAsText and createNode; for example NODE_FORM "11" corresponds to case
        // 11.
        putConstProperty(this, "ACCESS_LEVEL_USER", "0");
        putConstProperty(this, "ACCESS_LEVEL_ADMIN", "1");
        putConstProperty(this, "ACCESS_LEVEL_OBSERVER", "2");

        putConstProperty(this, "NODE_FOLDER", "0");
        putConstProperty(this, "NODE_TRASH", "1");
        putConstProperty(this, "NODE_SYMLINK", "2");
        putConstProperty(this, "NODE_USER", "3");
        putConstProperty(this, "NODE_USER_GROUP", "4");
        putConstProperty(this, "NODE_DELETED_NODE", "5");
        putConstProperty(this, "NODE_SERVER", "6");
        putConstProperty(this, "NODE_CONST", "7");
        putConstProperty(this, "NODE_AUDIT", "8");
        putConstProperty(this, "NODE_GUI_STYLES", "9");
        putConstProperty(this, "NODE_DATABASE", "10");
        putConstProperty(this, "NODE_FORM", "11");
        putConstProperty(this, "NODE_TABLE", "12");
        putConstProperty(this, "NODE_UNHAPPY_NODE", "13");
        putConstProperty(this, "NODE_SCRIPT", "14");
        putConstProperty(this, "NODE_REPORT", "15");
        putConstProperty(this, "NODE_REPORT", "15");
        putConstProperty(this, "NODE_CONFIG", "16");
        putConstProperty(this, "NODE_BUILDUP", "17");
        putConstProperty(this, "NODE_PICTURE", "18");
        putConstProperty(this, "NODE_FIND", "19");
        putConstProperty(this, "NODE_RUN_NODE", "20");
        putConstProperty(this, "NODE_REPAIR", "21");
        putConstProperty(this, "NODE_REPLICA", "22");
        putConstProperty(this, "NODE_IMPORT", "23");
        putConstProperty(this, "NODE_SCRIPT_DATA", "24");
        putConstProperty(this, "NODE_FILES", "25");
        putConstProperty(this, "NODE_SCHEME", "26");
        putConstProperty(this, "NODE_SCHEME_LIBRARY", "27");
        putConstProperty(this, "NODE_SCHEME_LIBRARY_GROUP", "28");
        putConstProperty(this, "NODE_SCHEME_DATABIND", "29");
        putConstProperty(this, "NODE_SCHEME_LAYER", "30");
        putConstProperty(this, "NODE_SCHEME_LIBRARY_STYLES", "31");
        putConstProperty(this, "NODE_STYLE_THEME", "32");
        putConstProperty(this, "NODE_CLASSIFICATOR_PRIMITIVE", "33");

        putConstProperty(this, "NODE_TOPOLOGY", "40");
        putConstProperty(this, "NODE_AGREEMENT", "41");
        putConstProperty(this, "NODE_DOCUMENT", "42");
        putConstProperty(this, "NODE_SQL_SCRIPT", "43");
        putConstProperty(this, "NODE_EXTERNAL_APP", "44");
        putConstProperty(this, "NODE_WEB_FORM", "45");
        putConstProperty(this, "NODE_ALERTING", "46");
        putConstProperty(this, "NODE_SERVER_TASK", "47");
        putConstProperty(this, "NODE_SERVERSIDE_TABLE", "48");
        putConstProperty(this, "NODE_QUERY", "49");
        putConstProperty(this, "NODE_DOC_STYLE", "50");
        putConstProperty(this, "NODE_JOB", "51");
        putConstProperty(this, "NODE_SCHEME_KEEP_SETTINGS", "52");
        putConstProperty(this, "NODE_CHANNEL_OF_REPLICA", "53");
        putConstProperty(this, "NODE_WEB_REPORT", "54");
        putConstProperty(this, "NODE_WEB_STYLE", "55");
        putConstProperty(this, "NODE_WEB_QUERY", "56");
        putConstProperty(this, "NODE_ROLE", "57");
        putConstProperty(this, "NODE_COLLECTION_ICONS", "58");
        putConstProperty(this, "NODE_FORM_STYLE", "59");
        putConstProperty(this, "NODE_SOAP_QUERY", "60");

        // These two are Restructure.Strategy objects rather than strings, because
        // restructureIndices casts its strategy argument back to Restructure.Strategy.
        putConstProperty(this, "RESTRUCTURE_UPDATE", Restructure.Strategy.UPDATE);
        putConstProperty(this, "RESTRUCTURE_RECREATE", Restructure.Strategy.RECREATE);
    }

    public SSContext getSsContext() {
        return ssContext;
    }

    public byte[] getGlobalConstantsContent() throws InformException {
        // Yields to the host before the possible metabase read.
        idle();
        if (globalConstantsContent == null)
            globalConstantsContent = MtdEngine.getNodeContent(3.0);
        return globalConstantsContent;
    }

    public static Object getNodeContent(Context cx, Scriptable thisObj, Object[] args, Function funObj) throws InformException {
        byte[] data = null;
        // With no argument data stays null and the returned BinaryObject wraps null instead of
        // throwing.
        if (args.length > 0) {
            double nodeId = ValueCaster.toDouble(args[0]);
            data = MtdEngine.getNodeContent(nodeId);
        }
        return new BinaryObject(data);
    }

    /**
     * A second argument supplies the bytes to convert, so content that has not been saved can be
     * rendered. The node type is still taken from the stored node by ID, and it picks the model
     * class. Each branch parses the tagged binary content into that class and appends its text
     * form to textContent.
     */
    public static Object getNodeContentAsText(Context cx, Scriptable thisObj, Object[] args, Function funObj) throws Exception {
        if (args.length == 0) throw new InformException("Не задан идентификатор (ID) узла");
        double nodeId = ValueCaster.toDouble(args[0]);
        byte[] content;
        // ValueCaster.toBytes converts the script value to the raw tagged content that the parser
        // below expects.
        if (args.length >= 2) content = ValueCaster.toBytes(args[1]);
        else content = MtdEngine.getNodeContent(nodeId);

        Node node = MtdEngine.getValidNode(nodeId);
        StringBuilder textContent = new StringBuilder();
        switch (node.getType()) {
            case 11: { // NODE_FORM
                DForm form = new DForm();
                form.loadTaggedContent(new TaggedReader(content));
                form.storeTextContent(0, textContent, 0, false);
                break;
            }
            case 12: { // NODE_TABLE
                DTable table = new DTable();
                table.loadTaggedContent(new TaggedReader(content));
                table.storeTextContent(0, textContent, 0, false);
                break;
            }
            case 22: { // NODE_REPLICA
                DReplication replication = new DReplication();
                replication.loadTaggedContent(new TaggedReader(content));
                replication.storeTextContent(0, textContent, 0, false);
                break;
            }
            case 15: { // NODE_REPORT
                // Reports, searches and form styles are built with the library's host; forms,
                // tables, replications, scripts and run nodes are built without one.
                DReport report = new DReport(((MetadataLibrary) thisObj).ssHost);
                report.loadTaggedContent(new TaggedReader(content));
                report.storeTextContent(0, textContent, 0, false);
                break;
            }
            case 24: // NODE_SCRIPT_DATA
                DScriptModule scriptModule = new DScriptModule();
                scriptModule.loadTaggedContent(new TaggedReader(content));
                scriptModule.storeTextContent(0, textContent, 0, false);
                break;
            case 20: { // NODE_RUN_NODE
                DRunNodeModule runNode = new DRunNodeModule();
                runNode.loadTaggedContent(new TaggedReader(content));
                runNode.storeTextContent(0, textContent, 0, false);
                break;
            }
            case 19: { // NODE_FIND
                DSearch search = new DSearch(((MetadataLibrary) thisObj).ssHost);
                search.loadTaggedContent(new TaggedReader(content));
                search.storeTextContent(0, textContent, 0, false);
                break;
            }
            case 57: { // NODE_ROLE
                DRole nodeRole = new DRole();
                nodeRole.loadTaggedContent(new TaggedReader(content));
                // Role attributes are loaded with the script context and the node ID after
                // parsing, so they are present when the text is written.
                nodeRole.loadAttributes(((MetadataLibrary) thisObj).getSsContext(), nodeId);
                nodeRole.storeTextContent(0, textContent, 0, false);
                break;
            }
            case 59: { // NODE_FORM_STYLE
                DFormStyle formStyle = new DFormStyle(((MetadataLibrary) thisObj).ssHost);
                formStyle.loadTaggedContent(new TaggedReader(content));
                formStyle.storeTextContent(0, textContent, 0, false);
                break;
            }
            // для этого типа возвращается пустая строка
            case 61:
                break;
            default: {
                // Unsupported node types are reported through throwDetailError together with the
                // node ID.
                MtdEngine.throwDetailError("Получение текстового представления контента данного типа узла не поддерживается ", nodeId);
                break;
            }
        }
        return textContent.toString();
    }

    /**
     * Takes a node type rather than a node ID. Only type 11 (NODE_FORM) writes a spec; any other
     * type returns an empty string.
     */
    public static Object getDslSpec(Context cx, Scriptable thisObj, Object[] args, Function funObj) {
        if (args.length == 0) throw new InformException("Не задан тип (NodeType) узла");
        int nodeType = ValueCaster.toInt(args[0]);
        StringBuilder textContent = new StringBuilder();
        if (nodeType == 11) { // NODE_FORM
            DForm f = new DForm();
            f.storeSpec(textContent);
        }
        return textContent.toString();
    }

    /**
     * Возвращает runtime-представление DSL-контента узла.
     */
    public static Object getRuntimeNodeContent(Context cx, Scriptable thisObj, Object[] args, Function funObj) throws Exception {
        // Types that DslRuntime marks as unsupported are rejected before any content is read.
        if (args.length == 0) throw new InformException("Не задан идентификатор (ID) узла");
        double nodeId = ValueCaster.toDouble(args[0]);
        Node node = MtdEngine.getValidNode(nodeId);

        if (DslRuntime.isUnsupportedDslPresentation(node.getType())) {
            MtdEngine.throwDetailError("Не поддерживается получение текстового runtime представления контента узла", nodeId);
        }

        BasicNode basicNode = MtdEngine.getRealNode(nodeId);
        // Content is read with the pin MtdEngine reports for this node ID.
        BasicNode.NodeContent content = basicNode.getNodeContent(MtdEngine.getPin(nodeId), false);
        // Starts as an empty array, so a node without DSL content yields a zero-length
        // BinaryObject rather than null.
        byte[] result = new byte[0];
        if (content.dslContent != null) {
            result = DslRuntime.getContent(((MetadataLibrary) thisObj).ssHost, basicNode, content.dslContent);
        }
        return new BinaryObject(result);
    }

    /**
     * Java-side counterpart of getNodeContent; it is not in jsMethods and requires an ID.
     */
    public static BinaryObject _getNodeContent(final double nodeid) throws InformException {
        byte[] data = MtdEngine.getNodeContent(nodeid);
        return new BinaryObject(data);
    }

    /**
     * Создает объект пользователя основываясь на данных пришедших из DataSource
     */
    public static Object loadUser(Context cx, Scriptable thisObj, Object[] args, Function funObj) throws Exception {
        // Returns null when there is no argument, when the argument is not a RowsetAccessor, or
        // when the users table cannot map the current row. The user built here is not cached.
        if (args.length < 1) return null;
        Object arg = args[0];
        if (arg == null || !(arg instanceof RowsetAccessor)) return null;
        MetadataLibrary lib = (MetadataLibrary) thisObj;
        RowsetAccessor ra = (RowsetAccessor) arg;
        SqlParameter[] fields = lib.usersTable.selectFromDatasource(ra);
        if (fields == null) return null;
        ScriptTableUserNode user = new ScriptTableUserNode(lib, fields, lib.usersTable, lib.rolesTable);
        user.init();
        return user;
    }

    public static Object getAccessMask(Context cx, Scriptable thisObj, Object[] args, Function funObj) throws IOException, TaggedReaderException, InformException, SQLException {
        // Fewer than two arguments yield mask 0.
        if (args.length < 2) return 0;

        double nodeId = ValueCaster.toDouble(args[0]);
        double userId = ValueCaster.toDouble(args[1]);

        MetadataLibrary lib = (MetadataLibrary) thisObj;
        lib.idle();

        ScriptNode node = lib.getNode(nodeId);
        // A null result for an unknown ID or any wrapper that is not a ScriptCustomNode also
        // yields mask 0.
        if (!(node instanceof ScriptCustomNode)) return 0;
        ScriptCustomNode customNode = (ScriptCustomNode) node;

        lib.idle();
        return customNode.calculateAccessMask(userId);
    }

    /**
     * Does nothing when the users table is disabled. Each row that usersTable.getValues maps is
     * keyed by its first field, and the resulting ScriptTableUserNode is added to both
     * userInTableCache and userIdCache. It must run after userIdCache is created, which is why it
     * is called only at the end of loadAccountNodesToCache.
     */
    private void loadUsersInTable() throws IOException, SQLException {
        if (usersTable.enabled()) {
            if (userInTableCache == null) userInTableCache = new DoubleHash<ScriptNodeEntry>();

            ClosableResult userInTable = usersTable.selectAll(ssContext);
            if (userInTable != null) {
                try {
                    ResultSet resultSet = userInTable.getResultSet();
                    while (resultSet.next()) {
                        SqlParameter[] fields = usersTable.getValues(resultSet);
                        // Rows the users table cannot map come back as null and are skipped.
                        if (fields == null) continue;
                        double nodeId = fields[0].getDouble();
                        ScriptTableUserNode user = new ScriptTableUserNode(this, fields, usersTable, rolesTable);
                        userInTableCache.add(new ScriptNodeEntry(nodeId, user));
                        userIdCache.add(nodeId);
                    }
                } finally {
                    // Closed in finally so the result is released even when mapping a row throws.
                    userInTable.close();
                }
            }
        }
    }

    private void loadAccountNodesToCache() throws InformException, SQLException, IOException {
        idle();
        // Returns at once after the first call, so account nodes are loaded at most once per
        // instance.
        if (userIdCache != null) return;
        if (nodeCache == null) nodeCache = new DoubleHash<ScriptNodeEntry>();
        // Assigned before the query, so any later call returns early at the check above, whether
        // or not this load completed.
        userIdCache = new DoubleList(16);

        // пользователи, группы пользователей и роли
        int[] types = new int[] { 3, 4, 57 };

        DatabaseConnection connection = dbManager.getConnection(2.0, "JS:MetadataLibrary");
        ClosableResult closableResult = MetadataNodeReader.getResultSetForTypedNode(ssContext, types, connection, false);
        try {
            ResultSet resultSet = closableResult.getResultSet();

            idle();
            while (resultSet.next()) {
                idle();
                double nodeId = resultSet.getDouble(resultSet.findColumn("ID"));
                ScriptNode node = null;
                // A cached wrapper is reused unless its soft reference was cleared. Otherwise the
                // wrapper is built from the current row instead of a separate per-node query.
                ScriptNodeEntry item = nodeCache.get(nodeId);
                if (item != null) node = item.get();

                if (node == null) {
                    MetadataNodeReader metaNode = MetadataNodeReader.createNode(nodeId, resultSet);
                    node = createNode(metaNode);
                    nodeCache.add(new ScriptNodeEntry(nodeId, node));
                }

                // Only users are recorded as candidates; groups and roles end up in nodeCache
                // only.
                switch (node.getType()) {
                    case 3: // NODE_USER
                        userIdCache.add(nodeId);
                        break;
                }
            }
            idle();
        } finally {
            closableResult.close();
        }

        // Users-table users are appended after the metabase users, so userIdCache can hold IDs
        // from both sources.
        loadUsersInTable();
    }

    public static Object getNodeByID(Context cx, Scriptable thisObj, Object[] args, Function funObj) throws IOException, TaggedReaderException, InformException, SQLException {
        MetadataLibrary lib = (MetadataLibrary) thisObj;
        // Returns null with no argument, and getNode returns null for an unknown ID.
        if (args.length == 0) return null;
        double nodeId = ValueCaster.toDouble(args[0]);
        return lib.getNode(nodeId);
    }

    /**
     * Возвращает идентификаторы всех узлов указанного типа.
     *
     * @param type тип узлов
     * @return идентификаторы узлов
     */
    @FunctionTag
    public double[] findNodesByType(int type) throws SQLException {
        // The ID column index is looked up once and reused for every row. The returned array holds
        // the IDs in result-set order and is empty when no node has the type.
        DatabaseConnection connection = dbManager.getConnection(2.0, "JS:MetadataLibrary:findNodesByType");
        ClosableResult cr = MetadataNodeReader.getResultSetForTypedNode(ssContext, new int[]{type}, connection, false);
        try {
            ResultSet rs = cr.getResultSet();
            int fid = rs.findColumn("ID");
            idle();
            DoubleList result = new DoubleList(64);
            while (rs.next()) {
                idle();
                result.add(rs.getDouble(fid));
            }
            return result.toArray();
        } finally {
            cr.close();
        }
    }

    public static Object getUserByID(Context cx, Scriptable thisObj, Object[] args, Function funObj) throws IOException, TaggedReaderException, InformException, SQLException {
        MetadataLibrary lib = (MetadataLibrary) thisObj;
        if (args.length == 0) return null;
        double nodeId = ValueCaster.toDouble(args[0]);

        // When the server descriptor enables the users table, that table is searched first. A user
        // absent from it falls back to the metabase node, which may be any node type.
        if (MtdEngine.serverNode().descriptor().useUsersTable) {
            ScriptNode node = lib.getUserInTable(nodeId);
            if (node != null) return node;
        }

        return lib.getNode(nodeId);
    }

    public static Object isUserHasRole(Context cx, Scriptable thisObj, Object[] args, Function funObj) throws SQLException, IOException, TaggedReaderException, InformException {
        if (args.length < 2) return false;
        MetadataLibrary lib = (MetadataLibrary) thisObj;

        double userId = ValueCaster.toDouble(args[0]);
        double roleId = ValueCaster.toDouble(args[1]);

        // Only the metabase node is consulted here, so users that exist only in the users table
        // answer false.
        ScriptNode node = lib.getNode(userId);

        if (node != null && node instanceof ScriptUserNode) {
            ScriptUserNode userNode = (ScriptUserNode) node;
            return userNode.containsRole(roleId);
        }

        // Also false for an unknown ID or for a node that is not a ScriptUserNode.
        return false;
    }

    public static Object getUsersWithRole(Context cx, Scriptable thisObj, Object[] args, Function funObj) throws SQLException, IOException, TaggedReaderException, InformException {
        if (args.length == 0) return null;
        MetadataLibrary lib = (MetadataLibrary) thisObj;

        // Fills userIdCache on first use; that list is the set of candidates scanned below.
        lib.loadAccountNodesToCache();

        double roleId = ValueCaster.toDouble(args[0]);
        DoubleList users = new DoubleList(2);
        for (Cursor.Double c : lib.userIdCache) {
            lib.idle();
            // Each candidate is resolved through getNode from the metabase, and IDs without a node
            // are skipped.
            ScriptNode node = lib.getNode(c.value);
            if (node == null) continue;
            ScriptUserNode userNode = (ScriptUserNode) node;
            if (userNode.containsRole(roleId)) {
                users.add(userNode.getId());
            }
        }
        // Trimmed before internalArray is exposed so the array length equals the match count; for
        // example, 5 candidates with 2 role holders give an array of length 2.
        users.shrink();

        return users.internalArray();
    }

    public static Object getUsersWithPermissions(Context cx, Scriptable thisObj, Object[] args, Function funObj) throws SQLException, IOException, TaggedReaderException, InformException {
        if (args.length < 2) return null;

        MetadataLibrary lib = (MetadataLibrary) thisObj;

        lib.loadAccountNodesToCache();

        double nodeId = ValueCaster.toDouble(args[0]);
        int accessMask = ValueCaster.toInt(args[1]);

        // Returns null for an unknown node or one that is not a ScriptCustomNode.
        ScriptNode aNode = lib.getNode(nodeId);
        if (aNode == null || !(aNode instanceof ScriptCustomNode)) return null;
        ScriptCustomNode node = (ScriptCustomNode) aNode;

        DoubleList users = new DoubleList(2);
        for (Cursor.Double c : lib.userIdCache) {
            lib.idle();
            int nodeMask = node.calculateAccessMask(c.value);
            // A user qualifies only when every requested bit is set in its mask. For example, with
            // accessMask 5 (binary 101), nodeMask 7 gives 5 & 7 = 5 and is included, while
            // nodeMask 4 gives 4 and is excluded. A requested mask of 0 matches every candidate.
            if ((accessMask & nodeMask) == accessMask) users.add(c.value);
        }
        users.shrink();

        return users.internalArray();
    }

    /**
     * Возвращает идентификаторы таблиц, ссылки из которых содержаться в таблице <code>tableId</code>
     */
    public static Object getTableFkDependencies(Context cx, Scriptable thisObj, Object[] args, Function funObj) throws SQLException, IOException, TaggedReaderException, InformException {
        if (args.length < 1) return null;
        double tableId = ValueCaster.toDouble(args[0]);
        TableDescriptor tDesc = new TableDescriptor(tableId, false);
        // Referenced table IDs come from the table descriptor using the library's host.
        double[] refTables = tDesc.getReferences(((MetadataLibrary) thisObj).ssHost);
        if (refTables != null && refTables.length > 0) {
            DoubleList res = new DoubleList(0);
            for (double refNodeId : refTables) {
                TableDescriptor refTable = TableDescriptor.getIfExists(refNodeId);
                // Tables that no longer exist and virtual tables are dropped. A table with
                // references that are all dropped yields an empty array, while a table with no
                // references yields null.
                if (refTable == null || refTable.getKind() == TableDescriptor.Kind.VIRTUAL) continue;
                res.add(refNodeId);
            }
            res.shrink();
            return res.internalArray();
        }
        return null;
    }

    /**
     * Заменяет ссылки в таблице <code>tableid</code> с записи <code>recordid</code> на <code>newrecordid</code>.
     * Ссылки фильтруются по таблице <code>fkrefstableid</code>.
     *
     * @return кол-во обновленных записей в таблице <code>tableid</code>
     */
    public static int replaceRecordsRefs(Context cx, Scriptable thisObj, Object[] args, Function funObj) throws SQLException, IOException, TaggedReaderException, InformException, Throwable {
        // Fewer than four arguments return 0 without touching data; otherwise the work is
        // delegated entirely to ReplaceRecordRefsRequest with the library's host.
        if (args.length < 4) return 0;
        int count = 0;
        final double tableID = ValueCaster.toDouble(args[0]);
        final double recordID = ValueCaster.toDouble(args[1]);
        final double newRecordID = ValueCaster.toDouble(args[2]);
        final double fkRefsTableID = ValueCaster.toDouble(args[3]);

        MetadataLibrary lib = (MetadataLibrary) thisObj;
        count = ReplaceRecordRefsRequest.replaceRecordsRefs(lib.ssHost, tableID, recordID, newRecordID, fkRefsTableID);

        return count;
    }

    public static Object createUserAccessRightsHistory(Context cx, Scriptable thisObj, Object[] args, Function funObj) throws SQLException, IOException, TaggedReaderException, InformException {
        MetadataLibrary lib = (MetadataLibrary)thisObj;
        // Created on the first call and returned unchanged afterwards.
        if (lib.hObj == null)
            lib.hObj = new UserAccessRightsHistory(lib.ssContext);
        return lib.hObj;
    }

    public static Object createTableUser(Context cx, Scriptable thisObj, Object[] args, Function funObj) {
        // A missing argument, or a null args array, gives user ID 0. A new ScriptTableUser is
        // built on every call and is not cached.
        double userId = (args == null || args.length == 0) ? 0 : ValueCaster.toDouble(args[0]);
        MetadataLibrary lib = (MetadataLibrary)thisObj;
        return new ScriptTableUser(lib, lib.ssHost, lib.usersTable, lib.rolesTable, userId);
    }

    @Override
    public String getClassName() {
        // Name under which Rhino reports this object's class to scripts.
        return "Metadata";
    }

    /**
     * Returns the reader MetadataNodeReader.createNode produces; getNode treats a null result as
     * "no such node". SQL errors are rethrown wrapped as InformException.
     */
    MetadataNodeReader getMetadataNode(double nodeId) throws InformException {
        idle();
        try {
            DatabaseConnection connection = dbManager.getConnection(2.0, "JS:MetadataLibrary");
            return MetadataNodeReader.createNode(ssContext, nodeId, connection);
        } catch (SQLException e) {
            throw InformException.wrap(e);
        }
    }

    /**
     * Roles and user groups share one wrapper class, and any type not listed becomes a
     * ScriptCustomNode. init() runs on every wrapper before it is returned, so callers receive
     * initialised nodes.
     */
    ScriptNode createNode(MetadataNodeReader metaNode) throws IOException, TaggedReaderException {
        idle();
        ScriptNode node = null;
        switch (metaNode.getType()) {
            case 3: // NODE_USER
                node = new ScriptUserNode(this, metaNode);
                break;
            case 57: // NODE_ROLE
            case 4: // NODE_USER_GROUP
                node = new ScriptUserGroupNode(this, metaNode);
                break;
            case 2: // NODE_SYMLINK
                node = new ScriptSymLinkNode(this, metaNode);
                break;
            default:
                node = new ScriptCustomNode(this, metaNode);
        }
        if (node != null)
            node.init();
        return node;
    }

    /**
     * Returns null when the users table is disabled or the user is absent. Absent users are not
     * remembered, so each such lookup queries the table again.
     */
    ScriptNode getUserInTable(double userId) throws SQLException, IOException {
        if (usersTable.enabled()) {
            if (userInTableCache == null) userInTableCache = new DoubleHash<ScriptNodeEntry>();
            ScriptNode node = null;

            ScriptNodeEntry item = userInTableCache.get(userId);
            if (item != null) node = item.get();
            if (node != null) return node;

            SqlParameter[] userInTable = usersTable.select(ssContext, userId);
            if (userInTable != null) {
                node = new ScriptTableUserNode(this, userInTable, usersTable, rolesTable);
                node.init();
                userInTableCache.add(new ScriptNodeEntry(userId, node));
            }

            idle();
            return node;
        }
        return null;
    }

    /**
     * There are three outcomes: a live cached wrapper is returned, an entry marked notfound
     * returns null without a query, and anything else is read from the metabase and cached. A
     * wrapper whose soft reference was cleared is therefore rebuilt transparently.
     */
    ScriptNode getNode(double nodeId) throws SQLException, IOException {
        idle();
        ScriptNodeEntry item;
        ScriptNode node = null;
        if (nodeCache == null) {
            nodeCache = new DoubleHash<ScriptNodeEntry>();
            item = null;
        } else {
            item = nodeCache.get(nodeId);
            if (item != null) {
                if (item.notfound) return null;
                node = item.get();
            }
        }
        if (node == null) {
            MetadataNodeReader metaNode = getMetadataNode(nodeId);
            if (metaNode == null) {
                // An existing entry whose referent was cleared is reused and marked, and a new
                // entry with a null referent is added only when none exists.
                if (item == null) nodeCache.add(item = new ScriptNodeEntry(nodeId, null));
                item.notfound = true;
                return null;
            }
            node = createNode(metaNode);
            nodeCache.add(new ScriptNodeEntry(nodeId, node));
        }
        idle();
        return node;
    }

    public ServerSideHost getServerSideHost() {
        return ssHost;
    }

    public void idle() {
        // No-op when the library was created without a host; it is called throughout long loops so
        // the host can run between steps.
        if (ssHost != null) ssHost.idle();
    }

    /**
     * Passes each line on to RealLogger and also collects it, newline-terminated, so callers can
     * return the log as text after trimming the final newline.
     */
    private static class StringBuilderLogger extends Restructure.RealLogger {
        final StringBuilder log = new StringBuilder();
        public void log(TableDescriptor context, String line) {
            super.log(context, line);
            log.append(line).append('\n');
        }
    }

    /**
     * Обновляет структуру таблицы в базе данных. Возвращает журнал обновления в виде строки.
     * @param nodeId Идентификатор узла таблицы
     * @param inTransaction выполнять в текущей транзакции, без отдельного подключения и фиксации
     * @throws SQLException
     */
    @FunctionTag
    public String updateTableStructure(double nodeId, boolean inTransaction) throws SQLException {
        // With inTransaction the connection comes from the manager and is neither committed nor
        // closed here, leaving that to the surrounding transaction. Otherwise a separate
        // connection to the table's database is opened, committed on success and closed in
        // finally.
        final TableDescriptor descriptor = TableDescriptor.get(nodeId);
        final DatabaseConnection connection;
        if (inTransaction) {
            connection = dbManager.getConnection(descriptor.getDbId(), "js:Metadata.updateTableStructure");
        } else {
            connection = descriptor.getDatabaseDescriptor().connect( ssHost, "js:Metadata.updateTableStructure");
        }
        try {
            final DbScheme scheme = connection.openScheme();
            final Statement statement = connection.createStatement();
            try {
                StringBuilderLogger logger = new StringBuilderLogger();
                Restructure.updateTable(ssContext, scheme, statement, descriptor, descriptor, logger, Restructure.Strategy.UPDATE);

                // When updateTable throws, this commit is skipped and the separate connection is
                // only closed.
                if (!inTransaction) connection.commit();

                return logger.log.toString().trim();
            } finally {
                statement.close();
            }
        } finally {
            if (!inTransaction) connection.close();
        }
    }

    /**
     * Перестраивает индексы таблицы с указанной стратегией. Возвращает журнал перестройки в виде строки.
     *
     * @param nodeId Идентификатор узла таблицы
     * @param strategy стратегия перестройки (RESTRUCTURE_UPDATE или RESTRUCTURE_RECREATE)
     * @throws SQLException SQL problems
     */
    @FunctionTag
    public String restructureIndices(double nodeId, Object strategy) throws SQLException {
        // Always uses its own connection, commits on success and closes it in finally. The
        // strategy must be one of the RESTRUCTURE_UPDATE or RESTRUCTURE_RECREATE constants because
        // it is cast to Restructure.Strategy; progress is reported through the host.
        final TableDescriptor descriptor = TableDescriptor.get(nodeId);
        final DatabaseConnection connection = descriptor.getDatabaseDescriptor().connect(ssHost, "js:Metadata.restructureIndices");
        try {
            final DbScheme scheme = connection.openScheme();
            final Statement statement = connection.createStatement();
            try {
                final StringBuilderLogger logger = new StringBuilderLogger();
                Restructure.restructureIndices(ssContext, scheme, statement, descriptor, descriptor, logger, (Restructure.Strategy)strategy, null, new Restructure.Progress.FromSSHost(ssHost));
                connection.commit();
                return logger.log.toString().trim();
            } finally {
                statement.close();
            }
        } finally {
            connection.close();
        }
    }

    @FunctionTag
    public static Object registerDataLimitVerification(Context cx, Scriptable thisObj, Object[] args, Function funObj) {
        MetadataLibrary self = (MetadataLibrary)thisObj;
        if (!(self.task instanceof ServerTask))
            throw new InformException("Функцию Metadata.registerDataLimitVerification необходимо вызывать из расчетного модуля");
        ServerTask ss = (ServerTask)self.task;
        CryptoLibrary.checkServerModuleNodeSignValid(ss.nodeId);
        if (args.length < 2)
            throw new InformException("Необходимо задать ID таблицы и имя функции проверки в аргументах registerDataLimitVerification");
        if (!(args[1] instanceof String))
            throw new InformException("Необходимо задать имя функции проверки во втором аргументе registerDataLimitVerification");
        final String functionName = (String)args[1];
        // The function is looked up by name as a property of the task object, including its
        // prototype chain.
        Object functionObj = ScriptableObject.getProperty(ss, functionName);
        if (!(functionObj instanceof Function))
            MtdEngine.throwDetailError("Функция \"" + functionName + "\" не найдена", ss.nodeId);
        final double tableId = ValueCaster.toDouble(args[0]);
        if (tableId == 0)
            MtdEngine.throwDetailError("Необходимо задать ID таблицы в первом аргументе registerDataLimitVerification", tableId);
        Node node = MtdEngine.getNode(tableId);
        if (node == null || node.getType() != 12) // NODE_TABLE
            MtdEngine.throwDetailError("Необходимо задать ID таблицы в первом аргументе registerDataLimitVerification", tableId);
        MtdEngine.registerLicenseModule(tableId, ss.nodeId, functionName);
        return Undefined.instance;
    }

    /**
     * Requires the whole name to be an optional leading slash, one or more word characters, a
     * colon, then anything. For example "C:\b.zip", "file:/tmp/b.zip" and "/C:/b.zip" match, while
     * "b.zip" (no colon) and "./x:y" ('.' is not a word character) do not. Names containing a line
     * break fail because '.' does not match it by default.
     */
    public static boolean checkFileName(String fileName) {
        // имя файла должно начинаться с префикса вида "C:" или "file:"
        final Pattern pattern = Pattern.compile("/?\\w+:.*");
        return pattern.matcher(fileName).matches();
    }

    /**
     * Relies on backupDatabase having checked the argument count, the Double ID and the file name.
     * Both validation and SQL failures are returned as message strings instead of being thrown.
     */
    private static Object backupH2(Context cx, Scriptable thisObj, Object[] args, Function funObj) throws SQLException, IOException, InformException {
        final MetadataLibrary mdLib = (MetadataLibrary) thisObj;
        final double databaseId = ((Number) args[0]).doubleValue();
        final String fileName = args[1].toString();

        final MetadataNodeReader node = mdLib.getMetadataNode(databaseId);
        // The ID must name a NODE_DATABASE node.
        if (node == null || node.getType() != 10) // NODE_DATABASE
            return "Выбранный узел не является узлом подключения к базе данных!";

        try {
            final DatabaseConnection localConnection = mdLib.dbManager.getConnection(databaseId, "backupH2");
            // Single quotes are doubled so the name stays inside the SQL literal; for example
            // o'k.zip becomes 'o''k.zip'.
            final PreparedStatement statement = localConnection.prepareStatement("backup to '" + fileName.replace("'", "''") + "'");
            // A non-zero result from execute is reported as a failed backup.
            if (statement.execute(mdLib.ssContext) != 0) {
                return "Резервная копия не может быть сделана!";
            }
            statement.close();
            return "Резервная копия успешна сохранена в файл '" + fileName + "'";
        } catch (SQLException e) {
            Core.logger.error(null, e);
            return "Не возможно сделать резервное копирование указанной базы данных! Возможно, что файл заблокирован другим процессом.";
        }
    }

    public static Object backupDatabase(Context cx, Scriptable thisObj, Object[] args, Function funObj) throws SQLException, IOException, InformException {
        if (args.length < 2)
            return "Недостаточное количество аргументов!";

        // Only a Double ID is accepted; any other value returns an error message.
        if (!(args[0] instanceof Double))
            return "Указан некорректный идентификатор узла базы данных!";

        if (!checkFileName(args[1].toString()))
            return "Указано некорректное имя файла для резервной копии!";

        // The metabase's database kind decides the method, whichever database the ID names.
        if (DatabaseType.get(Ini.MetabaseDBKind) == DatabaseType.H2) {
            return backupH2(cx, thisObj, args, funObj);
        } else {
            return "Метод резервного копирования не определен для данного типа базы данных!";
        }
    }

    /**
     * Uses the file name from Ini.BackupFileName and needs no script. An invalid name or a non-H2
     * metabase is logged and returns false.
     */
    public static boolean coldBackupDatabase() {
        String fileName = Ini.BackupFileName;
        if (!checkFileName(fileName)) {
            Core.logger.info("File name is not correct!");
            return false;
        }
        if (DatabaseType.get(Ini.MetabaseDBKind) == DatabaseType.H2) {
            return coldBackupH2(fileName);
        } else {
            Core.logger.info("Backup method is not defined for this database type!");
            return false;
        }
    }

    private static boolean coldBackupH2(String fileName) {
        try {
            // Uses a privileged metabase connection rather than the manager used by the script
            // functions.
            DatabaseConnection connection = DatabaseDescriptor.getMetabase().connectPrivileged("MtdEngine::coldBackupH2");
            PreparedStatement statement = connection.prepareStatement("backup to '" + fileName.replace("'", "''") + "'");
            try {
                // No script context exists here, so null is passed; the statement is closed in
                // finally even when execute throws.
                statement.execute(null);
            } finally {
                statement.close();
            }
            connection.close();
            return true;
        } catch (SQLException e) {
            // Every failure is logged and returns false rather than propagating.
            Core.logger.info("Backup aborted! Database file is locked.", e);
            return false;
         } catch (Exception e) {
            Core.logger.info("Backup aborted! Unknown error.", e);
            return false;
        }
    }
}
