package inform.agent.db.connect;

import inform.agent.scripts.SSContext;

import java.sql.SQLException;

/**
 * Выражение для выполнения произвольного SQL без параметров (DDL при реструктуризации).
 */
public class Statement extends AbstractStatement {

	Statement(DatabaseConnection connection, java.sql.Statement statement) {
		super(connection, statement);
	}

	/** @return число измененных записей (0 для DDL) */
	public int executeUpdate(SSContext ssContext, String sql) throws SQLException {
		return run(ssContext, sql, true, () -> statement.executeUpdate(sql));
	}
}
