package inform.agent.db.connect.mssql;

import inform.agent.db.connect.DatabaseConnection;
import inform.agent.db.connect.DatabaseDescriptor;
import inform.agent.db.schema.DbScheme;

import java.sql.DriverManager;
import java.sql.SQLException;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

/**
 * Соединение с MS SQL Server (и InSQL) через драйвер JDBC Microsoft (драйвер должен быть в classpath).
 * Сервер - "//хост[:порт][/база]" или имя источника ODBC, которое приводится к такому виду;
 * URL JDBC, если задан, используется как есть.
 */
public class Connection extends DatabaseConnection {
	private static final Pattern RG_URL = Pattern.compile("//([^/]+)(?:/(.+))?");

	public Connection(DatabaseDescriptor descriptor) throws SQLException {
		super(descriptor, DriverManager.getConnection(url(descriptor), descriptor.getUserName(), descriptor.getPassword()));
	}

	private static String url(DatabaseDescriptor descriptor) {
		String server = serverUrl(descriptor, "");
		if (server.startsWith("jdbc:"))
			return server;
		// //host:port/db -> jdbc:sqlserver://host:port;databaseName=db
		Matcher m = RG_URL.matcher(server);
		if (!m.matches())
			return "jdbc:sqlserver:" + server;
		String url = "jdbc:sqlserver://" + m.group(1);
		return m.group(2) == null ? url : url + ";databaseName=" + m.group(2);
	}

	@Override
	public DbScheme openScheme(String name) throws SQLException {
		return new DbScheme(this, connection.getMetaData(), name);
	}
}
