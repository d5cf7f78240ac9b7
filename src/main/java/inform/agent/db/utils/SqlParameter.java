/*
 * Holds one typed value for an SQL statement parameter. Each typed setter changes the type and the
 * value together, while setNull() clears only the value, so a NULL keeps its type. The getters
 * convert whatever is stored, so a caller can read a number, a string or a boolean whichever
 * setter was used.
 */
package inform.agent.db.utils;

import inform.agent.db.types.SqlDataType;

/**
 * Значение параметра SQL-запроса с его типом; id - необязательный идентификатор (например, поля таблицы).
 */
public class SqlParameter {
	private int id;
	private SqlDataType type;
	private Object value;

	public SqlParameter() {
		this(SqlDataType.NULL);
	}

	public SqlParameter(SqlDataType type) {
		this.type = type;
	}

	public int getId() {
		return id;
	}

	public void setId(int id) {
		this.id = id;
	}

	public SqlDataType getType() {
		return type;
	}

	public boolean isNull() {
		return value == null;
	}

	/** NULL с сохранением типа */
	public void setNull() {
		value = null;
	}

	public void setNull(SqlDataType type) {
		this.type = type;
		value = null;
	}

	public void setDouble(double value) {
		type = SqlDataType.DOUBLE;
		this.value = value;
	}

	public void setString(String value) {
		type = SqlDataType.STRING;
		this.value = value;
	}

	public void setBoolean(boolean value) {
		type = SqlDataType.BOOLEAN;
		this.value = value;
	}

	/** @param value дата-время в формате DateTime */
	public void setDateTime(double value) {
		type = SqlDataType.DATE_TIME;
		this.value = value;
	}

	/** Числовое значение; NULL дает 0, логическое - 1/0 */
	public double getDouble() {
		// Numbers are widened and booleans give 1.0 or 0.0. Strings go through Double.parseDouble
		// and throw NumberFormatException if they are not numeric. Null gives 0.0.
		if (value instanceof Number)
			return ((Number) value).doubleValue();
		if (value instanceof Boolean)
			return (Boolean) value ? 1.0 : 0.0;
		if (value instanceof String)
			return Double.parseDouble((String) value);
		return 0.0;
	}

	public String getString() {
		return value == null ? null : value.toString();
	}

	public boolean getBoolean() {
		if (value instanceof Boolean)
			return (Boolean) value;
		// Any other value is true when its numeric value is nonzero, so the string "0.0" gives
		// false.
		return getDouble() != 0.0;
	}
}
