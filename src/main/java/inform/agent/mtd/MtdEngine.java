/*
 * Keeps a process-wide in-memory tree of metadata nodes (an MtdCache) in step with the metabase,
 * and serves node lookups from it. initNodeCache creates the system tables unless read-only, does
 * the first full reload and starts the licensing modules. startNodeCache then runs a daemon
 * MtdUpdater that calls runUpdateNodes about once a second; it reloads fully when reloadTime is
 * zero or stale, otherwise syncs recent changes, and does agent, lock and pool housekeeping.
 * Writers change the database first, then the published cache, and also reloadCache while a reload
 * is building a new one. nodesMutex guards the cache references and timers, and getMtdCache blocks
 * until the first cache is published.
 */
package inform.agent.mtd;

import inform.adt.DateTime;
import inform.adt.InformException;
import inform.adt.NumberConverter;
import inform.adt.collections.Cursor;
import inform.adt.collections.DoubleDoubleMap;
import inform.adt.collections.DoubleHash;
import inform.adt.collections.DoubleSet;
import inform.agent.Core;
import inform.agent.Ini;
import inform.agent.LogContext;
import inform.agent.PhaThread;
import inform.agent.ServerSideHost;
import inform.agent.db.ClosableResult;
import inform.agent.db.TableDescriptor;
import inform.agent.db.connect.Connector;
import inform.agent.db.connect.DatabaseConnection;
import inform.agent.db.connect.DatabaseDescriptor;
import inform.agent.db.connect.DatabaseType;
import inform.agent.db.connect.PreparedStatement;
import inform.agent.db.connect.ResultSet;
import inform.agent.db.connect.Statement;
import inform.agent.db.schema.Restructure;
import inform.agent.mtd.nodes.AccountNode;
import inform.agent.mtd.nodes.BasicNode;
import inform.agent.mtd.nodes.CompositeNodeHashTable;
import inform.agent.mtd.nodes.GenericNodeHashTable;
import inform.agent.mtd.nodes.Node;
import inform.agent.mtd.nodes.ServerNode;
import inform.agent.mtd.nodes.SymLinkNodeCache;
import inform.agent.mtd.nodes.UserNode;
import inform.agent.mtd.nodes.VirtualUser;
import inform.agent.mtd.obj.DslRuntime;
import inform.agent.mtd.request.NodeStatus;
import inform.agent.net.AlertingEngine;
import inform.agent.net.Client;
import inform.agent.scripts.AdminNotifier;
import inform.agent.scripts.CryptoLibrary;
import inform.agent.scripts.LicenseModules;
import inform.agent.scripts.SSContext;
import inform.agent.scripts.ServerScriptExecutor;
import inform.common.Base64BinString;
import inform.common.Empty;

import java.io.IOException;
import java.sql.SQLException;
import java.sql.Timestamp;
import java.util.ArrayList;
import java.util.HashSet;
import java.util.concurrent.TimeUnit;

/**
 * Every member shown is static, so all callers in the process share a single cache, lock table,
 * failed-login registry and assembly state.
 */
public class MtdEngine {
    public static final int MAX_PATH_SIZE = 1024;
    public static final String NO_NODE_ERROR = "Узел не найден";
    public static final String NO_ROOT_NODE_ERROR = "Корневой узел для данного пользователя не найден";
    public static final String OBSERVER_DENY_ERROR = "Обозреватели не имеют прав для изменений";
    public static final String MODIFY_NODE_DENY_ERROR = "Недостаточно прав для изменения атрибутов узла";
    /**
     * throwError appends this after the bracketed id, so getValidNode on a missing id produces
     * "Узел [<id>] не найден", with the id formatted by NumberConverter.doubleToString.
     */
    public static final String NOT_FOUND = "не найден";


    /**
     * Must complete before lookups can proceed: getMtdCache blocks every caller until the reload
     * inside this method publishes the first cache.
     */
    public static void initNodeCache() throws Exception {
        // In read-only mode the schema is left untouched and the tables are assumed to exist
        // already.
        if( !Ini.ReadonlyMode )
            createSystemTables();
        Core.getApplicationId();
        Core.logger.info("Loading metadata tree ...");

        long metadataStartTime = System.currentTimeMillis();
        Assemblies.init();
        int nodeCount = reload();
        long licenseStartTime = System.currentTimeMillis();
        // Integer division reports whole seconds, so a load of 2500 ms is logged as 2 seconds.
        long time = (licenseStartTime - metadataStartTime) / 1000;
        // These nodes are handed to the updater: runUpdateNodes takes them out under nodesMutex,
        // writes their content attributes once and leaves the field null.
        unsettedContentAttrNodes = getMtdCache().getUnsettedContentAttrNodes();

        Core.logger.info("Metadata tree loaded {} nodes in {} seconds", nodeCount, time);

        // The tableVerificationModules monitor also guards registeredTableVerificationModules,
        // matching registerLicenseModule and isLicenseModuleRegistered.
        synchronized (tableVerificationModules) {
            // The startup scripts run only while the set is still null. If registerLicenseModule
            // has already created it, this block is skipped.
            if( registeredTableVerificationModules == null ) {
                registeredTableVerificationModules = new DoubleSet();
                double[] modules = Core.getLicenseModules();
                if( modules != null ) {
                    ServerSideHost ssHost = new AdminNotifier.SSHost(2.0, 0.0);
                    for( double moduleId : modules ) {
                        // A module runs only when its node signature verifies. An invalid
                        // signature is logged and the loop moves on to the next module.
                        if( CryptoLibrary.isServerModuleNodeSignValid(moduleId) )
                            try {
                                ServerScriptExecutor.execute(ssHost.getSSContext(), 0, moduleId, null, ssHost);
                            } catch( Throwable e ) {
                                Core.logger.error("Error starting the licensing module {}", NumberConverter.doubleToString(moduleId), e);
                            }
                        else
                            Core.logger.error("The licensing module signature is invalid (node {})", NumberConverter.doubleToString(moduleId));
                    }
                }
            }
        }

        time = (System.currentTimeMillis() - licenseStartTime) / 1000;
        Core.logger.info("Licensing subsystem initialized in {} seconds", time);
    }

    /**
     * If this runs without a prior load, the first pass of runUpdateNodes sees reloadTime 0 and
     * performs the full reload itself.
     */
    public static void startNodeCache() {
        PhaThread.daemonize(new MtdUpdater());
    }

    /**
     * The fast path is a plain volatile read. Only before the first publish does a caller take
     * nodesMutex and wait.
     */
    public static MtdCache getMtdCache() throws InformException {
        MtdCache cache = engineCache; 
        if( cache != null )  return cache;
        synchronized (nodesMutex) {
            // The loop re-checks after every wake-up, because notifyAll in reload and spurious
            // wake-ups both end the wait. It leaves only once engineCache is non-null.
            while( engineCache == null ) {
                try {
                    nodesMutex.wait();
                } catch (InterruptedException ex) {
                    // An interrupt while waiting becomes an InformException, so callers do not
                    // have to handle InterruptedException.
                    throw InformException.wrap(ex);
                }
            }
            return  engineCache;
        }    
    }

    /**
     * Returns null for an unknown id. Any failure, including an interrupted wait for the first
     * load, is rethrown wrapped as an InformException.
     */
    public static Node getNode(double id) throws InformException {
        try {
            MtdCache mtdCache = getMtdCache();
            GenericNodeHashTable cache = mtdCache.getNodes();
            Node node = cache.get(id);
            return node;
        } catch(Throwable ex) {
            throw InformException.wrap(ex);
        }
    }

    /**
     * Turns a null lookup into an exception, so the result is never null. throwError always
     * throws, and the return after it is reached only on success.
     */
    public static Node getValidNode(double id) throws InformException {
        Node node = getNode(id);
        if( node == null ) throwError(id, NOT_FOUND);
        return node;
    }

