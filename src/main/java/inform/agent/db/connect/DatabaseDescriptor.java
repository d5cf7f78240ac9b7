/*
 * Holds the connection settings of one database node and pools its connections, with one cached
 * descriptor per node id in a static map. The metabase (id 2.0) gets its settings from Core. Other
 * nodes are read from tagged node content, which may then be replaced by a named DBConf or copied
 * from a root database node. connect reuses a checked free connection, opens a new one while the
 * open count is under a limit, or waits on usedConnections. releaseConnection either pools or
 * closes the connection and wakes one waiter. Atomic per-descriptor counters feed the workload
 * reports and statistics, which walk every cached descriptor.
 */
package inform.agent.db.connect;

import inform.adt.DateTime;
import inform.adt.InformException;
import inform.adt.NumberConverter;
import inform.adt.Strings;
import inform.adt.collections.DoubleSet;
import inform.adt.taggedio.TaggedReader;
import inform.adt.taggedio.TaggedReaderException;
import inform.adt.taggedio.TaggedWriter;
import inform.agent.AtomicUtils;
import inform.agent.Core;
import inform.agent.DBConf;
import inform.agent.Ini;
import inform.agent.ServerSideHost;
import inform.agent.Statistics;
import inform.agent.db.AbstractConnectionManager;
import inform.agent.mtd.MtdEngine;
import inform.agent.mtd.nodes.DatabaseNode;
import inform.agent.mtd.nodes.Node;

import java.io.ByteArrayInputStream;
import java.io.IOException;
import java.io.PrintWriter;
import java.io.StringWriter;
import java.sql.SQLException;
import java.util.ArrayList;
import java.util.Collection;
import java.util.Queue;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.ConcurrentLinkedQueue;
import java.util.concurrent.atomic.AtomicInteger;
import java.util.concurrent.atomic.AtomicIntegerFieldUpdater;
import java.util.concurrent.atomic.AtomicLong;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

public class DatabaseDescriptor {
	/**
	 * Milliseconds that the public connect overloads pass as wait_limit_ms; once more waiting than
	 * this has built up on a full pool, connect throws.
	 */
	private static final int WAIT_LIMIT = 10_000;
	private static final int WARN_CONNECT_TIME = 3000;
	/**
	 * Five seconds in nanoseconds: the total time to obtain a connection above which connect logs
	 * a warning; the next constant is one second of pure pool waiting.
	 */
	private static final long WARN_GET_CONNECT_TIME_NANO = 5_000_000_000L;
	private static final long WARN_WAIT_CONNECT_TIME_NANO = 1_000_000_000L;

	/**
	 * Node id of the metabase; tryReload skips every id at or below this value, and
	 * connectPrivileged asserts it.
	 */
	public static final double METADATA_DB = 2.0;
	public static final double SEQUENCE_GENERATOR_DB = -2.0;
	/**
	 * Tag numbers understood by load; tags without a case there, such as 19, are read past and
	 * ignored.
	 */
	public static final int TAG_DATABASETYPE = 1;
	public static final int TAG_LOGIN = 2;
	public static final int TAG_PASSWORD = 3;
	public static final int TAG_SERVER = 4;
	public static final int TAG_AUDIT_ENABLED = 5;
	public static final int TAG_AUDIT_DATABASE_PREFIX = 6;
	public static final int TAG_DATABASE_SCHEME = 7;
	public static final int TAG_ORACLE_INSTANCE = 8;
	public static final int TAG_EXTERN_DATABASE = 9;
	public static final int TAG_TNS = 10;
	public static final int TAG_DATAPATH = 11;
	public static final int TAG_JDRIVER = 13;
	public static final int TAG_JURL = 14;
	public static final int TAG_DETAIL_AUDIT_SCHEME = 15;
	public static final int TAG_DISABLE_REPLICATION = 16;
	public static final int TAG_DATABASE_CONF = 17;
	public static final int TAG_DATABASE_CONF_VERIFIED = 18;
	public static final int TAG_DATABASE_CONF_CONTENT_STAMP = 19;
	public static final int TAG_DATABASE_ROOT_ID = 20;

	/**
	 * Key in the cache; it is 0.0 for descriptors built by getDatabase(TaggedReader), whose
	 * released connections are always closed rather than pooled.
	 */
	private final double nodeId;

	/**
	 * databaseType is the effective kind used to choose the connection class, while
	 * loadedDatabaseType keeps the kind as read, so METABASE is remembered after load swaps in the
	 * metadata DB kind.
	 */
	private DatabaseType databaseType;
	private DatabaseType loadedDatabaseType;
	private String server;
	private String dataPath;
	private String userName;
	private String password;
	private boolean auditEnabled;
	private String auditScheme;
	private String detailAuditScheme;
	private String scheme;
	private String instance;
	private boolean isExternal;
	private boolean isReplicationDisabled;
	private String jdbcDriver;
	private String jdbcUrl;
	/**
	 * Content modification time of the node at the last load; tryReload compares it with the
	 * node's current time.
	 */
	private long modContentTime;
	private String dbConfName;
	private boolean dbConfVerified;
	/**
	 * Id of the root database node whose settings were copied; 0.0 means none.
	 */
	private double rootDatabaseId;
	
	/**
	 * Read-only snapshot of one pooled connection for reporting; active is true for connections
	 * taken from usedConnections.
	 */
	public static class ConnectionInfo {
		public final int id;
		public final boolean active;
		public final double databaseId;
		public final double creationTime;
		public final Class<?> driver;
		private ConnectionInfo(DatabaseConnection c, boolean active) {
			this.id = c.id;
			this.active = active;
			this.databaseId = c.getDescriptor().getNodeId();
			this.creationTime = DateTime.fromUnixTime(c.creationTime);
			this.driver = c.getClass();
		}
	}

