/*
 * Opens a JDBC connection for any database described by a descriptor. If a driver class is named,
 * it is loaded first, and a missing class becomes an SQLException. The connection then uses the
 * descriptor's JDBC URL, or the server field when that URL is empty. Schemes use the base DbScheme
 * over JDBC metadata.
 */
package inform.agent.db.connect.generic;

import inform.adt.Strings;
import inform.agent.db.connect.DatabaseConnection;
import inform.agent.db.connect.DatabaseDescriptor;
import inform.agent.db.schema.DbScheme;

import java.sql.DriverManager;
import java.sql.SQLException;

/**
 * Соединение с произвольной СУБД через JDBC: URL JDBC из описания БД (если не задан - сервер),
 * класс драйвера, если задан, загружается перед подключением.
 */
public class Connection extends DatabaseConnection {

	public Connection(DatabaseDescriptor descriptor) throws SQLException {
		super(descriptor, open(descriptor));
	}

	private static java.sql.Connection open(DatabaseDescriptor descriptor) throws SQLException {
		String driver = descriptor.getJdbcDriver();
		if (!Strings.isVoid(driver))
			try {
				Class.forName(driver);
			} catch (ClassNotFoundException e) {
				throw new SQLException("JDBC driver not found: " + driver, e);
			}
		String url = descriptor.getJdbcUrl();
		if (Strings.isVoid(url))
			url = descriptor.getServer();
		return DriverManager.getConnection(url, descriptor.getUserName(), descriptor.getPassword());
	}

	@Override
	public DbScheme openScheme(String name) throws SQLException {
		return new DbScheme(this, connection.getMetaData(), name);
	}
}