    /**
     * Возвращает узел из кеша, а если его там нет - считывает его
     * напрямую из БД и кладет в кеш, не дожидаясь периодической синхронизации.
     * @param ssContext - серверный контекст для выполнения Изоляции и авторизации
     * @param id        - ид ноды, которая должна быть считана
     * @return          - считанная нода
     * @throws InformException
     * @throws SQLException
     */
    public static Node getValidNodeSync(SSContext ssContext, double id) throws InformException, SQLException {
        // The cache is checked first, so a node that is already loaded is returned without
        // touching the database.
        MtdCache mtdCache = getMtdCache();
        GenericNodeHashTable cache = mtdCache.getNodes();
        Node node = cache.get(id);
        if( node != null )
            return node;

        NodeRecord record = new NodeRecord();
        // A privileged connection is used only to read the record. It is closed in the finally
        // before any cache work, so a failure while building the node cannot leak it.
        DatabaseConnection connection = DatabaseDescriptor.getMetabase().connectPrivileged("MetadataNodeReader.checkNodeExists");
        try {
            // loadNodeRecord returns false when no row exists for this id, and the call then fails
            // with the standard not-found message.
            if( !MetadataNodeReader.loadNodeRecord(ssContext, connection, id, record) )
            {
                throwError(id, NOT_FOUND);
            }
        } finally {
            connection.close();
        }

        // Same build order as reload: validate the record, create the node for its type, and load
        // attributes only when the record carries some.
        mtdCache.checkSourceNodeRecord(record);
        node = mtdCache.createTypedNode(record);

        if( !record.isAttributesEmpty() ) {
            node.load(mtdCache, record.createAttributesReader());
        }
        mtdCache.putSourceNode(node);
        // The load time is stamped after the node is in the cache, as in reload and sync.
        node.setLoadNodeTime(System.currentTimeMillis());
        // The parent's cached child list predates this node, so it is dropped to make the new
        // child visible. A parent that is not cached is left alone.
        Node parent = cache.get(node.getParentId());
        if( parent != null )
            parent.dropChildrenCache();
        // Account nodes get checkLoaded, as in cacheAccountContents and sync.
        if( node instanceof AccountNode)
            node.checkLoaded();
        return node;
    }

    /**
     * Returns the node's getRefNode target, or null when the id is not cached.
     */
    public static BasicNode getTranslatedNode(double id) throws InformException {
        Node node = getNode(id);
        if( node == null ) return null;
        return node.getRefNode();
    }

    public static BasicNode getValidTranslatedNode(double id) throws InformException {
        // Two checks are made: the id must exist, and its getRefNode must be non-null. Either
        // failure throws the same not-found error.
        BasicNode node = getValidNode(id).getRefNode();
        if( node == null ) throwError(id, NOT_FOUND);
        return node;
    }

    /**
     * True when this thread's overridden-node table holds the id. Otherwise, the source node in
     * the cache must be marked as an assembly node.
     */
    public static boolean isAssemblyNode( double id ) {
        // Until notifyWasOverriddenNodes has been called, the per-thread table from
        // LogContext.OVERRIDDEN_NODES is not consulted at all.
        if( wasOverriddenNodes) {
            CompositeNodeHashTable overriddenNodes = LogContext.OVERRIDDEN_NODES.get();
            if( overriddenNodes != null && overriddenNodes.getUntouched(id) != null )
                return true;
        }
        Node node = getMtdCache().getSourceNode(id);
        return node != null && node.isAssembly();
    }

    public static AccountNode getAccountNode(double id) throws InformException {
        // Id 2.0, the id serverNode reads, is answered with the built-in server user and never
        // looked up in the cache.
        if( id == 2.0 ) return UserNode.SystemUsersHelper.SERVER_USER;
        Node node = getNode(id);
        // VirtualUser is tried only when no safe-mode user exists, the cached node is missing or
        // has type 3, and the server descriptor enables useUsersTable. A non-null virtual user is
        // returned before the cache result.
        if( safeModeUser == null && (node == null || node.getType() == 3) && serverNode().descriptor().useUsersTable ) {
            try {
                VirtualUser virtualUser = VirtualUser.getUser(id);
                if( virtualUser != null ) return virtualUser;
            } catch(IOException | SQLException e) {
                throw InformException.wrap(e);
            }
        }
        // Null when the node is missing or is not an AccountNode.
        return node instanceof AccountNode node1 ? node1 : null;
    }

    public static AccountNode getValidAccountNode(double id) throws InformException {
        AccountNode node = getAccountNode(id);
        // Throws with the id in the exception detail rather than in the message text.
        if( node == null ) throwDetailError("Пользователь или группа не найдены", id);
        return node;
    }

    public static AccountNode getValidAccountMetadataNode(double id) throws InformException {
        // используется, когда нужно достать узел именно
        // из дерева метаданных, без учета VirtualUser
        Node node = getNode(id);
        // A missing node also fails this instanceof test, so null and a node of the wrong kind
        // both throw.
        if( !(node instanceof AccountNode) )   
            throwDetailError("Пользователь или группа не найдены", id);
        return (AccountNode)node;
    }

    public static UserNode getUserNode(double id) throws InformException {
        // Unlike getAccountNode, this consults VirtualUser first whenever useUsersTable is set,
        // with no safe-mode or node-type condition. The metadata tree is the fallback.
        if(serverNode().descriptor().useUsersTable) {
            try {
                VirtualUser node = VirtualUser.getUser(id);
                if( node != null ) return node;
            } catch(IOException | SQLException e) {
                throw InformException.wrap(e);
            }
        }
        Node node = getNode(id);
        return node instanceof UserNode node1 ? node1 : null;
    }

    public static Node getNodeByIdent(String ident) throws InformException {
        return getMtdCache().getNodeByIdent(ident);
    }

    public static DoubleHash<AccountNode> getAccountsWithName(String name ) {
        return getMtdCache().getAccountsWithName(name);
    }

    public static  UserNode getUserNodeByName(String name) throws InformException {
        // The flag passed is the inverse of Ini.SafeMode.
        return getMtdCache().getUserNodeByName(name, !Ini.SafeMode);
    }

    public static UserNode createSafeModeUser() {
        // The user is created once under nodesMutex. Later calls reuse it, and its existence turns
        // off the VirtualUser branch of getAccountNode.
        synchronized (nodesMutex) {
            if( safeModeUser == null ) safeModeUser = UserNode.createSafeModeUser();
        }
        // Putting it into the current cache makes it visible at once. reload adds it again to
        // every new cache, so it survives reloads.
        getMtdCache().putSourceNode(safeModeUser);
        return safeModeUser;
    }

    public static UserNode getActiveDirectoryUserNodes(String name) throws InformException {
        return getMtdCache().getActiveDirectoryUserNodes(name);
    }

    public static double getUserIdByName(String name) throws InformException {
        return getMtdCache().getUserIdByName(name);
    }

    public static ServerNode serverNode() throws InformException {
        Node node = getNode(2.0);
        // Fails when node 2.0 is missing or is not a ServerNode. Callers such as getAccountNode
        // and isFailedLoginCountExceed read settings through descriptor().
        if( !(node instanceof ServerNode) ) throwDetailError("Узел \"Сервер\" не найден", 2.0);
        return (ServerNode)node;
    }

    public static SymLinkNodeCache getSymlinkCache() throws InformException {
        MtdCache cache = getMtdCache();
        return cache.getSymlinkCache();
    }

    public static AccountNode[] getAccounts() throws InformException {
        MtdCache cache = getMtdCache();
        return cache.getAccounts();
    }

    public static void checkSourceNodeRecord(NodeRecord record) throws InformException {
        MtdCache cache = getMtdCache();
        cache.checkSourceNodeRecord(record);
    }

    /**
     * Always throws. The message stays generic and the id goes into the exception's detail.
     */
    public static void throwDetailError(String msg, double id) throws InformException {
        throw new InformException(msg).detail("узел [" + NumberConverter.doubleToString(id) +"] ");
    }

    /**
     * Always throws, with the formatted id placed inside the message itself.
     */
    public static void throwError(double id, String msg) throws InformException {
        throw new InformException("Узел [" + NumberConverter.doubleToString(id) +"] " + msg);
    }

    /**
     * The database is written first through MetadataNodeReader.updateNodes. The cache is touched
     * only if that succeeds, so a failed write leaves the cached nodes unchanged.
     */
    public static void updateNodes( SSContext context, Node.ModifyNodeArg arg ) throws SQLException, InformException {
        // The cache reference is captured before the write. If a reload publishes a new cache
        // meanwhile, the mirroring into reloadCache below keeps the new cache current.
        MtdCache cache = getMtdCache();
        MetadataNodeReader.updateNodes(context, arg);
        long loadTime = System.currentTimeMillis();
        for( Node node : arg.modifiedNodes ) {
            // Read before applyChanges runs. Security caches are invalidated afterwards only for
            // nodes where this was true.
            boolean needInvalidateSecurity = node.hasSignificantChanges();
            node.applyChanges();
            node.setLoadNodeTime(loadTime);

            // Когда идет загрузка метаданных, то после загрузки, до подмены основого кеша,
            // возможно была модификация метаданных. И модицифация происходит в старом (не обновленном) кеше, и результат работы обновления
            // метаданные не попадает ни в старый репозиторий, ни в новый. После замены основого кеша это приводит к обращению к удаленому
            // узлу при попытке использовать ссылки из старого репозитория.
            synchronized( nodesMutex ) {
                cache.putSourceNode(node);  // обновляем узлы в основом кеше
                // reloadCache stays equal to engineCache once a reload has published. The two
                // differ only while a reload is building a new cache, or when this call captured
                // the older cache, and only then is the node also pushed into the new one.
                if( cache != reloadCache && reloadCache != null ) // и если идет загрузка кеша, то и в новом тоже.
                    reloadCache.putModifiedSourceNode( node);
            }
            if( needInvalidateSecurity) {
                AccountNode.invalidateSecurity();
            }
        }
        // Parents whose children were added, removed or moved lose their cached child lists and
        // the security caches. Ids missing from the cache are skipped.
        for( Cursor.Double modifiedParent : arg.modifiedParents ) {
            Node node = cache.getSourceNode(modifiedParent.value);
            if( node != null ) {
                node.dropChildrenCache();
                AccountNode.invalidateSecurity();
            }
        }
        // invalidate only zeroes reloadTime. The full reload happens on the updater thread's next
        // pass, not here.
        if( arg.needReloadMetadata ) {
            MtdEngine.invalidate();
        }
    }