	/**
	 * Needs databaseType already set: the DSN-style kinds listed use the metadata DSN, and every
	 * other kind, such as ORACLE, uses the metadata TNS.
	 */
	private String getServerByDBType() {
		if ((databaseType == DatabaseType.ODBC) || (databaseType == DatabaseType.MSSQL_ODBC)
				|| (databaseType == DatabaseType.INSQL_ODBC) 
				|| (databaseType == DatabaseType.POSTGRESQL)
				|| (databaseType == DatabaseType.MYSQL)
				|| (databaseType == DatabaseType.H2)
				)
			return Core.getMetadataDBDSN();
		return Core.getMetadataDBTNS();
	}

	/**
	 * Only the metabase id is filled in here; any other id leaves the settings unset until load
	 * runs. The metabase scheme falls back to the login name when the kind uses user schemes and
	 * none is configured.
	 */
	private DatabaseDescriptor(double nodeId) {
		this.nodeId = nodeId;
		if (nodeId == METADATA_DB) {
			this.databaseType = DatabaseType.get(Core.getMetadataDBKind());
			loadedDatabaseType = DatabaseType.METABASE;
			this.server = getServerByDBType();
			this.userName = Core.getMetadataDBUsername();
			this.password = Core.getMetadataDBPassword();
			scheme = Ini.MetabaseScheme;
			if (databaseType.useUserScheme() && Strings.isVoid(scheme))
				scheme = userName;
		}
	}

	/**
	 * Takes the type, server and login straight from dbInfo without reading node content; Oracle
	 * descriptors use the login name as the scheme.
	 */
	private DatabaseDescriptor(DatabaseInfo dbInfo) {
		auditEnabled = false;
		isExternal = false;
		auditScheme = null;
		detailAuditScheme = null;
		dataPath = null;
		scheme = null;
		instance = null;

		nodeId = dbInfo.databaseId;
		databaseType = dbInfo.databaseType;
		loadedDatabaseType = dbInfo.databaseType;
		server = dbInfo.server;
		userName = dbInfo.userName;
		password = dbInfo.password;

		jdbcDriver = null;
		jdbcUrl = null;
		modContentTime = 0L;
		isReplicationDisabled = false;
		if (databaseType.isOracle())
			scheme = userName;
	}

	/**
	 * computeIfAbsent makes concurrent callers share a single metabase descriptor.
	 */
	public static DatabaseDescriptor getMetabase() {
		return cache.computeIfAbsent(METADATA_DB, DatabaseDescriptor::new);
	}
	
	/**
	 * The first descriptor cached for an id wins: a later call with the same id but different
	 * dbInfo gets the earlier one back.
	 */
	public static DatabaseDescriptor getDatabase(DatabaseInfo dbInfo) {
		return cache.computeIfAbsent(dbInfo.databaseId, (databaseId) -> new DatabaseDescriptor(dbInfo));
	}

	/**
	 * Never cached; the overriden flag makes close() destroy its pool and stops tryReload from
	 * replacing its settings.
	 */
	public static DatabaseDescriptor createDatabase(DatabaseInfo dbInfo) {
		DatabaseDescriptor dd = new DatabaseDescriptor(dbInfo);
		dd.overriden = true;
		return dd;
	}

	/**
	 * Resolves one link of a root-connection chain; loadedNodes holds ids already visited. For
	 * node 10 with root 11 whose root is 10, the set goes {10}, then {10,11}, and the second visit
	 * to 10 throws.
	 */
	private static DatabaseDescriptor getDatabase(DatabaseNode node, DoubleSet loadedNodes) {
		double id = node.getId();

		if (loadedNodes.contains(id))
			throw new InformException("\u0426\u0438\u043a\u043b\u0438\u0447\u0435\u0441\u043a\u0430\u044f \u043d\u0430\u0441\u0442\u0440\u043e\u0439\u043a\u0430 \u043a\u043e\u0440\u043d\u0435\u0432\u043e\u0433\u043e \u043f\u043e\u0434\u043a\u043b\u044e\u0447\u0435\u043d\u0438\u044f");
		loadedNodes.add(id);

		// Checked before insertion, so a descriptor loaded just now is not reloaded, while one
		// that was already cached is compared with the node's content time.
		boolean needReload = cache.containsKey(id);
		DatabaseDescriptor result = cache.get(id);
		if (result == null) {
			DatabaseDescriptor item = new DatabaseDescriptor(id);
			try {
				item.load(new TaggedReader(new ByteArrayInputStream(node.getContent())), loadedNodes);
				item.modContentTime = node.getModificationContentTime();
			} catch (IOException e) {
				throw InformException.wrap(e);
			}
			// If another thread cached a descriptor for this id first, that one is returned and
			// item is dropped.
			result = cache.putIfAbsent(id, item);
			if (result == null)
				result = item;
		}
		if (needReload)
			result.tryReload();
		return result;
	}

	/**
	 * Public entry point; the visited set for root chains starts inside load, seeded with this
	 * node's id.
	 */
	public static DatabaseDescriptor getDatabase(DatabaseNode node) {
		double id = node.getId();

		boolean needReload = cache.containsKey(id);
		DatabaseDescriptor result = cache.get(id);
		if (result == null) {
			DatabaseDescriptor item = new DatabaseDescriptor(id);
			try {
				item.load(new TaggedReader(new ByteArrayInputStream(node.getContent())));
				item.modContentTime = node.getModificationContentTime();
			} catch (IOException e) {
				throw InformException.wrap(e);
			}
			result = cache.putIfAbsent(id, item);
			if (result == null)
				result = item;
		}
		if (needReload)
			result.tryReload();
		return result;
	}

