package inform.agent.db.connect.odbc;

import inform.adt.Strings;
import inform.agent.db.connect.DatabaseConnection;
import inform.agent.db.connect.DatabaseDescriptor;
import inform.agent.db.schema.DbScheme;

import java.sql.DriverManager;
import java.sql.SQLException;

/**
 * Соединение с источником данных ODBC (сервер - имя DSN) через мост JDBC-ODBC "jdbc:odbc:",
 * который должен быть в classpath; URL JDBC, если задан, используется как есть.
 */
public class Connection extends DatabaseConnection {

	public Connection(DatabaseDescriptor descriptor) throws SQLException {
		super(descriptor, DriverManager.getConnection(url(descriptor), descriptor.getUserName(), descriptor.getPassword()));
	}

	private static String url(DatabaseDescriptor descriptor) {
		if (!Strings.isVoid(descriptor.getJdbcUrl()))
			return descriptor.getJdbcUrl();
		String server = descriptor.getServer();
		return server.startsWith("jdbc:") ? server : "jdbc:odbc:" + server;
	}

	@Override
	public DbScheme openScheme(String name) throws SQLException {
		return new DbScheme(this, connection.getMetaData(), name);
	}
}