    /**
     * The node is written through the given connector, then added to the cache. Its parent's child
     * list is dropped so the new child shows up.
     */
    public static void createNewNode( SSContext ssContext, Connector connector, Node node, String comment) throws InformException, SQLException {
        MtdCache cache = getMtdCache();
        MetadataNodeReader.createNode(ssContext, connector, node, comment);
        Node parentNode = cache.getSourceNode(node.getParentId());
        if( parentNode != null )
            parentNode.dropChildrenCache();

        long loadTime = System.currentTimeMillis();
        node.applyChanges();
        node.setLoadNodeTime(loadTime);
        synchronized ( nodesMutex ) {
            cache.putSourceNode(node);  // обновляем узлы в основом кеше
            // Unlike updateNodes, this runs unconditionally. In the steady state reloadCache is
            // the published cache itself, so the same cache receives both calls.
            reloadCache.syncNewSourceNode(node);  // и в кэш, откуда периодически обновляемые данные берутся
        }
    }

    /**
     * These scheme-lock methods delegate to the shared SchemeLockList. unlockClientSchemeLocks
     * releases every lock held by one client.
     */
    public static boolean lockScheme( NodeLock lock ) {
        return SchemesLocks.lock(lock);
    }

    public static ArrayList<NodeLock> getUsersSchemeEdit(Double nodeId) {
        return SchemesLocks.getUsersSchemeEdit(nodeId);
    }

    public static void unlockScheme( NodeLock lock ) {
        SchemesLocks.unlock(lock);
    }

    public static void unlockClientSchemeLocks( Client client ) {
        SchemesLocks.unlockAll(client);
    }

    public static Client getSchemeLocker( NodeLock lock ) {
        return SchemesLocks.getClient(lock);
    }

    public static boolean isSchemeLockes( double nodeId, double lockId ) {
        return SchemesLocks.isLocked(nodeId, lockId);
    }

    /************************************* Internal **************************************************************/
    private static final byte[] NOTIFICATION_INVALIDATE_NODE_CACHE = new byte[]{ 5, 0 };

    /**
     * runUpdateNodes reloads the whole tree once this much time has passed since reloadTime.
     */
    private static final long RELOAD_NODES_INTERVAL_MSEC = 3060000; // 51 min
    /**
     * runUpdateNodes runs an incremental sync once this much time has passed since syncTime,
     * unless a full reload is already due.
     */
    private static final long SYNC_NODES_INTERVAL_MSEC   = 60000; // 60 sec
    /**
     * Each sync re-reads rows changed within this window. With a 60-second period, windows overlap
     * heavily, and rows already seen are filtered out by isSameTime.
     */
    private static final long SYNC_NODES_DELTA_MSEC      = 900000; // 15 min
    private static final long GET_NODE_TIME_MSEC         = 10000;
    
    /**
     * Volatile so getMtdCache can read it without a lock. It is only assigned inside nodesMutex,
     * followed by notifyAll.
     */
    private static volatile MtdCache engineCache = null;
    /**
     * Points at the cache a reload is filling. After the reload publishes, it stays equal to
     * engineCache until the next reload begins.
     */
    private static MtdCache reloadCache = null;
    /**
     * Set once by notifyWasOverriddenNodes, to spare isAssemblyNode the per-thread lookup until
     * overrides exist.
     */
    protected static volatile boolean wasOverriddenNodes = false;

    /**
     * Guards engineCache, reloadCache, the timers below, safeModeUser creation and the assembly
     * fields, and is the monitor getMtdCache waits on.
     */
    private static final Object nodesMutex = new Object();
    /**
     * Zero means a full reload is required. invalidate sets it, and reload sets it to the load
     * start time.
     */
    private static long reloadTime = 0;
    /**
     * Reset by both reload and sync. runUpdateNodes adds SYNC_NODES_INTERVAL_MSEC to find the next
     * sync.
     */
    private static long syncTime = 0;
    /**
     * Created once, then moved in place with setTime on each sync rather than replaced.
     */
    private static volatile Timestamp syncTimestamp = null;
    private static long checkAgentAppTime = 0;
    private static long checkAgentActivityTime = 0;
    private static long checkLocksTime = 0;
    /**
     * Written and read only by runUpdateNodes, without nodesMutex. Starting at 0, it makes the
     * first pass check the pools.
     */
    private static long checkConnectionPoolTime = 0;
    private static final SchemeLockList SchemesLocks = new SchemeLockList();
    private static DoubleHash<Node> unsettedContentAttrNodes = null;
    private static final FailedLogins failedLogins = new FailedLogins();
    /**
     * Guarded by its own monitor in setPin and getPin.
     */
    private static final DoubleDoubleMap pinCache = new DoubleDoubleMap(); // pin ids by node ids
    /**
     * Maps a table id to its LicenseModules. Its monitor also protects
     * registeredTableVerificationModules.
     */
    private static final DoubleHash<LicenseModules> tableVerificationModules = new DoubleHash<>();
    private static DoubleSet registeredTableVerificationModules = null;

    private static UserNode safeModeUser = null;
    /**
     * Created on the first reload that sees Ini.builtInServiceUser, then added to every later
     * cache.
     */
    private static UserNode builtInServiceUser = null;
    /**
     * Set to DateTime.currentDateTime on every setAssemblies call, whether or not anything
     * changed.
     */
    private static volatile double assemblyChangeStamp = 0;
    /**
     * Active assembly set. reload loads its records before database rows, and reload and sync skip
     * database rows whose ids it contains.
     */
    private static Assemblies assemblies = null;
    /**
     * Set when reload had to disable all assemblies, cleared by setAssemblies, and thrown by
     * throwLastAssemblyError.
     */
    private static String lastAssemblyError = null;
    private static Throwable lastAssemblyErrorSource = null;

    /**
     * Creates or upgrades each system table through Restructure.upcreateTable, committing after
     * each one so every table step is committed separately.
     */
    public static void createSystemTables() throws Exception {
        DatabaseDescriptor dd = DatabaseDescriptor.getMetabase();

        DatabaseConnection connection = dd.connectPrivileged("MtdEngine::createSystemTables");
        try {
            Statement statement = connection.createStatement();
            try {
                Restructure.upcreateTable(null, connection.openScheme(), statement, TableDescriptor.getSystemMtdTree(), Restructure.DDL_LOGGER, false);
                connection.commit();
                Restructure.upcreateTable(null, connection.openScheme(), statement, TableDescriptor.getSystemMtdConfNodes(), Restructure.DDL_LOGGER, false);
                connection.commit();
                Restructure.upcreateTable(null, connection.openScheme(), statement, TableDescriptor.getSystemMtdConf(), Restructure.DDL_LOGGER, false);
                connection.commit();
                String logScheme = Core.getMetadataLogScheme();
                // A null or empty log scheme falls back to the metabase's own scheme, so the
                // history table sits beside the tree table.
                if( logScheme == null || logScheme.isEmpty() ) {
                    logScheme = dd.getScheme();
                }
                Restructure.upcreateTable(null, connection.openScheme(logScheme), statement, TableDescriptor.getSystemMtdTreeLog(), Restructure.DDL_LOGGER, false);
                connection.commit();
                Restructure.upcreateTable(null, connection.openScheme(), statement, TableDescriptor.getSystemMtdAgents(), Restructure.DDL_LOGGER, false);
                connection.commit();
                Restructure.upcreateTable(null, connection.openScheme(), statement, TableDescriptor.getSystemMtdLocks(), Restructure.DDL_LOGGER, false);
                connection.commit();
                Restructure.upcreateTable(null, connection.openScheme(), statement, TableDescriptor.getSystemMtdTickets(), Restructure.DDL_LOGGER, false);
                connection.commit();
                Restructure.upcreateTable(null, connection.openScheme(), statement, TableDescriptor.getSystemMtdPersistentSessions(), Restructure.DDL_LOGGER, false);
                connection.commit();
                Restructure.upcreateTable(null, connection.openScheme(), statement, TableDescriptor.getSystemMtdAssemblyState(), Restructure.DDL_LOGGER, false);
                connection.commit();
            } finally {
                // The statement is closed before the connection. Both finallys run even when a
                // table step fails partway.
                statement.close();
            }
        } finally {
            connection.close();
        }
    }