	/**
	 * Id 2.0 goes straight to the metabase. Any other id must name a DatabaseNode, or
	 * MtdEngine.throwError is called; the descriptor is then taken from that node.
	 */
	public static DatabaseDescriptor getDatabase(double databaseId) {
		if (databaseId == 2.0)
			return getMetabase();
		Node node = MtdEngine.getValidNode(databaseId);
		if (!(node instanceof DatabaseNode))
			MtdEngine.throwError(databaseId, " \u043d\u0435 \u044f\u0432\u043b\u044f\u0435\u0442\u0441\u044f \u0443\u0437\u043b\u043e\u043c \u043f\u043e\u0434\u043a\u043b\u044e\u0447\u0435\u043d\u0438\u044f");
		return ((DatabaseNode) MtdEngine.getValidNode(databaseId)).getDescriptor();
	}

	/**
	 * Builds an uncached descriptor with id 0.0, so tryReload ignores it and releaseConnection
	 * closes each connection instead of pooling it.
	 */
	public static DatabaseDescriptor getDatabase(TaggedReader reader) {
		DatabaseDescriptor result = new DatabaseDescriptor(0.0);
		try {
			result.load(reader);
		} catch (IOException e) {
			throw InformException.wrap(e);
		}
		return result;
	}

	// static interface -->
	private boolean overriden = false;
	/**
	 * Idle connections ready for reuse. usedConnections holds those handed out and is also the
	 * monitor that connect waits on and releaseConnection notifies.
	 */
	private final Queue<DatabaseConnection> freeConnections = new ConcurrentLinkedQueue<>();
	private final Collection<DatabaseConnection> usedConnections = new ConcurrentLinkedQueue<>();
	private static final ConcurrentHashMap<Double, DatabaseDescriptor> cache = new ConcurrentHashMap<>();
	
	/**
	 * Iterates the concurrent collections while they may change, so the result is a point-in-time
	 * approximation.
	 */
	public static Collection<ConnectionInfo> gatherActiveConnectionsInfo() {
		Collection<ConnectionInfo> result = new ArrayList<>();
		Collection<DatabaseDescriptor> values = cache.values();
		for (DatabaseDescriptor d : values) {
			for (DatabaseConnection c : d.freeConnections) {
				result.add(new ConnectionInfo(c, false));
			}
			for (DatabaseConnection c : d.usedConnections) {
				result.add(new ConnectionInfo(c, true));
			}
		}
		return result;
	}
	
	/**
	 * Field updaters give atomic operations on the volatile ints below without an atomic object
	 * per instance.
	 */
	private static final AtomicIntegerFieldUpdater<DatabaseDescriptor> AFU_connCount =
			AtomicIntegerFieldUpdater.newUpdater(DatabaseDescriptor.class, "connCount");
	private static final AtomicIntegerFieldUpdater<DatabaseDescriptor> AFU_usedCount =
			AtomicIntegerFieldUpdater.newUpdater(DatabaseDescriptor.class, "usedCount");
	private static final AtomicIntegerFieldUpdater<DatabaseDescriptor> AFU_usedCountMax =
			AtomicIntegerFieldUpdater.newUpdater(DatabaseDescriptor.class, "usedCountMax");
	private static final AtomicIntegerFieldUpdater<DatabaseDescriptor> AFU_usedCountMax2 =
			AtomicIntegerFieldUpdater.newUpdater(DatabaseDescriptor.class, "usedCountMax2");
	/**
	 * connCount counts open connections and rises after each createConnection, falling in
	 * realClose_connection. usedCount counts those handed out. The two maxima hold the peak
	 * usedCount since each of the two report methods last reset its own copy.
	 */
	private volatile int connCount;
	private volatile int usedCount;
	private volatile int usedCountMax;
	private volatile int usedCountMax2;

	public static final class WorkloadInfo {
		public final int used;
		public final int all;
		public final double load;
		WorkloadInfo(int used, int all, double load) {
			this.used = used;
			this.all = all;
			this.load = load;
		}
	}

	/**
	 * Load is the peak used count divided by Ini.DbConnectionsLimit, and the highest value across
	 * descriptors is kept. For example, a limit of 20 and a peak of 15 give 0.75.
	 * connectPrivileged may exceed the limit, so load can go above 1.0. Reading resets each peak
	 * to 0.
	 */
	public static WorkloadInfo poolGatheredWorkloadInfo() {
		double flimit = (double) Ini.DbConnectionsLimit;
		int used = 0;
		int all = 0;
		double maxload = 0.0D;
		Collection<DatabaseDescriptor> values = cache.values();
		for (DatabaseDescriptor d : values) {
			used += d.usedCount;
			all += d.connCount;
			double load = (double)AFU_usedCountMax.getAndSet(d, 0) / flimit;
			if (load > maxload)
				maxload = load;
		}
		return new WorkloadInfo(used, all, maxload);
	}
	
	/**
	 * Writes one line per descriptor, for example {db:1234,all:5,used:2,max:3}. The node id is
	 * cast to long, and usedCountMax2 is reset independently of poolGatheredWorkloadInfo.
	 */
	public static void poolGatheredWorkloadInfoSTS(Appendable out) throws IOException {
		Collection<DatabaseDescriptor> values = cache.values();
		for (DatabaseDescriptor d : values) {
			int used = d.usedCount;
			int all = d.connCount;
			int max = AFU_usedCountMax2.getAndSet(d, 0);
			out.append("{db:").append(Long.toString((long) d.nodeId)).
				append(",all:").append(Integer.toString(all)).
				append(",used:").append(Integer.toString(used)).
				append(",max:").append(Integer.toString(max)).append("}\n");
		}
	}
	
	/**
	 * The free count is derived as open minus used, so connections still being opened or closed
	 * can skew it.
	 */
	public void appendPoolInfo(StringBuilder out) {
		int u = usedCount;
		int a = connCount;
		out.append("used:").append(u).append(" free:").append(a - u);
	}

