/*
 * Holds the SQL text, its positional parameters and an optional table descriptor for a single
 * statement. prepare builds a PreparedStatement on the given connection. Each execute method then
 * owns that statement: executeUpdate always closes it, while executeQuery hands it to the returned
 * ClosableResult.
 */
package inform.agent.db.utils;

import inform.agent.db.ClosableResult;
import inform.agent.db.TableDescriptor;
import inform.agent.db.connect.DatabaseConnection;
import inform.agent.db.connect.PreparedStatement;
import inform.agent.scripts.SSContext;

import java.sql.SQLException;

/**
 * SQL-команда: текст и параметры, выполняемые на заданном соединении.
 */
public class SqlCommand {
	public SqlStringBuilder sqlText = new SqlStringBuilder();
	public final SqlParameterList params = new SqlParameterList();
	private TableDescriptor table;

	public void setTableDescriptor(TableDescriptor table) {
		this.table = table;
	}

	private PreparedStatement prepare(DatabaseConnection connection) throws SQLException {
		PreparedStatement statement = connection.prepareStatement("SqlCommand", sqlText.toString());
		try {
			if (table != null)
				statement.setTableDesc(table);
			// List index i is bound to JDBC parameter i + 1, since parameters are numbered from 1.
			for (int i = 0; i < params.size(); i++)
				statement.setParameter(i + 1, params.get(i));
			return statement;
		} catch (SQLException | RuntimeException e) {
			// On any failure while binding, the statement is closed before the exception is
			// rethrown, so the caller never receives a half-prepared statement.
			statement.close();
			throw e;
		}
	}

	/** Выполняет запрос; результат закрывается вместе с выражением */
	public ClosableResult executeQuery(SSContext ssContext, DatabaseConnection connection) throws SQLException {
		PreparedStatement statement = prepare(connection);
		try {
			return new ClosableResult(statement, statement.executeQuery(ssContext));
		} catch (SQLException | RuntimeException e) {
			// The statement is closed here only if running the query fails.
			statement.close();
			throw e;
		}
	}

	/** @return число измененных записей */
	public int executeUpdate(SSContext ssContext, DatabaseConnection connection) throws SQLException {
		PreparedStatement statement = prepare(connection);
		try {
			return statement.executeUpdate(ssContext);
		} finally {
			// The statement is closed whether the update succeeds or throws.
			statement.close();
		}
	}
}