    public static String getMtdTableName( boolean history ) {
        // true selects the history (log) table, false the live tree table.
        return history ? MetadataNodeReader.mtdTreeLogTableName : MetadataNodeReader.mtdTreeTableName;
    }

    /**
     * Copies the node's current row into the history table and returns without logging for
     * nodeType 16. No commit is made here, so the entry belongs to the caller's transaction.
     */
    public static void registerMtdOperation(SSContext ssContext, DatabaseConnection connection, double nodeId,
                                            double userId, double sessionId, String comment, int opCode, boolean isContentChanged, int nodeType)
            throws SQLException, InformException {
        if( nodeType == 16 )
            return;

        // A fresh id per entry, used as parameter 1 and again to attach the comment below.
        double logId = Core.generateId();
        String mtdLog = MetadataNodeReader.mtdTreeLogTableName;
        StringBuilder sql = new StringBuilder();
        sql.append("insert into ").append(mtdLog);
        sql.append(" (ID,OP_CODE,OP_TIME,USER_ID, SESSION_ID, NODE_ID,PARENT_ID,NODE_TYPE,NODE_NAME,IDENT_NAME,NODE_DESCRIPTION,OWNER_ID,ORDER_NO,CREATION_TIME,MOD_ATTRS_TIME,MOD_CONTENT_TIME,ATTRS_B64,MOD_USER_ID,REPL_ID,REPL_NODE_ID");
        // Content columns are copied only when the content changed, which keeps large blobs out of
        // attribute-only entries.
        if( isContentChanged )
            sql.append(",RAW_CONTENT,DSL_CONTENT");
        sql.append(") select ");
        sql.append('?');       //ID
        // opCode is inlined as a literal. The placeholders left are 1 log id, 2 time, 3 user, 4
        // session, and 5 the node id in WHERE.
        sql.append(',').append(opCode);   //OP_CODE
        sql.append(',').append('?');        //OP_TIME
        sql.append(',').append('?');        //USER_ID
        sql.append(',').append('?');        //SESSION_ID
        sql.append(",ID,PARENT_ID,NODE_TYPE,NODE_NAME,IDENT_NAME,NODE_DESCRIPTION,OWNER_ID,ORDER_NO,CREATION_TIME,MOD_ATTRS_TIME,MOD_CONTENT_TIME,ATTRS_B64,MOD_USER_ID,REPL_ID,REPL_NODE_ID");
        if( isContentChanged )
            sql.append(",RAW_CONTENT,DSL_CONTENT ");
        sql.append(" from ");
        // INSERT ... SELECT copies the row inside the database. If no tree row has that id,
        // nothing is inserted and the comment update below matches no row.
        sql.append(MetadataNodeReader.mtdTreeTableName).append(" where ID=?");

        PreparedStatement ps = connection.prepareStatement("Metadata.registerMtdOperation", sql.toString());
        try {
            ps.setDouble(1, logId);
            ps.setDateTime(2, DateTime.currentDateTime());
            ps.setDouble(3, userId);
            ps.setDouble(4, sessionId);
            ps.setDouble(5, nodeId);
            ps.executeUpdate(ssContext);

        } finally {
            ps.close();
        }
        // Empty and null comments are skipped. Longer comments are cut to 512 characters, so a
        // 600-character comment keeps its first 512.
        if( comment != null && !comment.isEmpty() ) {
            if( comment.length() > 512 )
                comment = comment.substring(0, 512);
            sql = new StringBuilder();
            sql.append("update ").append(mtdLog).append(" set ENTRY_COMMENT=? where ID=?");
            ps = connection.prepareStatement("Metadata.registerMtdOperation comment", sql.toString());
            try {
                ps.setString(1, comment);
                ps.setDouble(2, logId);
                ps.executeUpdate(ssContext);
            } finally {
                ps.close();
            }
        }
    }



    /**
     * Body of the daemon thread from startNodeCache. It ends when the agent stops or the thread is
     * interrupted while sleeping.
     */
    private static class MtdUpdater implements Runnable {
        @Override
        public void run() {
            try {
                while( !Core.isAgentStopped() ) {
                    try {
                        // Every failure is logged and the loop continues, so one bad database pass
                        // does not stop future reloads and syncs.
                        runUpdateNodes();
                    } catch( Throwable ex ) {
                        Core.logger.error("MtdUpdater", ex);
                    }
                    // Checked again here, so a stop during runUpdateNodes ends the loop without
                    // another one-second sleep.
                    if( Core.isAgentStopped() ) break;
                    TimeUnit.SECONDS.sleep(1);
                }
            } catch (InterruptedException ex) {
                Core.logger.error("MtdUpdater interrupt", ex);
            }
        }
    }


    /**
     * Writes entry.comment onto the history row entry.id on its own connection and commits it. A
     * null entry does nothing.
     */
    public static void updateNodeHistoryEntry( MetadataNodeReader.NodeHistoryEntry entry, int changed_fields )
            throws InformException, SQLException {
        if( entry == null ) return;
        DatabaseConnection conn = DatabaseDescriptor.getMetabase().connectPrivileged("MtdEngine::UpdateNodeHistoryEntry");
        String sql = String.format("UPDATE %s SET ENTRY_COMMENT = ? WHERE ID = ?", MetadataNodeReader.mtdTreeLogTableName);
        PreparedStatement stmt = conn.prepareStatement(sql);
        try {
            stmt.setString(1, entry.comment);
            stmt.setDouble(2, entry.id);
            stmt.executeUpdate(null);
            conn.commit();
        } finally {
            stmt.close();
            conn.close();
        }
    }

    /**
     * Returns 1 when the node or an ancestor is in the trash, 0 when the node exists otherwise,
     * and -1 when it is not cached.
     */
    public static int JNI_getNodePlacement(double nodeId) throws InformException {
        if( isNodeInTrash(nodeId) )
            return 1;
        Node node = getNode(nodeId);
        return node == null ? -1 : 0;
    }

    /**
     * Walks up the parent chain until it reaches parent id 0.0. For chain 30→20→10→0, 30 counts as
     * in trash if any of 30, 20 or 10 is marked.
     */
    public static boolean isNodeInTrash(double nodeId) throws InformException {
        while( nodeId != 0.0 ) {
            Node node = getNode(nodeId);
            // A missing ancestor or an assembly node ends the walk with false, so assembly
            // subtrees never count as trashed.
            if( node == null || node.isAssembly() ) return false;
            if( node.isInTrash() )
                return true;
            nodeId = node.getParentId();
        }
        return false;
    }

    public static String getNodeName( double nodeId ) throws InformException {
        Node node = getNode(nodeId);
        return node == null ? null : node.getName();
    }

    /**
     * Like getNodeName, but lookup errors are logged and give null instead of an exception.
     */
    public static String tryGetNodeName( double nodeId ) {
        try {
            return getNodeName(nodeId);
        } catch (InformException ex) {
            Core.logger.error(null, ex);
            return null;
        }
    }

    /**
     * Resolves through getUserNode, so with useUsersTable set a VirtualUser's name is returned
     * first.
     */
    public static String tryGetUserName(double nodeId) {
        try {
            Node node = getUserNode(nodeId);
            return node == null ? null : node.getName();
        } catch (InformException ex) {
            Core.logger.error(null, ex);
            return null;
        }
    }

    /**
     * Only zeroes reloadTime. The updater thread sees it on its next pass and performs the full
     * reload.
     */
    public static void invalidate() {
        synchronized (nodesMutex) {
            reloadTime = 0;
        }
    }
    
    /**
     * True once any reload has published, until the next invalidate.
     */
    public static boolean wasLoaded() {
        boolean result = false;
        synchronized (nodesMutex) {
            result = reloadTime != 0;
        }
        return result;
    }