	/**
	 * Does nothing for an id that has no cached descriptor.
	 */
	public static void invalidate(double nodeId) throws SQLException {
		DatabaseDescriptor dd = cache.get(nodeId);
		if (dd != null)
			dd.invalidate();
	}

	public static void destroyPools() throws SQLException {
		Collection<DatabaseDescriptor> values = cache.values();
		for (DatabaseDescriptor d : values) {
			d.destroyPool();
		}
	}

	public static void checkPools() throws SQLException {
		Collection<DatabaseDescriptor> values = cache.values();
		for (DatabaseDescriptor d : values) {
			d.checkPool();
		}
	}

	// <-- static interface

	public double getNodeId() {
		return nodeId;
	}

	public DatabaseType getDatabaseType() {
		return databaseType;
	}

	public String getServer() {
		return server;
	}

	public String getDataPath() {
		return dataPath;
	}

	public String getUserName() {
		return userName;
	}

	public String getPassword() {
		return password;
	}

	public boolean isAuditEnabled() {
		return auditEnabled;
	}

	public String getAuditScheme() {
		return auditScheme;
	}

	public String getDetailAuditScheme() {
		return detailAuditScheme;
	}

	public String getScheme() {
		return scheme;
	}

	public String getInstance() {
		return instance;
	}

	public boolean isExternal() {
		return isExternal;
	}
	
	public boolean isReplicationDisabled() {
		return isReplicationDisabled;
	}

	public String getJdbcDriver() {
		return jdbcDriver;
	}

	public String getJdbcUrl() {
		return jdbcUrl;
	}
	
	public String getDBConfName() {
		return dbConfName;
	}	
	
	/**
	 * Returns 2.0 when the descriptor is of metabase kind, either effective or as loaded, and logs
	 * in as the metadata user. Otherwise it returns the root id if one is set, else the own id;
	 * for example, node 50 with root 40 gives 40.
	 */
	public double getEffectiveDatabaseId() {
		if (((databaseType == DatabaseType.METABASE) || (loadedDatabaseType == DatabaseType.METABASE))
				&& Strings.equals(userName, Core.getMetadataDBUsername()))
			return METADATA_DB;
		
		return rootDatabaseId == 0.0 ? nodeId : rootDatabaseId;
	}

	// Methods -->

	private void appendTableSchemeInstance(String scheme, String rawTableName, StringBuilder rawName) {
		if ((scheme != null) && !scheme.isEmpty()) {
			if (rawTableName.indexOf('.') == -1) {
				rawName.append(scheme);
				rawName.append('.');
			}
		}
		rawName.append(rawTableName);
		// ORACLE INSTANCE
		if ((instance != null) && !instance.isEmpty()) {
			rawName.append('@');
			rawName.append(instance);
		}
	}

	/**
	 * System tables get no scheme prefix, only the instance suffix.
	 */
	public void appendSystemTable(String rawTableName, StringBuilder rawName) {
		rawName.append(rawTableName);
		// ORACLE INSTANCE
		if ((instance != null) && !instance.isEmpty()) {
			rawName.append('@');
			rawName.append(instance);
		}
	}
	
	public void appendTableRawName(String rawTableName, StringBuilder rawName) {
		appendTableSchemeInstance(scheme, rawTableName, rawName);
	}

	/**
	 * Falls back to the main scheme when no audit scheme is set; detail audit names fall back
	 * first to the audit scheme and then to the main scheme.
	 */
	public void appendAuditTableRawName(String rawTableName, StringBuilder rawName) {
		if ((auditScheme != null) && !auditScheme.isEmpty())
			appendTableSchemeInstance(auditScheme, rawTableName, rawName);
		else
			appendTableSchemeInstance(scheme, rawTableName, rawName);
	}

	public void appendDetailAuditTableRawName(String rawTableName, StringBuilder rawName) {
		if ((detailAuditScheme != null) && !detailAuditScheme.isEmpty())
			appendTableSchemeInstance(detailAuditScheme, rawTableName, rawName);
		else
			appendAuditTableRawName(rawTableName, rawName);
	}

	public String getTableRawName(String rawTableName) {
		StringBuilder rawName = new StringBuilder();
		appendTableRawName(rawTableName, rawName);
		return rawName.toString();
	}

	/**
	 * Starts without a visited set; load creates one if a root connection must be followed.
	 */
	public void load(TaggedReader reader) throws IOException, TaggedReaderException {
		load(reader, null);
	}
	
