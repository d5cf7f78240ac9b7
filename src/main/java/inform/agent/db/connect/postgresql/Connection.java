/*
 * Connects to PostgreSQL with the URL that serverUrl builds from the descriptor and the
 * "jdbc:postgresql:" prefix. Schemes open as the base DbScheme, which chooses PostgreSQL index
 * objects and column types by the descriptor's database type.
 */
package inform.agent.db.connect.postgresql;

import inform.agent.db.connect.DatabaseConnection;
import inform.agent.db.connect.DatabaseDescriptor;
import inform.agent.db.schema.DbScheme;

import java.sql.DriverManager;
import java.sql.SQLException;

/**
 * Соединение с PostgreSQL через драйвер JDBC; URL - {@link DatabaseConnection#serverUrl}.
 */
public class Connection extends DatabaseConnection {

	public Connection(DatabaseDescriptor descriptor) throws SQLException {
		super(descriptor, DriverManager.getConnection(serverUrl(descriptor, "jdbc:postgresql:"), descriptor.getUserName(), descriptor.getPassword()));
	}

	@Override
	public DbScheme openScheme(String name) throws SQLException {
		return new DbScheme(this, connection.getMetaData(), name);
	}
}
