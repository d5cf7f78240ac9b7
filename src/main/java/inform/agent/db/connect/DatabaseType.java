/*
 * Lists the supported DBMS kinds, each tied to a capability set and a short name; get maps a
 * numeric id to a constant by its ordinal, so the declaration order fixes every id.
 */
package inform.agent.db.connect;

import inform.agent.Core;
import inform.agent.db.types.SqlDataType;

//////////////////// Тип субд ////////////////////
/**
 * Тип СУБД; порядковый номер значения используется как идентификатор типа (см. {@link #get(int)})
 */
public enum DatabaseType {
	INTERBASE(DatabaseCaps.ODBC),    		// интербейз
	ODBC(DatabaseCaps.ODBC),          		// ODBC
	ORACLE_ODBC(DatabaseCaps.ORACLE), 		// Oracle через ODBC
	MSSQL_ODBC(DatabaseCaps.MSSQL),    		// MSSQL через ODBC
	/**
	 * METABASE has no caps of its own and reports those of whatever type the configured metadata
	 * database kind maps to through get.
	 */
	METABASE(null) {
		@Override
		public DatabaseCaps caps() {
			return DatabaseType.get(Core.getMetadataDBKind()).caps;
		}
	},
	INSQL_ODBC(DatabaseCaps.MSSQL),    		// InSQL через ODBC
	/**
	 * Only ORACLE and POSTGRESQL get a separate short name; the rest use their constant name.
	 */
	ORACLE(DatabaseCaps.ORACLE, "ORA"),     // Oracle
	JDBC(DatabaseCaps.JDBC),         		// общий тип JDBC
	POSTGRESQL(DatabaseCaps.POSTGRESQL, "PGSQL"), // постгрес
	MYSQL(DatabaseCaps.MYSQL),          			// MySQL
	H2(DatabaseCaps.H2);              		// H2

	/**
	 * Lies outside 0..values().length-1, so get rejects it with IllegalArgumentException.
	 */
	public static final int UNASSIGNED = -500;                    // параметр для несуществующего типа бд

	private final DatabaseCaps caps;
	private final String shortName;

	DatabaseType(DatabaseCaps caps) {
		this.caps = caps;
		this.shortName = this.name();
	}

	DatabaseType(DatabaseCaps caps, String shortName) {
		this.caps = caps;
		this.shortName = shortName;
	}

	public String shortName() {
		return shortName;
	}

	public DatabaseCaps caps() {
		return caps;
	}

	/**
	 * For example, get(6) returns ORACLE and get(11) throws, since there are eleven constants.
	 */
	public static DatabaseType get(int id) {
		DatabaseType[] values = values();
		if (id >= 0 && id < values.length) {
			return values[id];
		}
		throw new IllegalArgumentException("Unknown database type: " + id);
	}

	public static DatabaseType getMetabaseType() {
		return get(Core.getMetadataDBKind());
	}

	public boolean isOracle() {
		return this == ORACLE || this == ORACLE_ODBC;
	}

	public boolean useUserScheme() {
		return this == ORACLE || this == ORACLE_ODBC || this == POSTGRESQL;
	}

	@Override
	public String toString() {
		return this.name();
	}

	public static class FunctionArgument {
		public Object value;
		public SqlDataType sqlType;
		public boolean inlined;
	}
}
