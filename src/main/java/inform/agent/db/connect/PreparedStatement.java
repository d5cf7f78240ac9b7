/*
 * Wraps a JDBC prepared statement so that each parameter setter records the highest index set,
 * converts DateTime doubles to timestamps, and on PostgreSQL sends doubles as numeric. Execution
 * goes through the inherited run, which times, logs, counts statistics and wraps errors;
 * executeUpdate sends any pending batch rows plus the current values as one batch. Log messages
 * are prefixed with the caller tag and the table.
 */
package inform.agent.db.connect;

import inform.agent.db.TableDescriptor;
import inform.agent.db.types.SqlDataType;
import inform.agent.db.utils.SqlParameter;
import inform.agent.scripts.SSContext;

import java.sql.SQLException;
import java.sql.Timestamp;
import java.time.LocalDateTime;
import java.time.temporal.ChronoUnit;

import org.postgresql.jdbc.PgPreparedStatementHelper;

/**
 * Подготовленное выражение SQL с параметрами.
 * addBatch() откладывает текущие значения параметров; executeUpdate выполняет пакет вместе с последними значениями.
 */
public class PreparedStatement extends AbstractStatement {
	/** начало отсчета DateTime */
	static final LocalDateTime DATE_TIME_EPOCH = LocalDateTime.of(1899, 12, 30, 0, 0);
	/**
	 * DateTime values are fractional days since DATE_TIME_EPOCH, so multiplying by this gives
	 * milliseconds.
	 */
	private static final double MS_PER_DAY = 86400000.0;

	protected final java.sql.PreparedStatement ps;
	private final String sql;
	private final String who;
	private final boolean doubleAsNumeric;
	private TableDescriptor table;
	private int paramValuesCount;
	private boolean batch;

	PreparedStatement(DatabaseConnection connection, java.sql.PreparedStatement ps, String who, String sql) {
		super(connection, ps);
		this.ps = ps;
		this.who = who;
		this.sql = sql;
		// Decided once per statement from the descriptor's database type; setDouble then picks the
		// PostgreSQL helper or plain setDouble.
		doubleAsNumeric = connection.getDescriptor().getDatabaseType() == DatabaseType.POSTGRESQL;
	}

	/** Дата-время DateTime как Timestamp (без пересчета часовых поясов) */
	static Timestamp toTimestamp(double dateTime) {
		// The value is rounded to whole milliseconds and added to local fields, so no time zone
		// shift happens; for example 1.5 gives 129600000 ms, which is 1899-12-31 12:00.
		return Timestamp.valueOf(DATE_TIME_EPOCH.plus(Math.round(dateTime * MS_PER_DAY), ChronoUnit.MILLIS));
	}

	private void used(int index) {
		// Keeps the highest index, not a count of distinct parameters: setting only index 3 leaves
		// 3.
		if (index > paramValuesCount)
			paramValuesCount = index;
	}

	/** @return число заданных параметров (наибольший номер) */
	public int getParamValuesCount() {
		return paramValuesCount;
	}

	/** Таблица, с которой работает выражение (для сообщений) */
	public void setTableDesc(TableDescriptor table) {
		this.table = table;
	}

	public void setDouble(int index, double value) throws SQLException {
		used(index);
		if (doubleAsNumeric)
			PgPreparedStatementHelper.setDoubleAsNumeric(ps, index, value);
		else
			ps.setDouble(index, value);
	}

	public void setInt(int index, int value) throws SQLException {
		used(index);
		ps.setInt(index, value);
	}

	public void setString(int index, String value) throws SQLException {
		used(index);
		ps.setString(index, value);
	}

	public void setNString(int index, String value) throws SQLException {
		used(index);
		ps.setNString(index, value);
	}

	public void setBoolean(int index, boolean value) throws SQLException {
		used(index);
		ps.setBoolean(index, value);
	}

	public void setBlob(int index, byte[] value) throws SQLException {
		used(index);
		if (value == null)
			ps.setNull(index, SqlDataType.BLOB.jdbcType());
		else
			ps.setBytes(index, value);
	}

	/** @param value дата-время в формате DateTime */
	public void setDateTime(int index, double value) throws SQLException {
		used(index);
		ps.setTimestamp(index, toTimestamp(value));
	}

	/** @param geometry объект геометрии драйвера (для Oracle - SDO_GEOMETRY) */
	public void setGeometry(int index, Object geometry) throws SQLException {
		used(index);
		ps.setObject(index, geometry);
	}

	public void setNull(int index, SqlDataType type) throws SQLException {
		used(index);
		ps.setNull(index, type.jdbcType());
	}

	public void setParameter(int index, SqlParameter param) throws SQLException {
		// For a null parameter only its type is used, and no value is read.
		if (param.isNull()) {
			setNull(index, param.getType());
			return;
		}
		switch (param.getType()) {
		case INTEGER:
			// The integer is carried as a double and the cast truncates toward zero: 2.9 becomes
			// 2.
			setInt(index, (int) param.getDouble());
			break;
		case DOUBLE:
			setDouble(index, param.getDouble());
			break;
		case BOOLEAN:
			setBoolean(index, param.getBoolean());
			break;
		case DATE_TIME:
			setDateTime(index, param.getDouble());
			break;
		case NSTRING:
			setNString(index, param.getString());
			break;
		// Any other type is bound as a string.
		default:
			setString(index, param.getString());
			break;
		}
	}

	/** Откладывает текущие значения параметров в пакет */
	public void addBatch() throws SQLException {
		ps.addBatch();
		// Tells executeUpdate to add the current values as the last batch row.
		batch = true;
	}

	public ResultSet executeQuery(SSContext ssContext) throws SQLException {
		// run records the returned wrapper as the open result, so the next run or close() closes
		// it.
		return run(ssContext, sql, false, () -> new ResultSet(this, ps.executeQuery()));
	}

	/** @return число измененных записей (для пакета - сумма) */
	public int executeUpdate(SSContext ssContext) throws SQLException {
		return run(ssContext, sql, true, () -> {
			if (!batch)
				return ps.executeUpdate();
			// The current values become the final batch row. The flag is cleared before
			// executeBatch, so the next call runs a single update even if the batch fails.
			ps.addBatch();
			batch = false;
			int count = 0;
			// Negative entries such as Statement.SUCCESS_NO_INFO are skipped; [1, -2, 3] sums to
			// 4.
			for (int n : ps.executeBatch())
				if (n > 0)
					count += n;
			return count;
		});
	}

	/** @return число измененных записей; -1, если запрос вернул выборку */
	public int execute(SSContext ssContext) throws SQLException {
		// A -1 result adds nothing to the modified-row statistics, because statRMod counts only
		// positive values, but it is stored as recordCount.
		return run(ssContext, sql, true, () -> ps.execute() ? -1 : ps.getUpdateCount());
	}

	@Override
	protected String getLogMessage() {
		// This builds a message such as "[who] table T SQL: text", placed before the base node and
		// SQL part.
		StringBuilder s = new StringBuilder();
		if (who != null)
			s.append('[').append(who).append("] ");
		if (table != null)
			s.append("table ").append(table).append(' ');
		return s.append(super.getLogMessage()).toString();
	}
}
