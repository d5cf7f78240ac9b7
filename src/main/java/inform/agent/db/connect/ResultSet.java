/*
 * Wraps a JDBC result set for its owning statement wrapper. It counts each row that next() yields,
 * and on the first close it reports that count to the owner's fetch statistics and tells the owner
 * the result is closed, then closes the JDBC set. Typed getters pass straight through, except
 * getAsDouble and getDateTime, which return doubles and give 0 for NULL.
 */
package inform.agent.db.connect;

import java.sql.ResultSetMetaData;
import java.sql.SQLException;
import java.sql.Timestamp;
import java.time.Duration;

/**
 * Результат запроса выражения; при закрытии учитывает прочитанные строки в статистике.
 */
public class ResultSet {
	/** размер порции строк для однонаправленных наборов данных */
	private static final int FORWARD_ONLY_FETCH_SIZE = 256;

	private final AbstractStatement owner;
	private final java.sql.ResultSet rs;
	/**
	 * Incremented only when rs.next() returns true, so the final call that finds no more rows is
	 * not counted.
	 */
	private long rowsFetched;
	private boolean closed;

	ResultSet(AbstractStatement owner, java.sql.ResultSet rs) {
		this.owner = owner;
		this.rs = rs;
	}

	public boolean next() throws SQLException {
		boolean result = rs.next();
		if (result)
			rowsFetched++;
		return result;
	}

	public void close() throws SQLException {
		if (closed)
			return;
		// Set before the owner is notified, so a second close returns at once and the rows are not
		// reported twice.
		closed = true;
		owner.statFetch(rowsFetched);
		owner.resultClosed(this);
		rs.close();
	}

	/** Результат читается однонаправленным набором данных: строки выбираются порциями */
	public void usedForForwardOnlyRowsets() throws SQLException {
		rs.setFetchSize(FORWARD_ONLY_FETCH_SIZE);
	}

	public ResultSetMetaData getMetaData() throws SQLException {
		return rs.getMetaData();
	}

	public int findColumn(String name) throws SQLException {
		return rs.findColumn(name);
	}

	public boolean wasNull() throws SQLException {
		return rs.wasNull();
	}

	public double getDouble(int index) throws SQLException {
		return rs.getDouble(index);
	}

	/** Значение любого числового (или строкового с числом) столбца как double; NULL дает 0 */
	public double getAsDouble(int index) throws SQLException {
		Object value = rs.getObject(index);
		if (value == null)
			return 0.0;
		if (value instanceof Number)
			return ((Number) value).doubleValue();
		if (value instanceof Boolean)
			return (Boolean) value ? 1.0 : 0.0;
		// Any other value, e.g. the string " 12.5 ", is trimmed and parsed; a non-numeric string
		// throws NumberFormatException.
		return Double.parseDouble(value.toString().trim());
	}

	public int getInt(int index) throws SQLException {
		return rs.getInt(index);
	}

	public boolean getBoolean(int index) throws SQLException {
		return rs.getBoolean(index);
	}

	public String getString(int index) throws SQLException {
		return rs.getString(index);
	}

	public byte[] getBlobBytes(int index) throws SQLException {
		return rs.getBytes(index);
	}

	public Timestamp getTimestamp(int index) throws SQLException {
		return rs.getTimestamp(index);
	}

	/** Дата-время в формате DateTime (без пересчета часовых поясов); NULL дает 0 */
	public double getDateTime(int index) throws SQLException {
		Timestamp t = rs.getTimestamp(index);
		if (t == null)
			return 0.0;
		// Fractional days since DATE_TIME_EPOCH: 36 hours after it gives 129600000 ms / 86400000 =
		// 1.5.
		return Duration.between(PreparedStatement.DATE_TIME_EPOCH, t.toLocalDateTime()).toMillis() / 86400000.0;
	}
}