	/**
	 * Resets every setting first, so anything absent from the content keeps its default. With no
	 * type tag the descriptor counts as METABASE, and the null loadedDatabaseType records that
	 * until the end of load.
	 */
	private void load(TaggedReader reader, DoubleSet loadedNodes) throws IOException, TaggedReaderException {
		databaseType = DatabaseType.METABASE;
		loadedDatabaseType = null;
		auditEnabled = false;
		isExternal = false;
		isReplicationDisabled = false;
		auditScheme = null;
		detailAuditScheme = null;
		server = null;
		dataPath = null;
		userName = null;
		password = null;
		scheme = null;
		instance = null;
		jdbcUrl = null;
		jdbcDriver = null;
		dbConfName = null;
		dbConfVerified = false;
		rootDatabaseId = 0.0;

		// getNextTag returns 0 at the end. Flag tags (5, 9, 16, 18) carry no value and only set
		// true, and unknown tags fall through the switch.
		while (reader.getNextTag() != 0)
			switch (reader.getCurrentTag()) {
			case TAG_DATABASETYPE:
				loadedDatabaseType = databaseType = DatabaseType.get(reader.getInt());
				break;
			case TAG_LOGIN:
				userName = reader.getAnsi();
				break;
			case TAG_PASSWORD:
				password = reader.getAnsi();
				break;
			case TAG_SERVER:
				server = reader.getAnsi();
				break;
			case TAG_AUDIT_ENABLED:
				auditEnabled = true;
				break;
			case TAG_AUDIT_DATABASE_PREFIX:
				auditScheme = reader.getAnsi();
				break;
			case TAG_DATABASE_SCHEME:
				scheme = reader.getAnsi();
				break;
			case TAG_ORACLE_INSTANCE:
				instance = reader.getAnsi();
				break;
			case TAG_EXTERN_DATABASE:
				isExternal = true;
				break;
			case TAG_TNS:
				// TAG_TNS and TAG_SERVER both write server, so whichever comes later in the
				// content wins.
				server = reader.getAnsi();
				break;
			case TAG_DATAPATH:
				dataPath = reader.getAnsi();
				break;
			case TAG_JDRIVER:
				jdbcDriver = reader.getAnsi();
				break;
			case TAG_JURL:
				jdbcUrl = reader.getAnsi();
				break;
			case TAG_DETAIL_AUDIT_SCHEME:
				detailAuditScheme = reader.getAnsi();
				break;
			case TAG_DISABLE_REPLICATION:
				isReplicationDisabled = true;
				break;
			case TAG_DATABASE_CONF:
				dbConfName = reader.getString();
				break;
			case TAG_DATABASE_CONF_VERIFIED:
				dbConfVerified = true;
				break;
			case TAG_DATABASE_ROOT_ID:
				rootDatabaseId = reader.getNodeID();
				break;
			}

		// Если указано конфигурируемое подключение - читаем настройки из него
		if (!Strings.isVoid(dbConfName)) {
			// The configuration replaces the tag values listed here, but loadedDatabaseType keeps
			// the tag value. When a configuration name is present, any root id is not followed.
			// Every failure, including one in DatabaseType.get, is rethrown as DBConfException.
			try {
				DBConf conf = new DBConf(dbConfName);
				databaseType = DatabaseType.get(conf.dbType);
				userName = conf.login;
				password = conf.password;
				server = conf.server;
				dataPath = conf.firebirdDatapath;
				auditEnabled = conf.auditEnabled;
				scheme = conf.scheme;
				instance = conf.oracleInstance;
				jdbcDriver = conf.jdbcDriver;
				jdbcUrl = conf.jdbcUrl;
				detailAuditScheme = conf.detailAuditScheme;
			} catch (Throwable e) {
				throw new DBConf.DBConfException("\u041e\u0448\u0438\u0431\u043a\u0430 \u0437\u0430\u0433\u0440\u0443\u0437\u043a\u0438 \u043f\u043e\u0434\u043a\u043b\u044e\u0447\u0435\u043d\u0438\u044f \u0438\u0437 \u043a\u043e\u043d\u0444\u0438\u0433\u0443\u0440\u0430\u0446\u0438\u0438 " + dbConfName, e);
			}
		}
		// Если указано корневое подключение - берём настройки из него
		else
			if (rootDatabaseId != 0.0D) {
				// The root descriptor must exist as a DatabaseNode. Its settings are copied except
				// the scheme, which is taken only when this node's own scheme is void.
				Node node = MtdEngine.getNode(rootDatabaseId);
				if (!(node instanceof DatabaseNode))
					throw new InformException("\u041d\u0435\u043a\u043e\u0440\u0440\u0435\u043a\u0442\u043d\u043e \u043d\u0430\u0441\u0442\u0440\u043e\u0435\u043d\u043e \u043a\u043e\u0440\u043d\u0435\u0432\u043e\u0435 \u043f\u043e\u0434\u043a\u043b\u044e\u0447\u0435\u043d\u0438\u0435");
				// The visited set is created here for a top-level load and seeded with this id,
				// unless the id is 0.0 for a reader-built descriptor.
				if (loadedNodes == null) {
					loadedNodes = new DoubleSet();
					if (nodeId != 0D)
						loadedNodes.add(nodeId);
				}
				DatabaseDescriptor rootDescriptor = getDatabase((DatabaseNode) node, loadedNodes);
				if (rootDescriptor == null)
					throw new InformException("\u041d\u0435\u043a\u043e\u0440\u0440\u0435\u043a\u0442\u043d\u043e \u043d\u0430\u0441\u0442\u0440\u043e\u0435\u043d\u043e \u043a\u043e\u0440\u043d\u0435\u0432\u043e\u0435 \u043f\u043e\u0434\u043a\u043b\u044e\u0447\u0435\u043d\u0438\u0435");
				databaseType = rootDescriptor.databaseType;
				loadedDatabaseType = rootDescriptor.loadedDatabaseType;
				server = rootDescriptor.server;
				dataPath = rootDescriptor.dataPath;
				userName = rootDescriptor.userName;
				password = rootDescriptor.password;
				if (Strings.isVoid(scheme))
					scheme = rootDescriptor.scheme;
				instance = rootDescriptor.instance;
				jdbcDriver = rootDescriptor.jdbcDriver;
				jdbcUrl = rootDescriptor.jdbcUrl;
			}

		// A METABASE result is turned into the metadata DB kind, server and, only when no login
		// was given, the metadata credentials. INTERBASE drops the scheme.
		switch (databaseType) {
		case METABASE:
			loadedDatabaseType = databaseType;
			databaseType = DatabaseType.get(Core.getMetadataDBKind());
			server = getServerByDBType();
			if (userName == null) {
				userName = Core.getMetadataDBUsername();
				password = Core.getMetadataDBPassword();
			}
			if (databaseType.useUserScheme() && Strings.isVoid(scheme)) {
				scheme = Ini.MetabaseScheme;
				if (Strings.isVoid(scheme))
					scheme = userName;
			}
			break;
		case INTERBASE:
			this.scheme = null;
			break;
		}
		
		// Only Oracle kinds keep an instance, so table names get no @ suffix for other kinds.
		if (!databaseType.isOracle())
			instance = null;
		
		if (loadedDatabaseType == null)
			loadedDatabaseType = databaseType;

	}

