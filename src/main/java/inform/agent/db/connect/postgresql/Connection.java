package inform.agent.db.connect.postgresql;

import inform.adt.Strings;
import inform.agent.Core;
import inform.agent.db.connect.DatabaseConnection;
import inform.agent.db.connect.DatabaseDescriptor;
import inform.agent.db.schema.DbScheme;

import java.sql.DriverManager;
import java.sql.SQLException;

/**
 * Соединение с PostgreSQL через драйвер JDBC. Сервер - "//хост[:порт]/база", "хост[:порт]/база"
 * или имя источника ODBC; URL JDBC, если задан, используется как есть.
 */
public class Connection extends DatabaseConnection {

	public Connection(DatabaseDescriptor descriptor) throws SQLException {
		super(descriptor, DriverManager.getConnection(url(descriptor), descriptor.getUserName(), descriptor.getPassword()));
	}

	private static String url(DatabaseDescriptor descriptor) {
		if (!Strings.isVoid(descriptor.getJdbcUrl()))
			return descriptor.getJdbcUrl();
		String server = descriptor.getServer();
		if (server.startsWith("jdbc:"))
			return server;
		if (!server.startsWith("//")) {
			String url = Core.odbcDSNtoURL(server);
			server = Strings.isVoid(url) ? "//" + server : url;
		}
		return "jdbc:postgresql:" + server;
	}

	@Override
	public DbScheme openScheme(String name) throws SQLException {
		return new DbScheme(this, connection.getMetaData(), name);
	}
}
