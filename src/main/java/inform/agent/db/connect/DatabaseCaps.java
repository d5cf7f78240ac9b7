package inform.agent.db.connect;

/**
 * Особенности диалекта SQL конкретной СУБД: текущее время, разность дат,
 * ограничение числа строк выборки, длина больших объектов.
 */
public class DatabaseCaps {
	private enum Limit {
		NONE,    // ограничение не поддерживается
		TOP,     // select TOP n ...
		LIMIT,   // ... LIMIT n
		ROWNUM   // select * from (...) where ROWNUM <= n
	}

	public static final DatabaseCaps ODBC = new DatabaseCaps("CURRENT_TIMESTAMP",
			"{fn TIMESTAMPDIFF(SQL_TSI_SECOND, %2$s, %1$s)}/86400.0", Limit.NONE, "OCTET_LENGTH");
	public static final DatabaseCaps ORACLE = new DatabaseCaps("SYSDATE",
			"(%1$s - %2$s)", Limit.ROWNUM, "DBMS_LOB.GETLENGTH");
	public static final DatabaseCaps MSSQL = new DatabaseCaps("GETDATE()",
			"DATEDIFF(SECOND, %2$s, %1$s)/86400.0", Limit.TOP, "DATALENGTH");
	public static final DatabaseCaps JDBC = new DatabaseCaps("CURRENT_TIMESTAMP",
			"{fn TIMESTAMPDIFF(SQL_TSI_SECOND, %2$s, %1$s)}/86400.0", Limit.NONE, "OCTET_LENGTH");
	public static final DatabaseCaps POSTGRESQL = new DatabaseCaps("LOCALTIMESTAMP",
			"(EXTRACT(EPOCH FROM (%1$s - %2$s))/86400.0)", Limit.LIMIT, "LENGTH");
	public static final DatabaseCaps MYSQL = new DatabaseCaps("NOW()",
			"TIMESTAMPDIFF(SECOND, %2$s, %1$s)/86400.0", Limit.LIMIT, "LENGTH");
	public static final DatabaseCaps H2 = new DatabaseCaps("LOCALTIMESTAMP",
			"DATEDIFF('SECOND', %2$s, %1$s)/86400.0", Limit.LIMIT, "OCTET_LENGTH");

	/** функция длины BLOB/CLOB в байтах (символах) */
	public final String blobLengthFunction;

	private final String currentDateTime;
	private final String daysBetweenFormat;
	private final Limit limit;

	private DatabaseCaps(String currentDateTime, String daysBetweenFormat, Limit limit, String blobLengthFunction) {
		this.currentDateTime = currentDateTime;
		this.daysBetweenFormat = daysBetweenFormat;
		this.limit = limit;
		this.blobLengthFunction = blobLengthFunction;
	}

	/** SQL-выражение текущего времени сервера БД */
	public String currentDateTime() {
		return currentDateTime;
	}

	/** Дописывает выражение "число дней (дробное) от from до to", т.е. to - from */
	public void daysBetween(StringBuilder sql, String to, String from) {
		sql.append(String.format(daysBetweenFormat, to, from));
	}

	/** Дописывает начало ограничения числа строк (сразу после select) */
	public void fetchLimitBeginning(int count, StringBuilder sql) {
		if (limit == Limit.TOP)
			sql.append("TOP ").append(count).append(' ');
	}

	/** Завершает ограничение числа строк; может вернуть новый текст, обрамляющий запрос */
	public StringBuilder fetchLimitEnding(int count, StringBuilder sql) {
		switch (limit) {
		case LIMIT:
			return sql.append(" LIMIT ").append(count);
		case ROWNUM:
			return new StringBuilder("select * from (").append(sql).append(") where ROWNUM <= ").append(count);
		default:
			return sql;
		}
	}
}