	/**
	 * Used connections are only marked obsolete, so releaseConnection closes them later. Free ones
	 * are closed now, and each close lowers connCount.
	 */
	public void invalidate() throws SQLException {
		Core.logger.info("Invalidate pool {}", this);
		for (DatabaseConnection c : usedConnections) {
			Core.logger.info("{} is used, make obsolete", c);
			c.obsolete = true;
		}

		DatabaseConnection c;
		while ((c = freeConnections.poll()) != null)
			realClose_connection(c);
	}

	/**
	 * Only descriptors from createDatabase close their pool here; cached shared descriptors keep
	 * theirs.
	 */
	public void close() throws SQLException {
		if (overriden)
			destroyPool();
	}
	
	private void destroyPool() throws SQLException {
		if (!usedConnections.isEmpty())
			Core.logger.warn("Pool {} has used connections", this);
		invalidate();
	}

	private void checkPool() throws SQLException {
		// Bounds the loop to the queue size at the start, because usable connections are offered
		// back and would otherwise be polled again forever. With three free connections, three are
		// checked and the loop stops.
		int maxChecks = freeConnections.size();
		DatabaseConnection c;
		while ((c = freeConnections.poll()) != null) {
			c.fastCheck();
			if (c.isDirty() || c.isObsolete()) {
				realClose_connection(c);
			} else {
				freeConnections.offer(c);
			}
			if (--maxChecks <= 0)
				break;
		}
	}

	/**
	 * Ids at or below 2.0 (metabase, sequence generator and reader-built 0.0) and overriden
	 * descriptors are never reloaded. When the node's content time has changed, the settings are
	 * reread and the pool is invalidated, so later connections use the new settings.
	 */
	private void tryReload() {
		if ((nodeId <= METADATA_DB) || overriden)
			return;

		DatabaseNode node = (DatabaseNode) MtdEngine.getNode(nodeId);
		if (node == null)
			return;

		long nodeTime = node.getModificationContentTime();

		if ((nodeTime != modContentTime))
			try {
				load(new TaggedReader(new ByteArrayInputStream(node.getContent())));
				modContentTime = nodeTime;

				invalidate();

			} catch (Throwable e) {
				throw InformException.wrap(e);
			}
	}

	/**
	 * tryReload runs first so that a new connection follows the latest node content. The class is
	 * chosen by the effective databaseType, and any kind not listed throws. Connect time is
	 * measured in milliseconds for the warning.
	 */
	private DatabaseConnection createConnection() throws SQLException {
		tryReload();
		long startConnectTime = System.currentTimeMillis();
		DatabaseConnection result;
		switch (databaseType) {
		case ORACLE_ODBC:
		case ORACLE:
			result = new inform.agent.db.connect.oracle.Connection(this);
			break;
		case ODBC:
			result = new inform.agent.db.connect.odbc.Connection(this);
			break;
		case INSQL_ODBC:
		case MSSQL_ODBC:
			result = new inform.agent.db.connect.mssql.Connection(this);
			break;
		case JDBC:
			result = new inform.agent.db.connect.generic.Connection(this);
			break;
		case POSTGRESQL:
			result = new inform.agent.db.connect.postgresql.Connection(this);
			break;
		case MYSQL:
			result = new inform.agent.db.connect.mysql.Connection(this);
			break;
		case H2:
			result = new inform.agent.db.connect.h2.Connection(this);
			break;
		default:
			throw new InformException(String.format("\u041d\u0435\u0438\u0437\u0432\u0435\u0441\u0442\u043d\u044b\u0439 \u0442\u0438\u043f \u0411\u0414: %s", databaseType));
		}
		long connectTime = System.currentTimeMillis() - startConnectTime;

		if (connectTime >= WARN_CONNECT_TIME) {
			Core.logger.warn("! \u0414\u043e\u043b\u0433\u043e\u0435 \u043f\u043e\u0434\u043a\u043b\u044e\u0447\u0435\u043d\u0438\u0435 \u043a \u0431\u0430\u0437\u0435 {} \u043c\u0441\u0435\u043a {} {}", connectTime, this);
		}
		return result;
	}

	private static final AtomicLong totalWaitTimeNano = new AtomicLong();
	private static final AtomicInteger totalWaitsCount = new AtomicInteger();
	
	/**
	 * The total is stored in nanoseconds and reported in milliseconds.
	 */
	public static long getCurrentTotalWaitTime() {
		return totalWaitTimeNano.get() / 1_000_000L;
	}

	public static int getCurrentTotalWaitsCount() {
		return totalWaitsCount.get();
	}

	/**
	 * Returns the first free connection that is neither dirty nor obsolete after fastCheck,
	 * closing each rejected one, or returns null when the queue runs out.
	 */
	private DatabaseConnection pollFreeConnection() {
		DatabaseConnection result;
		while ((result = freeConnections.poll()) != null) {
			result.fastCheck();
			if (!result.isDirty() && !result.isObsolete())
				break;
			realClose_connection(result);
		}
		return result;
	}
	
	private String dumpUsedConnections() {
		StringBuilder result = new StringBuilder();
		for (DatabaseConnection c : usedConnections) {
			result.append(c).append(" used by: ").append(c.usedBy).append('\n');
		}
		return result.toString();
	}

