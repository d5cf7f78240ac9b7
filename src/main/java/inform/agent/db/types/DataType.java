/*
 * Pairs each field type with the numeric id kept in metadata and with the SqlDataType used for SQL
 * parameters; several types such as INTERVAL, DIRECTORY and BIG_NUMBER are bound as DOUBLE, while
 * NONE and VARIANT map to NULL.
 */
package inform.agent.db.types;

/**
 * Тип поля таблицы; числовой идентификатор хранится в метаданных (см. DItem.DATA_TYPE_*).
 */
public enum DataType {
	PRIMARY_KEY(-1, SqlDataType.DOUBLE),
	NONE(0, SqlDataType.NULL),
	INTEGER(1, SqlDataType.INTEGER),
	FLOAT(2, SqlDataType.DOUBLE),
	STRING(3, SqlDataType.STRING),
	DATE_TIME(4, SqlDataType.DATE_TIME),
	INTERVAL(5, SqlDataType.DOUBLE),
	DIRECTORY(6, SqlDataType.DOUBLE),
	BOOLEAN(7, SqlDataType.BOOLEAN),
	BLOB(8, SqlDataType.BLOB),
	FILE(9, SqlDataType.STRING),
	METATREE_NODE(10, SqlDataType.DOUBLE),
	VARIANT(11, SqlDataType.NULL),
	BIG_NUMBER(12, SqlDataType.DOUBLE),
	UNICODE(13, SqlDataType.NSTRING),
	GEOMETRY(14, SqlDataType.GEOMETRY);

	private final int id;
	private final SqlDataType sqlType;

	DataType(int id, SqlDataType sqlType) {
		this.id = id;
		this.sqlType = sqlType;
	}

	public int toInt() {
		return id;
	}

	public SqlDataType toSqlDataType() {
		return sqlType;
	}

	/** Тип по идентификатору; неизвестный идентификатор дает NONE */
	public static DataType getDataTypeById(int id) {
		// Linear search by id; an unknown id such as 99 gives NONE, the same as id 0, so the two
		// cannot be told apart.
		for (DataType t : values())
			if (t.id == id)
				return t;
		return NONE;
	}
}