    /**
     * id is a history entry id, not a node id. The logged row is copied back into the tree table
     * under parent, with user_id as modifying user, and is then re-read as a MODIFIED record, or
     * null if no entry matches.
     */
    private static NodeRecord innerRestoreDeletedNode(double id, double parent, double user_id) throws InformException, SQLException {
        NodeRecord nr = null;
        DatabaseConnection conn = DatabaseDescriptor.getMetabase().connectPrivileged("MtdEngine::InnerRestoreDeletedNode #0");
        StringBuilder sql = new StringBuilder();
        sql.append("INSERT into ").append(MetadataNodeReader.mtdTreeTableName);
        sql.append(" (ID, PARENT_ID, NODE_TYPE, NODE_NAME, IDENT_NAME,");
        sql.append(" NODE_DESCRIPTION, OWNER_ID, ORDER_NO, CREATION_TIME, MOD_ATTRS_TIME, MOD_CONTENT_TIME,");
        sql.append(" MOD_USER_ID, ATTRS_B64, RAW_CONTENT, DSL_CONTENT)");
        // NODE_ID from the log becomes the restored row's ID, so the node returns under its old
        // id.
        sql.append(" select NODE_ID, ?,");
        sql.append(" NODE_TYPE, NODE_NAME, IDENT_NAME, NODE_DESCRIPTION, OWNER_ID, ORDER_NO, CREATION_TIME,");
        sql.append(" MOD_ATTRS_TIME, MOD_CONTENT_TIME, ?, ATTRS_B64, RAW_CONTENT, DSL_CONTENT");
        sql.append(" from ").append(MetadataNodeReader.mtdTreeLogTableName).append(" where ID = ?");

        PreparedStatement ps = conn.prepareStatement("Metadata.innerRestoreDeletedNode", sql.toString());

        try {
            ps.setDouble(1, parent);
            ps.setDouble(2, user_id);
            ps.setDouble(3, id);
            // The insert and the read-back use two separate privileged connections. The first is
            // closed in its finally before the second opens.
            ps.executeUpdate(null);
        } finally {
            ps.close();
            conn.close();
        }

        conn = DatabaseDescriptor.getMetabase().connectPrivileged("MtdEngine::innerRestoreDeletedNode #1");

        sql = new StringBuilder();
        sql.append("SELECT NODE_ID, PARENT_ID, NODE_TYPE, NODE_NAME, IDENT_NAME, NODE_DESCRIPTION, ");
        sql.append("OWNER_ID, ORDER_NO, CREATION_TIME, MOD_ATTRS_TIME, MOD_CONTENT_TIME, ATTRS_B64, ");
        sql.append("RAW_CONTENT, DSL_CONTENT FROM ").append(MetadataNodeReader.mtdTreeLogTableName);
        sql.append(" where ID = ?");

        ps = conn.prepareStatement("Metadata.innerRestoreDeletedNode #2", sql.toString());

        try {
            ps.setDouble(1, id);
            ResultSet rs = ps.executeQuery(null);
            try {
                if (rs.next()) {
                    nr = new NodeRecord(NodeStatus.MODIFIED);
                    int index = 1;
                    nr.setId(rs.getDouble(index++));
                    nr.setParentId(parent); index++; // restored under the new parent, as inserted above
                    nr.setType(rs.getInt(index++));
                    nr.setName(rs.getString(index++));
                    nr.setIdentName(rs.getString(index++));
                    nr.setDescription(rs.getString(index++));
                    nr.setOwnerId(rs.getDouble(index++));
                    nr.setOrderNo(rs.getInt(index++));

                    // Missing timestamps in the log row fall back to the current time, so the
                    // record never carries a zero creation or modification time.
                    java.sql.Timestamp time = rs.getTimestamp(index++);
                    nr.setCreationTime(time == null ? System.currentTimeMillis() : time.getTime());
                    time = rs.getTimestamp(index++);
                    nr.setModificationAttributeTime(time == null ? System.currentTimeMillis() : time.getTime());
                    time = rs.getTimestamp(index++);
                    nr.setModificationContentTime(time == null ? System.currentTimeMillis() : time.getTime());

                    nr.setRawAttributes(Base64BinString.Decode(rs.getString(index++)));
                    byte[] content = rs.getBlobBytes(index++);
                    String dslContent = rs.getString(index++);
                    nr.setContent(content, dslContent);
                }

            } finally {
                rs.close();
            }
        } finally {
            ps.close();
            conn.close();
        }

        return nr;
    }

    /**
     * Rebuilds the node from the restored record, adds it via createNewNode, then writes content
     * through setNodeContent so the content change goes through updateNodes. Null when the entry
     * does not exist.
     */
    public static Node restoreDeletedNode(double id, double parent, ServerSideHost ssHost) throws InformException, SQLException {
        NodeRecord record = innerRestoreDeletedNode(id, parent, ssHost.getUserID());
        if (record != null) {
            checkSourceNodeRecord(record);
            Node node = MtdCache.createNodeInstance(record);
            Connector.Metabase connector = new Connector.Metabase();
            try {
                createNewNode(null, connector, node, null);
                // Content is written only when the raw bytes or the DSL text is non-empty.
                if ((record.getRawContent() != null && record.getRawContent().length != 0) || (record.getDslContent() != null && !record.getDslContent().isEmpty())) {
                    setNodeContent(null, ssHost, node.getId(), 0L, record.getRawContent(), record.getDslContent(), ssHost.getUserID(), ssHost.getSessionID(), ssHost.security());
                }
            } finally {
                // The connector is closed in finally even if adding the node or its content fails.
                connector.close();
            }
            return node;
        }
        return null;
    }

    /**
     * Reads only the node id, type, name and parent of one history entry. Null when the entry id
     * is unknown.
     */
    public static NodeRecord getLogEntryAttrs(double id) throws InformException, SQLException {
        NodeRecord rec = null;
        DatabaseConnection conn = DatabaseDescriptor.getMetabase().connectPrivileged("MtdEngine::GetLogEntryAttrs");
        String sql = "select NODE_ID, NODE_TYPE, NODE_NAME, PARENT_ID from " + MetadataNodeReader.mtdTreeLogTableName + " where ID = ?";
        PreparedStatement ps = conn.prepareStatement("Metadata.InnerRestoreDeletedNode2", sql);
        try {
            ps.setDouble(1, id);
            ResultSet rs = ps.executeQuery(null);
            try {
                if (rs.next()) {
                    rec = new NodeRecord();
                    int i = 1;
                    rec.setId(rs.getDouble(i++));
                    rec.setType(rs.getInt(i++));
                    rec.setName(rs.getString(i++));
                    rec.setParentId(rs.getDouble(i++));
                }
            } finally {
                rs.close();
            }
        } finally {
            ps.close();
            conn.close();
        }
        
        return rec;
    }

    /**
     * A success clears the user's failure record, and a failure registers one more.
     */
    public static void registerFailedLoginCount( double userId, boolean success ) {  
        if( success )
             failedLogins.dropLogin(userId);
        else
            failedLogins.registerLogin(userId);
    }

    /**
     * When the failure count has reached the server's failedLoginCount, the user stays blocked
     * until the timeout passes after props.time, or indefinitely with no positive timeout. With
     * limit 3 and timeout 600000 ms, three failures 5 minutes ago block, while after 11 minutes
     * the entry is dropped and login is allowed.
     */
    public static boolean isFailedLoginCountExceed( double userId, LogContext.Builder cause ) {
        // With no recorded failures, the server node is not read at all.
        if( failedLogins.isEmpty() ) return false;
        int flc;
        long timeout;
        try {
           ServerNode.Descriptor descriptor = MtdEngine.serverNode().descriptor();
           flc = descriptor.failedLoginCount;
           timeout = descriptor.delayAfterFailedLoginTimeout;
        } catch(InformException e) {
            Core.logger.error(null, e);
            // If the server settings cannot be read, the error is logged and login is not blocked.
            return false;
        }

        // A limit of zero or less disables the check and clears all recorded failures.
        if( flc <= 0 ) {
            failedLogins.clear();
            return false;
        }

        FailedLogins.Props props = failedLogins.getCount( userId, flc );
        if( props.count <= 0 )
            return false;
        if( props.count >= flc ) {
            if( timeout > 0 && (System.currentTimeMillis() - props.time) > timeout ) {
                failedLogins.dropLogin(userId);
                return false;
            }
            if( cause != null ) {
                // The cause records the count and, when a timeout applies, the formatted moment
                // the block ends.
                if( timeout > 0 )
                    cause.append("failed-login-count-exceed", props.count).append(" blocked-until", DateTime.toString(props.time + timeout));
                else
                    cause.append("failed-login-count-exceed", props.count);
            }
            return true;
        }
        return false;
    }

    /**
     * A pinId of 0.0 removes the entry, which matches getPin's default, so 0.0 means unpinned.
     */
    public static void setPin( double nodeId, double pinId ) {
        synchronized( pinCache ) {
            if( pinId == 0.0 )
                pinCache.remove(nodeId);
            else 
                pinCache.put(nodeId, pinId);
        }
    }

    public static double getPin( double nodeId ) {
        synchronized( pinCache ) {
            return pinCache.get(nodeId, 0.0);
        }
    }

    /**
     * The first module for a table creates its LicenseModules entry and records the module id in
     * the registered set, creating that set if needed. Later modules for the same table are added
     * to the existing entry.
     */
    public static void registerLicenseModule( double tableId, double moduleId, String functionName ) {
        synchronized( tableVerificationModules ) {
            LicenseModules modules = tableVerificationModules.get(tableId);
            if( modules == null ) {
                tableVerificationModules.add( new LicenseModules( tableId, moduleId, functionName ) );
                if( registeredTableVerificationModules == null )
                    registeredTableVerificationModules = new DoubleSet();
                registeredTableVerificationModules.add(moduleId);
            } else
                modules.addModule(moduleId, functionName);
        }
    }