	/**
	 * A configured connection must be verified before use. An ssHost may supply a separate
	 * descriptor for its login; delegating with a null host stops any further redirection.
	 */
	private DatabaseConnection connect(ServerSideHost ssHost, int limit, int wait_limit_ms, String who, boolean freshNeed) throws SQLException {
		
		if (!Strings.isVoid(dbConfName) && !dbConfVerified)
			throw new InformException("\u041f\u043e\u0434\u043a\u043b\u044e\u0447\u0435\u043d\u0438\u0435 \u0438\u0437 \u043a\u043e\u043d\u0444\u0438\u0433\u0443\u0440\u0430\u0446\u0438\u0438 " + dbConfName + " \u043d\u0435 \u0432\u0435\u0440\u0438\u0444\u0438\u0446\u0438\u0440\u043e\u0432\u0430\u043d\u043d\u043e");
		
		long startGetConnectNanoTime = System.nanoTime();
		if (ssHost != null) {
			DatabaseDescriptor db = ssHost.getDBLogin(this);
			if (db != null) {
				return db.connect(null, limit, wait_limit_ms, who, freshNeed);
			}
		}
			
		long waitLimitNano = wait_limit_ms * 1_000_000L;
		long waitTimeNano = 0L;
		boolean fresh = false;
		DatabaseConnection result;
		// The loop takes a free connection, opens one while connCount is below limit, or else
		// waits up to 100 ms on usedConnections until releaseConnection notifies. The accumulated
		// wait is checked before each wait, so the throw comes on the first check after it passes
		// the limit, for example after just over 10 s with WAIT_LIMIT.
		do {
			result = pollFreeConnection();
			if (result == null) {
				if (connCount < limit) {
					result = createConnection();
					AFU_connCount.incrementAndGet(this);
					fresh = true;
				} else {
					if (waitTimeNano > waitLimitNano) {
						Core.logger.warn(this + " pool usage details:\n"+dumpUsedConnections());
						throw new InformException("Cannot obtain DB connection. Pool is full, all connections used.");
					}
					long startWaitingNanoTime = System.nanoTime();
					synchronized (usedConnections) {
						try {
							usedConnections.wait(100);
						} catch (InterruptedException e) {
							throw InformException.wrap(e);
						}
					}
					long durationNanoTime = System.nanoTime() - startWaitingNanoTime;
					totalWaitTimeNano.addAndGet(durationNanoTime);
					totalWaitsCount.incrementAndGet();
					waitTimeNano += durationNanoTime;
				}
			}
		} while (result == null);

		long getConnectNanoTime = System.nanoTime() - startGetConnectNanoTime;
		// When a fresh connection is demanded and a pooled one was obtained, it is closed and
		// replaced. realClose_connection decrements connCount and this path increments it, so the
		// count is unchanged.
		if (freshNeed && !fresh) {
			realClose_connection(result);
			result = createConnection();
			AFU_connCount.incrementAndGet(this);
		}
		result.beforeReturnFromPool(who);
		usedConnections.add(result);
		// Both peak counters are raised to the new used count, one for each report method.
		int uc = AFU_usedCount.incrementAndGet(this);
		AtomicUtils.updateMaximum(AFU_usedCountMax, uc, AFU_usedCount, this);
		AtomicUtils.updateMaximum(AFU_usedCountMax2, uc, AFU_usedCount, this);

		if (waitTimeNano > WARN_WAIT_CONNECT_TIME_NANO) {
			Core.logger.warn("Performance leak. Waiting for DB connection pool in ({}ms).", waitTimeNano / 1_000_000L);
		}
		if (getConnectNanoTime > WARN_GET_CONNECT_TIME_NANO) {
			Core.logger.warn("! \u0414\u043e\u043b\u0433\u0438\u0439 \u043f\u043e\u0438\u0441\u043a \u043f\u043e\u0434\u043a\u043b\u044e\u0447\u0435\u043d\u0438\u044f \u043a \u0431\u0430\u0437\u0435 {}\u043c\u0441\u0435\u043a {} {}", getConnectNanoTime / 1_000_000L, this);
		}
		// The host is told how long obtaining the connection took.
		if (ssHost != null) {
			ssHost.standing(getConnectNanoTime);
		}
		return result;
	}

	/**
	 * Allows eight connections beyond the normal limit and is meant for descriptors with id at or
	 * below 2.0, as the assert states.
	 */
	public DatabaseConnection connectPrivileged(String who) throws SQLException {
		assert nodeId <= DatabaseDescriptor.METADATA_DB;
		return connect(null, Ini.DbConnectionsLimit + 8, WAIT_LIMIT, who, false);
	}

	public DatabaseConnection connect(ServerSideHost ssHost, String who, boolean freshNeed) throws SQLException {
		return connect(ssHost, Ini.DbConnectionsLimit, WAIT_LIMIT, who, freshNeed);
	}

	public DatabaseConnection connect(ServerSideHost ssHost, String who) throws SQLException {
		return connect(ssHost, who, false);
	}

	
	/**
	 * The manager's host decides which login is used, and the connection is then attached to the
	 * manager.
	 */
	public DatabaseConnection connect(AbstractConnectionManager manager, String who, boolean freshNeed) throws SQLException {
		DatabaseConnection result = connect(manager.getSSHost(), who, freshNeed);
		result.attach(manager);
		return result;
	}

	/**
	 * A connection that is not in usedConnections is logged with the caller's stack and otherwise
	 * ignored, so a double release does not change the counters. The anonymous exception's empty
	 * toString leaves only the stack frames in the log.
	 */
	void releaseConnection(DatabaseConnection connection) {
		if (!usedConnections.remove(connection)) {
			Exception stack = new Exception(){public String toString(){return "";}};
			StringWriter sw = new StringWriter();
			stack.printStackTrace(new PrintWriter(sw, true));			
			Core.logger.warn("Connection {} is already detached from {}:{}", connection, this, sw.toString());
			return;
		}
		AFU_usedCount.decrementAndGet(this);

		// Reader-built descriptors (id 0.0) and dirty or obsolete connections are closed; the rest
		// are cleared of their user and pooled.
		if ((nodeId == 0.0) || connection.isDirty() || connection.isObsolete())
			realClose_connection(connection);
		else {
			connection.usedBy=null;
			freeConnections.offer(connection);
		}

		// Wakes one thread waiting in connect so that it can retry the free queue or the limit.
		synchronized (usedConnections) {
			usedConnections.notify();
		}
	}

