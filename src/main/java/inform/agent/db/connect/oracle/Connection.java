package inform.agent.db.connect.oracle;

import inform.adt.Strings;
import inform.agent.db.connect.DatabaseConnection;
import inform.agent.db.connect.DatabaseDescriptor;
import inform.agent.db.schema.DbScheme;
import inform.agent.db.connect.oracle.schema.Scheme;

import java.sql.DriverManager;
import java.sql.SQLException;

/**
 * Соединение с Oracle через тонкий драйвер JDBC (драйвер должен быть в classpath).
 * Сервер - имя TNS или "host:port/service"; URL JDBC, если задан, используется как есть.
 */
public class Connection extends DatabaseConnection {

	public Connection(DatabaseDescriptor descriptor) throws SQLException {
		super(descriptor, DriverManager.getConnection(url(descriptor), descriptor.getUserName(), descriptor.getPassword()));
	}

	private static String url(DatabaseDescriptor descriptor) {
		if (!Strings.isVoid(descriptor.getJdbcUrl()))
			return descriptor.getJdbcUrl();
		String server = descriptor.getServer();
		return server.startsWith("jdbc:") ? server : "jdbc:oracle:thin:@" + server;
	}

	@Override
	public DbScheme openScheme(String name) throws SQLException {
		return new Scheme(name, this, connection.getMetaData());
	}
}
