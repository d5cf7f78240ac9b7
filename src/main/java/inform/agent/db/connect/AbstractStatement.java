package inform.agent.db.connect;

import inform.adt.NumberConverter;
import inform.agent.Core;
import inform.agent.Ini;
import inform.agent.scripts.SSContext;

import java.sql.SQLException;

import org.slf4j.impl.AsmoLogger;

/**
 * Общая часть выражений SQL соединения: таймаут, журналирование, статистика выполнения.
 */
public abstract class AbstractStatement {
	/** таймаут запроса по умолчанию, сек */
	public static final int DEFAULT_QUERY_TIMEOUT = 600;
	/** длительность запроса, после которой он попадает в журнал как долгий, мс */
	private static final long LONG_SQL_TIME = 5000L;

	/** Статистика последнего выполнения */
	public static class RqStat {
		public long startTimeNano;
		public long startTime;
		public long executeDurationNano;
		public long recordCount;
		public Exception exception;
	}

	protected final DatabaseConnection connection;
	/** выражение JDBC; null, если выражение выполняется иначе (COPY) */
	protected final java.sql.Statement statement;
	/** таймаут, сек (0 - без ограничения) */
	protected int queryTimeout;
	protected boolean isLogDangerSQL;
	protected final RqStat rqStat = new RqStat();

	private String sqlText;
	private SSContext ssContext;
	private ResultSet openResult;
	private long rowsModified;

	protected AbstractStatement(DatabaseConnection connection, java.sql.Statement statement) {
		this.connection = connection;
		this.statement = statement;
	}

	/** Устанавливает таймаут по умолчанию */
	public void setQueryTimeout() throws SQLException {
		queryTimeout = DEFAULT_QUERY_TIMEOUT;
		if (statement != null)
			statement.setQueryTimeout(queryTimeout);
	}

	/** Выполненные запросы записывать в журнал "опасных" SQL */
	public void setLogDangerSQL() {
		isLogDangerSQL = true;
	}

	/** Закрывает результат предыдущего выполнения */
	protected void beforeClose() {
		if (openResult != null) {
			try {
				openResult.close();
			} catch (SQLException e) {
				Core.logger.warn("Cannot close result set: {}", e.toString());
			}
			openResult = null;
		}
	}

	protected void beforeExecute(SSContext ssContext, String sql) {
		this.ssContext = ssContext;
		this.sqlText = sql;
		rqStat.startTimeNano = 0L;
		rqStat.startTime = 0L;
		rqStat.executeDurationNano = 0L;
		rqStat.recordCount = 0L;
		rqStat.exception = null;
	}

	protected String getLogMessage() {
		StringBuilder s = new StringBuilder("SQL");
		if (ssContext != null)
			s.append(" (node ").append(NumberConverter.doubleToString(ssContext.nodeId)).append(')');
		s.append(": ").append(sqlText);
		return s.toString();
	}

	protected void logDangerSql() {
		String info = ssContext == null ? null : "node " + NumberConverter.doubleToString(ssContext.nodeId);
		Core.logger.logDangerSql(getLogMessage(), info, connection);
	}

	/**
	 * Пишет в журнал долгий запрос (или любой при трассировке).
	 * @param modification запрос изменял данные (в сообщении - число измененных записей)
	 */
	protected void longSQLMessage(long ms, boolean trace, boolean modification) {
		if (ms < LONG_SQL_TIME && !trace)
			return;
		String message = String.format("%s %d ms%s: %s", ms < LONG_SQL_TIME ? "SQL done in" : "Long SQL",
				ms, modification ? ", modified " + rowsModified : "", getLogMessage());
		if (ms < LONG_SQL_TIME)
			Core.logger.logSql(message, connection);
		else
			Core.logger.warn(message);
	}

	/** Учитывает измененные записи */
	protected void statRMod(int count) {
		if (count > 0)
			rowsModified += count;
	}

	/** Учитывает выполнение запроса в статистике агента и подключения */
	protected void statSql(long ms) {
		Core.stat.addSql(ms, 0L, rowsModified);
		connection.getDescriptor().statistics.addSql(ms, 0L, rowsModified);
		rowsModified = 0L;
	}

	/** Учитывает строки, прочитанные из результата запроса */
	void statFetch(long rows) {
		Core.stat.sqlRowsFetched.addAndGet(rows);
		connection.getDescriptor().statistics.sqlRowsFetched.addAndGet(rows);
	}

	/** Ошибка с текстом запроса в сообщении */
	protected SQLException generateError(SQLException e) {
		Core.logger.error(getLogMessage() + " failed: " + e.getMessage());
		return new SQLException(e.getMessage() + "\nSQL: " + sqlText, e.getSQLState(), e.getErrorCode(), e);
	}

	interface Action<T> {
		T run() throws SQLException;
	}

	/**
	 * Выполняет запрос с журналированием, учетом времени и статистики.
	 * @param modification запрос может изменять данные
	 */
	protected <T> T run(SSContext ssContext, String sql, boolean modification, Action<T> action) throws SQLException {
		beforeClose();
		if (modification)
			connection.possibleWriteOperation();
		beforeExecute(ssContext, sql);
		if (Ini.TraceSql)
			Core.logger.logSql(getLogMessage(), connection);
		if (AsmoLogger.getCollectSql())
			AsmoLogger.collectSql(connection, sql);
		long startNanoTime = System.nanoTime();
		rqStat.startTimeNano = startNanoTime;
		rqStat.startTime = System.currentTimeMillis();
		connection.hook.beginLongOperation(rqStat.startTime, queryTimeout);
		try {
			T result = action.run();
			if (isLogDangerSQL)
				logDangerSql();
			long nanoTime = System.nanoTime() - startNanoTime;
			rqStat.executeDurationNano = nanoTime;
			if (result instanceof Integer) {
				statRMod((Integer) result);
				rqStat.recordCount = (Integer) result;
			}
			longSQLMessage(nanoTime / 1000000, Ini.TraceSql, modification);
			if (result instanceof ResultSet)
				openResult = (ResultSet) result;
			return result;
		} catch (SQLException se) {
			connection.setDirty();
			SQLException generatedError = generateError(se);
			rqStat.exception = generatedError;
			throw generatedError;
		} finally {
			connection.hook.endLongOperation();
			long executeNanoTime = System.nanoTime() - startNanoTime;
			rqStat.executeDurationNano = executeNanoTime;
			statSql(executeNanoTime / 1000000);
		}
	}

	/** Результат закрыт его владельцем */
	void resultClosed(ResultSet result) {
		if (openResult == result)
			openResult = null;
	}

	public void close() throws SQLException {
		beforeClose();
		if (statement != null)
			statement.close();
	}
}