	/**
	 * Keeps connCount in step with open connections; every close path goes through here.
	 */
	private void realClose_connection(DatabaseConnection connection) {
		AFU_connCount.decrementAndGet(this);
		connection.real_Close();
	}

	/**
	 * The database type followed by the node name in brackets, where the node name is META, SEQGEN
	 * or the formatted id.
	 */
	public String toString() {
		StringBuilder result = new StringBuilder();
		result.append(databaseType);
		result.append('[');
		appendNodeName(result);
		result.append(']');
		return result.toString();
	}

	public void appendNodeName(StringBuilder result) {
		if (nodeId == 2.0) {
			result.append("META");
		} else if (nodeId == -2.0) {
			result.append("SEQGEN");
		} else {
			result.append(NumberConverter.doubleToString(nodeId));
		}
	}
	
	/**
	 * Cached by getCaption after the first successful lookup.
	 */
	private String nodeName = null;

	/**
	 * The metabase returns its fixed name alone, and other nodes return the name followed by the
	 * id in brackets, with ??? for a missing name. Any error is logged and yields "? [id]".
	 */
	public String getCaption() {
		String idStr = NumberConverter.doubleToString(nodeId);
		try {
			if (nodeName == null) {
				if (nodeId == 2.0)
					nodeName = "\u0411\u0430\u0437\u0430 \u0434\u0430\u043d\u043d\u044b\u0445 \u043c\u0435\u0442\u0430\u0434\u0430\u043d\u043d\u044b\u0445";
				else
					nodeName = MtdEngine.getNodeName(nodeId);
				if (nodeName == null)
					nodeName = "???";
			}
			if (nodeId == 2.0){
				return nodeName;
			} else {
				return nodeName + " [" + idStr + "]";
			}
			
		} catch (Throwable e) {
			Core.logger.error("DatabaseDescriptor.toString [" + idStr + "]", e);
			return "? [" + idStr + "]";
		}
	}

	public final Statistics.WithHistory statistics = new Statistics.WithHistory(0x10000, 5000L);

	/**
	 * Passes the time to every cached descriptor's statistics, which decide for themselves whether
	 * to cut a slice.
	 */
	public static void statTrySlice(long time) {
		Collection<DatabaseDescriptor> values = cache.values();
		for (DatabaseDescriptor d : values)
			d.statistics.trySlice(time);
	}

	/**
	 * Each descriptor writes its own range tagged with its node id.
	 */
	public static void statWrite(long from, long to, TaggedWriter out) throws IOException {
		Collection<DatabaseDescriptor> values = cache.values();
		for (DatabaseDescriptor d : values)
			d.statistics.write(from, to, out, d.nodeId);
	}
	
	/**
	 * Before the login is replaced, an empty scheme is set to the previous user name, so table
	 * names keep pointing at the original owner's scheme.
	 */
	public void setDBLogin(String login, String password) {
		if (scheme == null || scheme.isEmpty())
			scheme = userName;
		userName = login;
		this.password = password;
	}

	/**
	 * RG_URL splits //host/rest, and RG_HOST splits name:port, keeping the name.
	 */
	private static final Pattern RG_URL = Pattern.compile("//([^/]+)/(.+)");
	private static final Pattern RG_HOST = Pattern.compile("([^:]+):(\\d+)");
	
	/**
	 * Compatible means the same effective type and the same host, ignoring case and surrounding
	 * blanks; a missing host on either side gives false.
	 */
	public static boolean isCompatible(DatabaseDescriptor d1, DatabaseDescriptor d2) {
		if (d1.databaseType != d2.databaseType)
			return false;
		
		String host1 = d1.getHost();
		if (Strings.isVoid(host1))
			return false;
		
		String host2 = d2.getHost();
		if (Strings.isVoid(host2))
			return false;
		
		return host1.trim().equalsIgnoreCase(host2.trim());
	}
	
	/**
	 * For JDBC the URL is preferred over server. Values not starting with // go through
	 * Core.odbcDSNtoURL. For example, //db1:5432/base gives db1:5432 from RG_URL and then db1 from
	 * RG_HOST, and db1:1521 gives db1. Anything that matches neither pattern is returned as it is.
	 */
	public String getHost() {
		String server;
		if (databaseType == DatabaseType.JDBC) {
			server = getJdbcUrl();
			if (Strings.isVoid(server)) {
				server = getServer();
			}
		} else {
			server = getServer();
		}
		
		if (Strings.isVoid(server))
			return null;
		
		String url;
		if (server.startsWith("//")) {
			url = server;
		} else {
			url = Core.odbcDSNtoURL(server);
		}
		if (Strings.isVoid(url)) {
			return null;
		}
		if (url.startsWith("//")) {
			Matcher m = RG_URL.matcher(url);
			if (m.matches()) {
				String host = m.group(1); 
				m = RG_HOST.matcher(host);
				if (m.matches())
					host=m.group(1);
				return host;
			}
		} else {
			Matcher m = RG_HOST.matcher(url);
			if (m.matches()) {
				return m.group(1);
			}
		}
		return url;
	}

	/**
	 * A configuration name takes priority over the url given, and the host is used only when
	 * neither is present.
	 */
	public String getLogConnectionString(String url) {
		if (!Strings.isVoid(dbConfName)) {
			return "dbConf: " + dbConfName;
		} else if (url != null) {
			return "url: " + url;
		}
		return " url: "+getHost();		
	}	
	
	// <-- Methods
}
