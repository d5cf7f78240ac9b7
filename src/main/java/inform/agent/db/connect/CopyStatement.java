/*
 * Runs a bulk COPY load: subclasses move the rows in copyData, while executeCopy wraps that call
 * with SQL tracing, timing recorded in rqStat, long-operation tracking on the connection hook and
 * error handling that marks the connection dirty.
 */
package inform.agent.db.connect;

import inform.agent.Core;
import inform.agent.Ini;
import inform.agent.scripts.SSContext;

import java.io.IOException;
import java.io.StringReader;
import java.sql.SQLException;

import org.slf4j.impl.AsmoLogger;

/**
 * Выражение для массовой загрузки данных (COPY)
 */

public abstract class CopyStatement
		extends AbstractStatement {

	protected final String sql;

	private long lastStartExecTime;


	public CopyStatement(DatabaseConnection connection, String sql) {
		// The base statement gets null for its second argument; the COPY text is kept in sql,
		// which is what gets traced and passed to beforeExecute.
		super(connection, null);
		this.sql = sql;
	}

	/**
	 * Выполняет передачу данных из {@link StringReader}
	 *
	 * @param stringReader Источник данных
	 * @return Возвращает количество обработанных строк
	 */
	protected abstract long copyData(StringReader stringReader)
			throws SQLException, IOException;

	public final int executeCopy(SSContext ssContext, StringReader data)
			throws SQLException, IOException {
		beforeClose();
		connection.possibleWriteOperation();
		if (Ini.TraceSql) {
			Core.logger.logSql(getLogMessage(), connection);
		}
		if (AsmoLogger.getCollectSql()) {
			AsmoLogger.collectSql(connection, sql);
		}
		beforeExecute(ssContext, sql);
		long startNanoTime = System.nanoTime();
		rqStat.startTimeNano = startNanoTime;
		// The same wall-clock start goes to rqStat and to the hook, which is also given the query
		// timeout for this long operation.
		rqStat.startTime = lastStartExecTime = System.currentTimeMillis();
		connection.hook.beginLongOperation(lastStartExecTime, queryTimeout);
		try {
			// сам запрос
			long result = copyData(data);
			if (isLogDangerSQL) {
				logDangerSql();
			}
			// Nanoseconds become whole milliseconds by integer division, e.g. 2,700,000 ns gives 2
			// ms.
			long nanoTime = System.nanoTime() - startNanoTime;
			rqStat.executeDurationNano = nanoTime;
			longSQLMessage(nanoTime / 1000000, Ini.TraceSql, true);
			statRMod((int) result);
			rqStat.recordCount = result;
			return (int) result;
		} catch (SQLException se) {
			// Either failure marks the connection dirty before rethrowing; SQL errors are first
			// rebuilt by generateError, and the rebuilt error is the one recorded and thrown.
			connection.setDirty();
			final SQLException generatedError = generateError(se);
			rqStat.exception = generatedError;
			throw generatedError;
		} catch (IOException se) {
			connection.setDirty();
			rqStat.exception = se;
			throw se;
		} finally {
			// Runs on success and failure alike, so the long operation always ends and the
			// duration set above is replaced by the full elapsed time.
			connection.hook.endLongOperation();
			long executeNanoTime = System.nanoTime() - startNanoTime;
			rqStat.executeDurationNano = executeNanoTime;
			statSql(executeNanoTime / 1000000);
		}
	}

	@Override
	public void close() {
		beforeClose();
	}
}