    public static boolean isLicenseModuleRegistered( double moduleId ) {
        synchronized (tableVerificationModules) {
            // Besides being registered, the module's node signature must verify again on every
            // call.
            return registeredTableVerificationModules != null && registeredTableVerificationModules.contains(moduleId) && CryptoLibrary.isServerModuleNodeSignValid(moduleId);
        }
    }

    /**
     * Adds the table's module calls to the caller's set and leaves it untouched when the table has
     * none.
     */
    public static void getTableVerificationModules( double tableId, HashSet<LicenseModules.Call> modules ) {
        synchronized( tableVerificationModules ) {
            LicenseModules item = tableVerificationModules.get(tableId);
            if( item != null )
                item.getModules(modules);
        }
    }

    public static boolean wasOverriddenNodes() {
        return wasOverriddenNodes;
    }

    /**
     * Once set, isAssemblyNode also consults the per-thread overridden-node table.
     */
    public static void notifyWasOverriddenNodes() {
        wasOverriddenNodes = true;
    }

    public static double getAssemblyStamp() {
        return assemblyChangeStamp;
    }

    public static ArrayList<Assembly> getActiveAssemblies() {
        // Returns null when no assemblies are active.
        synchronized (nodesMutex) {
            ArrayList list = null;
            if( assemblies != null )
                list = assemblies.getNames();
            return list;
        }
    }

    /**
     * Replaces the active assembly set and returns whether it changed. A change forces a full
     * reload through invalidate and fills the caller's lists with what was installed and
     * uninstalled.
     */
    public static boolean setAssemblies( Assemblies assemblies, ArrayList<Assembly> installed, ArrayList<Assembly> uninstalled ) {
        boolean changed = false;
        Assemblies oldAssemblies = null;
        synchronized (nodesMutex) {
            lastAssemblyError = null;
            lastAssemblyErrorSource = null;
            assemblyChangeStamp = DateTime.currentDateTime();
            // The new set is compared by equals. A null new set counts as a change only when one
            // was active before.
            if( assemblies != null )
                changed = !assemblies.equals(MtdEngine.assemblies);
            else
                changed = MtdEngine.assemblies != null;
            oldAssemblies = MtdEngine.assemblies;
            MtdEngine.assemblies = assemblies;
            if( changed )
                MtdEngine.invalidate();
        }

        // Logging and diffing run outside nodesMutex, on the old and new references captured
        // inside it.
        if( changed ) {
            if( oldAssemblies != null ) {
                oldAssemblies.logAssemblyNames("Disable");
                // The old set diffed against the new one gives what was uninstalled, and the
                // reverse diff below gives what was installed.
                oldAssemblies.getDiff(assemblies, uninstalled);
            }
            if( assemblies != null ) {
                assemblies.logAssemblyNames("Enable");
                assemblies.getDiff(oldAssemblies, installed);
            }
        }
        return changed;
    }

    /**
     * Rethrows the error recorded when a reload disabled all assemblies. Does nothing when the
     * last reload had none.
     */
    public static void throwLastAssemblyError() {
        synchronized (nodesMutex) {
            if( lastAssemblyError != null ) {
                throw new InformException(lastAssemblyError, lastAssemblyErrorSource);
            }
        }
    }

    /**
     * Loads content for every tree row of types 3, 4 and 57 into the matching cached nodes, using
     * the caller's connection, which stays open.
     */
    private static void cacheAccountContents(DatabaseConnection connection, MtdCache mtdCache) throws InformException, SQLException {
        PreparedStatement ps = connection.prepareStatement("getContent", "SELECT ID,MOD_CONTENT_TIME,RAW_CONTENT,DSL_CONTENT "
                + " FROM " + MetadataNodeReader.mtdTreeTableName + " WHERE NODE_TYPE IN (3,4,57)");
        try {
            ResultSet rs = ps.executeQuery(null);
            try {
                while (rs.next()) {
                    double nodeId = rs.getDouble(1);
                    Timestamp t = rs.getTimestamp(2);
                    // A null content time is stored as 0.
                    long time = t == null ? 0 : t.getTime();
                    byte[] content = rs.getBlobBytes(3);
                    String dslContent = rs.getString(4);
                    Node node = mtdCache.getSourceNode(nodeId);
                    // Content is cached only on BasicNode instances, and account nodes are checked
                    // after their content is in place. Rows with no cached node are skipped.
                    if (node instanceof BasicNode)
                        ((BasicNode) node).cacheContent(time, content, dslContent);
                    if (node instanceof AccountNode)
                        node.checkLoaded();
                }
            } finally {
                rs.close();
            }
        } finally {
            ps.close();
        }
    }

    /**
     * Builds a complete new cache and publishes it at the end. Until then engineCache keeps
     * serving the previous one. It returns the number of nodes read, or -1 when the agent stops
     * partway, and then nothing is published.
     */
    private static int reload(DatabaseConnection connection) throws InformException, SQLException, InterruptedException {
        MtdCache mtdCache = new MtdCache();
        final boolean checkTree;
        synchronized (nodesMutex) {
            // checkTree is true only for the very first load, when no cache has been published
            // yet.
            checkTree = engineCache == null;
            // Published at once so that concurrent updateNodes calls also write their changes into
            // the cache being built.
            reloadCache = mtdCache;
        }

        int nodeCount = 0;
        long loadTime = System.currentTimeMillis();
        if (assemblies != null) {
            for (NodeRecord record : assemblies.records) {
                try {
                    nodeCount++;
                    Node node = mtdCache.createTypedNode(record);
                    if (!record.isAttributesEmpty())
                        node.load(mtdCache, record.createAttributesReader());
                    mtdCache.putAssemblyNode(node);
                    node.setLoadNodeTime(loadTime);
                } catch (Throwable ex) {
                    NodeContentProvider contentProvider = record.getAssemblyContent();
                    String providerSource = contentProvider != null ? contentProvider.getSource() : "";
                    Core.logger.error("Error creating node {} of assembly {}",
                        NumberConverter.doubleToString(record.getId()), providerSource, ex);

                    Core.logger.error("All assemblies are disabled !!!");
                    String assemblyError = "Сборка " + providerSource +
                        "\nОшибка создания узла " + NumberConverter.doubleToString(record.getId()) +
                        "\nВсе сборки отключены !!!";         
                    mtdCache = new MtdCache();
                    synchronized (nodesMutex) {
                        reloadCache = mtdCache;
                        assemblies = null;
                        lastAssemblyError = assemblyError;
                        lastAssemblyErrorSource = ex;
                    }
                    break;
                }
            }
        }

        NodeRecord record = new NodeRecord();
        ClosableResult closableResult = MetadataNodeReader.getReloadNodesResultSet(null, connection);
        try {
            ResultSet fetch = closableResult.getResultSet();

            MetadataNodeReader.FieldsIndexes fidxs = new MetadataNodeReader.FieldsIndexes(fetch);

            while (fetch.next()) {
                // One NodeRecord is reused for every row, so it is cleared first to keep no values
                // from the previous row.
                record.clear();
                MetadataNodeReader.loadNodeRecord(fetch, fidxs, record);
                // Database rows shadowed by an active assembly are skipped. After an assembly
                // failure, assemblies is null and every row loads.
                if (assemblies != null && assemblies.nodeIds.contains(record.getId())) continue;
                mtdCache.checkSourceNodeRecord(record);
                Node node = mtdCache.createTypedNode(record);
                if (!record.isAttributesEmpty()) {
                    node.load(mtdCache, record.createAttributesReader());
                }
                nodeCount++;
                mtdCache.putSourceNode(node);
                node.setLoadNodeTime(loadTime);
                // Stopping returns -1 without publishing.
                if (Core.isAgentStopped()) return -1;
            }
        } finally {
            closableResult.close();
        }
        // Content is loaded after all nodes exist, so every row finds its node.
        cacheAccountContents(connection, mtdCache);
        if (Core.isAgentStopped()) return -1;
        mtdCache.afterLoad(connection, checkTree);
        if (Core.isAgentStopped()) return -1;
        // Synthetic users are not in the database and must be added to each new cache again.
        if (safeModeUser != null)
            mtdCache.putSourceNode(safeModeUser);
        if (builtInServiceUser != null)
            mtdCache.putSourceNode(builtInServiceUser);
        else if (Ini.builtInServiceUser) {
            builtInServiceUser = UserNode.createBuiltInServiceUser();
            mtdCache.putSourceNode(builtInServiceUser);
        }

        // Publishes the cache and resets both timers under the lock. notifyAll releases callers
        // waiting in getMtdCache.
        synchronized (nodesMutex) {
            engineCache = mtdCache;
            reloadTime = loadTime;
            syncTime = loadTime;
            nodesMutex.notifyAll();
        }
        // Security caches and roles are rebuilt after publishing, so they see the new tree.
        AccountNode.invalidateSecurity();
        mtdCache.buildRoles();
        return nodeCount;
    }

