package inform.agent.db.connect;

import inform.adt.Strings;
import inform.agent.Core;
import inform.agent.LogContext;
import inform.agent.ServerSideHost;
import inform.agent.db.AbstractConnectionManager;
import inform.agent.db.schema.DbScheme;
import inform.agent.scripts.SSContext;
import inform.agent.scripts.ScriptableHost;

import java.sql.SQLException;
import java.util.concurrent.Executor;
import java.util.concurrent.atomic.AtomicInteger;

/**
 * Соединение с БД из пула {@link DatabaseDescriptor}. Работает в транзакции (без автофиксации);
 * close() откатывает незафиксированное и возвращает соединение в пул, real_Close() закрывает его физически.
 * Наследники (по типу СУБД) открывают соединение JDBC и схему БД.
 */
public abstract class DatabaseConnection implements Connector, LogContext {
	private static final AtomicInteger ID_GEN = new AtomicInteger();
	/** таймаут проверки живости соединения, сек */
	private static final int CHECK_TIMEOUT = 5;

	/** Отметка о выполняемой долгой операции (запросе) соединения */
	public static final class Hook {
		private volatile long startTime;
		private volatile int timeout;

		/**
		 * @param startTime время начала, мс
		 * @param timeout   таймаут, сек (0 - без ограничения)
		 */
		public void beginLongOperation(long startTime, int timeout) {
			this.timeout = timeout;
			this.startTime = startTime;
		}

		public void endLongOperation() {
			startTime = 0L;
		}

		/** @return длительность текущей операции, мс; 0 - операции нет */
		public long duration() {
			long t = startTime;
			return t == 0L ? 0L : System.currentTimeMillis() - t;
		}
	}

	public final int id = ID_GEN.incrementAndGet();
	public final long creationTime = System.currentTimeMillis();
	/** кто использует соединение (null - свободно в пуле) */
	public volatile String usedBy;
	/** соединение нужно закрыть при возврате в пул (описание БД изменилось) */
	public volatile boolean obsolete;
	public final Hook hook = new Hook();

	protected final DatabaseDescriptor descriptor;
	protected final java.sql.Connection connection;

	private volatile boolean dirty;
	private boolean readonly;
	private boolean written;
	private AbstractConnectionManager manager;

	protected DatabaseConnection(DatabaseDescriptor descriptor, java.sql.Connection connection) throws SQLException {
		this.descriptor = descriptor;
		this.connection = connection;
		connection.setAutoCommit(false);
	}

	public DatabaseDescriptor getDescriptor() {
		return descriptor;
	}

	/** Контекст скрипта хоста менеджера, к которому присоединено соединение, или null */
	public SSContext getSSContext() {
		AbstractConnectionManager m = manager;
		ServerSideHost host = m == null ? null : m.getSSHost();
		return host instanceof ScriptableHost ? ((ScriptableHost) host).getRootContext() : null;
	}

	// --------------- Connector ------------------

	@Override
	public DatabaseConnection connection() {
		return this;
	}

	@Override
	public void commit() throws SQLException {
		connection.commit();
		written = false;
	}

	public void rollback() throws SQLException {
		connection.rollback();
		written = false;
	}

	/** Запрещает изменения данных до возврата соединения в пул */
	@Override
	public void markAsReadonly() throws IllegalStateException {
		if (written)
			throw new IllegalStateException("Connection " + this + " already has uncommitted changes");
		readonly = true;
	}

	/** Вызывается перед выполнением запроса, который может изменить данные */
	public void possibleWriteOperation() throws IllegalStateException {
		if (readonly)
			throw new IllegalStateException("Connection " + this + " is read only");
		written = true;
	}

	// --------------- statements ------------------

	public PreparedStatement prepareStatement(String who, String sql) throws SQLException {
		return new PreparedStatement(this, connection.prepareStatement(sql), who, sql);
	}

	public PreparedStatement prepareStatement(String sql) throws SQLException {
		return prepareStatement(null, sql);
	}

	public CallableStatement prepareCall(String sql) throws SQLException {
		return new CallableStatement(this, connection.prepareCall(sql), sql);
	}

	public Statement createStatement() throws SQLException {
		return new Statement(this, connection.createStatement());
	}

	/** Схема БД по умолчанию (см. {@link DatabaseDescriptor#getScheme()}) */
	public DbScheme openScheme() throws SQLException {
		return openScheme(descriptor.getScheme());
	}

	/** Схема БД с заданным именем; null - схема пользователя соединения */
	public abstract DbScheme openScheme(String name) throws SQLException;

	/**
	 * URL JDBC сервера descriptor со схемой scheme ("jdbc:postgresql:"): сервер - "//хост[:порт]/база", "хост[:порт]/база"
	 * или имя источника ODBC; URL JDBC, если задан, используется как есть.
	 */
	protected static String serverUrl(DatabaseDescriptor descriptor, String scheme) {
		if (!Strings.isVoid(descriptor.getJdbcUrl()))
			return descriptor.getJdbcUrl();
		String server = descriptor.getServer();
		if (server.startsWith("jdbc:"))
			return server;
		if (!server.startsWith("//")) {
			String url = Core.odbcDSNtoURL(server);
			server = Strings.isVoid(url) ? "//" + server : url;
		}
		return scheme + server;
	}

	// --------------- pool ------------------

	public boolean isDirty() {
		return dirty;
	}

	/** Соединение в неизвестном состоянии (после ошибки SQL): будет закрыто, а не возвращено в пул */
	public void setDirty() {
		dirty = true;
	}

	public boolean isObsolete() {
		return obsolete;
	}

	/** Проверяет живость соединения; мертвое становится "грязным" */
	public void fastCheck() {
		try {
			if (connection.isClosed() || !connection.isValid(CHECK_TIMEOUT))
				dirty = true;
		} catch (SQLException e) {
			dirty = true;
		}
	}

	void beforeReturnFromPool(String who) {
		usedBy = who;
		readonly = false;
		written = false;
		manager = null;
	}

	/** Присоединяет соединение к менеджеру подключений, выдавшему его */
	public void attach(AbstractConnectionManager manager) {
		this.manager = manager;
	}

	/** Откатывает незафиксированное и возвращает соединение в пул */
	public void close() {
		try {
			if (!dirty)
				connection.rollback();
		} catch (SQLException e) {
			Core.logger.warn("Rollback on close failed {}: {}", this, e.toString());
			dirty = true;
		}
		manager = null;
		descriptor.releaseConnection(this);
	}

	/** Физически закрывает соединение */
	public void real_Close() {
		try {
			connection.close();
		} catch (SQLException e) {
			Core.logger.warn("Cannot close {}: {}", this, e.toString());
		}
	}

	/** Прерывает сессию БД (выполняемый запрос и само соединение); соединение больше не используется */
	public void killSession(String cause) {
		Core.logger.warn("Kill DB session {} used by {} ({} ms in SQL): {}", this, usedBy, hook.duration(), cause);
		dirty = true;
		Executor direct = Runnable::run;
		try {
			connection.abort(direct);
		} catch (SQLException e) {
			Core.logger.warn("Cannot kill DB session {}: {}", this, e.toString());
		}
	}

	@Override
	public void contextMessage(Builder b) {
		b.append("db", toString());
		long d = hook.duration();
		if (d != 0L)
			b.append(" sql", d + "ms" + (hook.timeout > 0 ? "/" + hook.timeout + "s" : ""));
	}

	@Override
	public String toString() {
		StringBuilder s = new StringBuilder();
		descriptor.appendNodeName(s);
		return s.append('#').append(id).toString();
	}
}
