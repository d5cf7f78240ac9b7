package inform.agent.db.types;

import java.sql.Types;

/**
 * Тип значения параметра SQL-запроса и соответствующий ему тип JDBC.
 */
public enum SqlDataType {
	NULL(Types.NULL),
	INTEGER(Types.INTEGER),
	DOUBLE(Types.DOUBLE),
	BOOLEAN(Types.BOOLEAN),
	STRING(Types.VARCHAR),
	NSTRING(Types.NVARCHAR),
	DATE_TIME(Types.TIMESTAMP),    // дата-время в формате DateTime (double)
	TIMESTAMP(Types.TIMESTAMP),    // java.sql.Timestamp
	BLOB(Types.LONGVARBINARY),
	GEOMETRY(Types.STRUCT);

	private final int jdbcType;

	SqlDataType(int jdbcType) {
		this.jdbcType = jdbcType;
	}

	/** Тип java.sql.Types для setNull */
	public int jdbcType() {
		return jdbcType;
	}
}