    private static int reload() throws SQLException, InformException, InterruptedException {
        DatabaseConnection connection = DatabaseDescriptor.getMetabase().connectPrivileged("MtdEngine::reload");

        try {
            int reloadNodeCount = reload(connection);
            // The connection is committed after the read-only load and closed in finally.
            connection.commit();
            return reloadNodeCount;
        } finally {
            connection.close();
        }
    }

    /**
     * Reads changes from the last 15 minutes for the rows MetadataNodeReader selects for this
     * login. Unlike sync, it does not move syncTime.
     */
    public static void syncUser(String login) throws SQLException, InformException, InterruptedException, IOException {
        DatabaseConnection connection = DatabaseDescriptor.getMetabase().connectPrivileged("MtdEngine::syncUser");
        boolean hasContentChanges = false;

        try {
            connection.markAsReadonly();
            // Before the first load there is nothing to sync, so it returns. The connection is
            // still closed by the finally.
            if (engineCache == null) return;
            long loadTime = System.currentTimeMillis();
            // The window is subtracted as a fraction of a DateTime day value, the same scale as
            // AGENT_APP_OBSOLETE_INTERVAL.
            double syncTime = DateTime.currentDateTime() - 0.01041666666666666666666666666666; // 15 min
            MtdCache mtdCache = getMtdCache();

            ClosableResult closableResult = MetadataNodeReader.syncUserResultSet(null, login, connection, syncTime, Core.getApplicationId());
            try {
                hasContentChanges = sync(closableResult, loadTime, mtdCache);
            } finally {
                closableResult.close();
            }
            connection.commit();
        } finally {
            connection.close();
        }

        // Other agents are notified only after the connection is closed, when content changed and
        // the agent is still running.
        if (hasContentChanges && !Core.isAgentStopped())
            AlertingEngine.sendChangeNotification(null,
                    NOTIFICATION_INVALIDATE_NODE_CACHE, NOTIFICATION_INVALIDATE_NODE_CACHE.length, 0);
    }

    /**
     * Periodic incremental refresh, skipped for an H2 metabase. It re-reads rows changed within
     * SYNC_NODES_DELTA_MSEC before now.
     */
    private static void sync() throws SQLException, InformException, InterruptedException, IOException {
        if( DatabaseType.get(Core.getMetadataDBKind()) == DatabaseType.H2 )  // no sync for H2 metabase
            return;
        DatabaseConnection connection = DatabaseDescriptor.getMetabase().connectPrivileged("MtdEngine::sync");

        boolean hasContentChanges = false;
        try {
            if (engineCache == null) return;
            long loadTime = System.currentTimeMillis();
            // Double-checked creation on the class monitor keeps a single Timestamp instance.
            // Later passes move it with setTime, so for load time T the window starts at T −
            // 900000 ms.
            if (syncTimestamp == null)
                synchronized (MtdEngine.class) {
                    if (syncTimestamp == null)
                        syncTimestamp = new Timestamp(loadTime - SYNC_NODES_DELTA_MSEC);
                }
            else syncTimestamp.setTime(loadTime - SYNC_NODES_DELTA_MSEC);

            MtdCache mtdCache = getMtdCache();
            ClosableResult closableResult = MetadataNodeReader.getSyncNodesResultSet(null, connection, syncTimestamp, Core.getApplicationId());
            try {
                hasContentChanges = sync(closableResult, loadTime, mtdCache);
            } finally {
                closableResult.close();
            }

            // syncTime moves only after a successful pass. If the pass fails, the next updater
            // pass retries at once.
            synchronized (nodesMutex) {
                syncTime = loadTime;
            }
            connection.commit();
        } finally {
            connection.close();
        }
        if (hasContentChanges && !Core.isAgentStopped())
            AlertingEngine.sendChangeNotification(null,
                    NOTIFICATION_INVALIDATE_NODE_CACHE, NOTIFICATION_INVALIDATE_NODE_CACHE.length, 0);
    }

    /**
     * Merges changed rows from closableResult into mtdCache. It returns whether any node content
     * changed, or false as soon as the agent stops, with the caller closing closableResult.
     */
    public static boolean sync(ClosableResult closableResult, long loadTime, MtdCache mtdCache)
            throws SQLException, InformException, InterruptedException, IOException {
        boolean hasContentChanges = false;
        int nodeCount = 0;

        NodeRecord record = new NodeRecord();
        ArrayList<NodeRecord> newNodes = new ArrayList<>();
        ArrayList<SyncNodeRecord> modifiedNodes = new ArrayList<>();
        ResultSet fetch = closableResult.getResultSet();

        // в первом проходе собираем новые и измененные узлы
        while (fetch.next()) {
            record.clear();
            // The first pass reads only the time columns. The remaining columns are loaded just
            // for new or changed nodes, sparing unchanged rows the full decode.
            MetadataNodeReader.loadNodeRecordTime(fetch, record);
            // Ids of active assembly nodes are skipped, so assembly versions are never overwritten
            // by database rows.
            if (assemblies != null && assemblies.nodeIds.contains(record.getId())) continue;
            nodeCount++;
            Node node = mtdCache.getSourceNode(record.getId());
            if (node != null) {
                if (node.dropContentIfNeed(record))
                    hasContentChanges = true;
            }
            if (node == null) {
                MetadataNodeReader.loadNodeRecordExceptTime(fetch, record);
                // The record is copied, because the working NodeRecord is cleared and reused on
                // the next row.
                newNodes.add(new NodeRecord(record));
            } else {
                if (!node.isSameTime(record)) {
                    MetadataNodeReader.loadNodeRecordExceptTime(fetch, record);
                    modifiedNodes.add(new SyncNodeRecord(node, record));
                    // Only a differing content time counts as a content change. A change of
                    // attributes alone does not.
                    if (node.getModificationContentTime() != record.getModificationContentTime())
                        hasContentChanges = true;
                } else if (node.dropContentIfNeed(record)) {
                    hasContentChanges = true;
                    if (node.getType() == 12)
                        TableDirectoryDependencis.invalidate(node.getId());
                }
            }
            if (Core.isAgentStopped()) return false;
        }

        // Collects the parent ids whose cached child lists must be dropped at the end.
        DoubleSet parents = new DoubleSet();

        // во втором проходе – создаем измененные узлы
        for (SyncNodeRecord r : modifiedNodes) {
            Node node = mtdCache.createTypedNode(r);
            if (!r.isAttributesEmpty())
                node.load(mtdCache, r.createAttributesReader());
            mtdCache.syncSourceNode(node);
            node.setLoadNodeTime(loadTime);
            AccountNode.invalidateSecurity();
            parents.add(node.getParentId());
            // Both the new parent and the cached node's old parent are collected, so a move
            // refreshes both lists.
            parents.add(r.node.getParentId());
            if (node instanceof AccountNode)
                node.checkLoaded();
            if (node.getType() == 12)
                TableDirectoryDependencis.invalidate(node.getId());
            if (Core.isAgentStopped()) return false;
        }

        for (NodeRecord r : newNodes) {
            Node node = mtdCache.createTypedNode(r);
            if (!r.isAttributesEmpty())
                node.load(mtdCache, r.createAttributesReader());
            mtdCache.syncSourceNode(node);
            node.setLoadNodeTime(loadTime);
            AccountNode.invalidateSecurity();
            parents.add(node.getParentId());
            if (node.getType() == 12)
                TableDirectoryDependencis.invalidate(node.getId());
            if (Core.isAgentStopped()) return false;
        }

        // Runs after every node is in place, so each parent drops its child list just once per
        // sync.
        for (Cursor.Double c : parents) {
            Node node = mtdCache.getSourceNode(c.value);
            if (node != null) {
                node.dropChildrenCache();
                AccountNode.invalidateSecurity();
            }
        }
        return hasContentChanges;
    }

    public static void appendNodeNameForLog(StringBuilder msg, double nodeId) throws InformException {
        // Writes " [id] name", or "???" when the node is not cached.
        msg.append(" [").append(NumberConverter.doubleToString(nodeId)).append("] ");
        Node info = getNode(nodeId);
        if (info == null) msg.append("???");
        else msg.append(info.getName());
    }

    public static void appendUserNameForLog(StringBuilder msg, double nodeId) throws InformException {
        msg.append(" [").append(NumberConverter.doubleToString(nodeId)).append("] ");
        Node info = getUserNode(nodeId);
        if (info == null) msg.append("???");
        else msg.append(info.getName());
    }

    public static byte[] getNodeContent(double nodeId) throws InformException {
        // Reads the real node's content. It throws when the id is unknown, unlike
        // getNodeContentForce.
        return getValidNode(nodeId).getRealNode().getContent();
    }

    public static String getNodeDslContent(double nodeId) throws InformException {
        BasicNode node = getRealNode(nodeId);
        BasicNode.NodeContent nodeContent = node.getNodeContent(0.0, true);
        return nodeContent.dslContent;
    }

    public static byte[] getRuntimeContent(ServerSideHost ssHost, double nodeId) throws InformException {
        BasicNode node = getRealNode(nodeId);
        BasicNode.NodeContent nodeContent = node.getNodeContent(0.0 ,true);
        // Without DSL text the stored bytes are returned as they are. Otherwise DslRuntime builds
        // the content from the DSL text.
        if( nodeContent.dslContent == null ) return nodeContent.content;
        try {
            return DslRuntime.getContent(ssHost, node, nodeContent.dslContent);
        } catch( Exception e ) {
            throw InformException.wrap(e);
        }
    }

    /**
     * Entry point that evaluates DSL content without a server-side host.
     */
    public static byte[] JNI_getRuntimeNodeContent(double nodeId) throws InformException {
        return getRuntimeContent(null, nodeId);
    }

    /**
     * Returns an empty array instead of throwing when the node is not cached.
     */
    public static byte[] getNodeContentForce(double nodeId) throws InformException {
        Node node = getNode(nodeId);
        if (node != null)
            return node.getRealNode().getContent();
        else
            return Empty.byteArray;
    }

    public static BasicNode getRealNode(double nodeId) {
        return getValidNode(nodeId).getRealNode();
    }

    // SSContext can be null
    public static void setNodeContent(SSContext context, ServerSideHost ssHost, double nodeId, long contentStamp,
                                      byte[] content, String dslContent, double modUserId, double sessionId, inform.agent.net.Security security) throws InformException, SQLException {
        // Content always lands on the real node, even when nodeId names a node that refers
        // elsewhere.
        BasicNode node = getValidNode(nodeId).getRealNode();
        // The barrier is taken for this session before the node is modified.
        node.lockBarrier(sessionId);
        // try-with-resources closes the connector after updateNodes, whether or not it succeeds.
        try (Connector.Metabase connector = new Connector.Metabase()) {
            Node.ModifyNodeArg arg = new Node.ModifyNodeArg(ssHost, connector, NodeStatus.MODIFIED, security);
            arg.userId = modUserId;
            arg.sessionId = sessionId;
            arg.ssContext = context;
            arg.contentStamp = contentStamp;
            // The node returned by modifyNode is the one changed and written, not the cached
            // instance read above.
            node = arg.modifyNode(node);
            node.setContent(content, dslContent, arg);
            // The attribute modification time is set to the content modification time.
            node.setModificationAttributeTime(arg.contentModificationTime);
            MtdEngine.updateNodes(context,  arg);
        }
    }

    /**
     * One updater pass. A forced reload returns early and skips housekeeping. Otherwise pending
     * content attributes are written, then a reload is done if due or else a sync, and pool, agent
     * activity, obsolete agent and obsolete lock checks run on their own timers.
     */
    private static void runUpdateNodes() throws SQLException, InformException, InterruptedException, IOException {
        boolean forceReload = false;

        synchronized (nodesMutex) {
            if( reloadTime == 0 )
                forceReload = true;
        }
        if( forceReload ) {
            Core.logger.info("Reloading metadata tree ...");
            MtdEngine.reload();
            Core.logger.info("Metadata tree loaded");
            // After a reload, other agents are notified even when nothing changed.
            AlertingEngine.sendChangeNotification(null, NOTIFICATION_INVALIDATE_NODE_CACHE,
                    NOTIFICATION_INVALIDATE_NODE_CACHE.length, 0);
            return;
        }

        DoubleHash<Node> unsetted;
        synchronized (nodesMutex) {
            // Taken and cleared under the lock, so the pending nodes are written once even if
            // another pass starts.
            unsetted = unsettedContentAttrNodes;
            unsettedContentAttrNodes = null;
        }

        if( unsetted != null ) {
            DatabaseConnection connection = DatabaseDescriptor.getMetabase().connectPrivileged("MtdEngine::runUpdateNodes");
            try {
                MetadataNodeReader.createContentAttributes(unsetted, connection, null);
                connection.commit();
            } finally {
                connection.close();
            }
        }

        long nextCheckConnectionPoolTime = (checkConnectionPoolTime + Ini.ConnectionCheckInterval);
        long nextTime = 0;
        long nextSyncTime = 0;
        long nextCheckApp = 0;
        long nextCheckActivity = 0;
        long nextCheckLocks = 0;

        // The timers are copied under nodesMutex, because reload and sync also update them.
        synchronized (nodesMutex) {
            nextTime = reloadTime;
            nextSyncTime = syncTime;
            nextCheckApp = checkAgentAppTime;
            nextCheckActivity = checkAgentActivityTime;
            nextCheckLocks = checkLocksTime;
        }

        // Each next time is the last run plus its interval. With reloadTime T, a full reload is
        // due once the clock passes T + 3060000 ms.
        nextTime += RELOAD_NODES_INTERVAL_MSEC;
        nextSyncTime += SYNC_NODES_INTERVAL_MSEC;
        nextCheckApp += MtdEngine.AGENT_APP_OBSOLETE_TIMEOUT;
        nextCheckActivity += AGENT_APP_ACTIVITY_TIMEOUT;
        nextCheckLocks += LOCK_OBSOLETE_TIMEOUT;

        long time = System.currentTimeMillis();
        // A due reload takes the place of a sync, since reload also resets syncTime.
        if (time > nextTime) {
            MtdEngine.reload();
            AlertingEngine.sendChangeNotification(null,
                    NOTIFICATION_INVALIDATE_NODE_CACHE, NOTIFICATION_INVALIDATE_NODE_CACHE.length, 0);
        } else if (time > nextSyncTime)
            MtdEngine.sync();

        if (time > nextCheckConnectionPoolTime) {
            DatabaseDescriptor.checkPools();
            checkConnectionPoolTime = System.currentTimeMillis();
        }

        // The three timers start at 0, so the first normal pass runs every check. All due checks
        // share a single metabase connector.
        if( time > nextCheckActivity || time > nextCheckLocks || time > nextCheckApp ) {
            Connector.Metabase connector = new Connector.Metabase();
            try {
                try {
                    if( time > nextCheckActivity ) {
                        MetadataNodeReader.updateAgentApplicationActivity(connector.connection(), Core.getApplicationId());
                        // time is re-read after each task. A slow task therefore moves the next
                        // comparisons and stores its own finishing time.
                        time = System.currentTimeMillis();
                        synchronized (nodesMutex) {
                            checkAgentActivityTime = time;
                        }
                    }
                    if( time > nextCheckApp ) {
                        MetadataNodeReader.deleteObsoleteAgentApplications( connector.connection(), Core.getApplicationId());
                        time = System.currentTimeMillis();
                        synchronized (nodesMutex) {
                            checkAgentAppTime = time;
                        }
                    }
                    if( time > nextCheckLocks ) {
                        LockEngine.deleteObsoleteLocks(connector.connection());
                        time = System.currentTimeMillis();
                        synchronized (nodesMutex) {
                            checkLocksTime = time;
                        }
                    }
                } finally {
                    connector.close();
                }
            } catch (SQLException e) {
                // SQLException from these checks is wrapped. The connector is already closed by
                // the inner finally.
                throw InformException.wrap(e);
            }
        }
    }

    public static final double AGENT_APP_OBSOLETE_INTERVAL = 0.008333333333333333;  // 12 min
    /**
     * runUpdateNodes deletes obsolete agent application records at this interval.
     */
    public static final long AGENT_APP_OBSOLETE_TIMEOUT = 1920000L;  // 32 min
    /**
     * runUpdateNodes records this agent's activity at this interval.
     */
    public static final long AGENT_APP_ACTIVITY_TIMEOUT = 150000L;    // 150 сек
    /**
     * Same value as AGENT_APP_OBSOLETE_INTERVAL.
     */
    public static final double LOCK_OBSOLETE_INTERVAL = 0.008333333333333333;
    /**
     * runUpdateNodes deletes obsolete locks at this interval.
     */
    public static final long LOCK_OBSOLETE_TIMEOUT = 1200000L;  //20min

    // MTD HISTORY OPERATIONS CODES
    public static final int MHOP_CREATE_NODE =  1;
    /**
     * Operation codes for the history table. registerMtdOperation writes its opCode argument
     * unchanged into OP_CODE.
     */
    public static final int MHOP_UPDATE_NODE =  2;
    public static final int MHOP_DELETE_NODE =  3;
    public static final int MHOP_SET_CONTENT =  4;

}
