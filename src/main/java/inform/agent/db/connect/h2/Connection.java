package inform.agent.db.connect.h2;

import inform.adt.Strings;
import inform.agent.db.connect.DatabaseConnection;
import inform.agent.db.connect.DatabaseDescriptor;
import inform.agent.db.schema.DbScheme;

import java.io.File;
import java.sql.DriverManager;
import java.sql.SQLException;

/**
 * Соединение с H2 через встроенный драйвер. Сервер - имя базы H2: "mem:имя" (в памяти), "tcp://...", "file:путь"
 * или путь к файлам базы (относительный путь - от рабочего каталога); URL JDBC, если задан, используется как есть.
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
		if (server.startsWith("mem:")) {
			// база в памяти живет, пока открыто хоть одно соединение; пул закрывает соединения - держим до выхода
			return server.contains("DB_CLOSE_DELAY") ? "jdbc:h2:" + server : "jdbc:h2:" + server + ";DB_CLOSE_DELAY=-1";
		}
		// путь без префикса (file:, tcp:...): H2 не принимает путь, неявно относительный рабочего каталога
		if (server.indexOf(':') < 0 && !server.startsWith("~") && !server.startsWith(".") && !new File(server).isAbsolute())
			server = "./" + server;
		// базу в файле закрывает пул агента при остановке, а не обработчик завершения H2, пока агент ею еще пользуется
		if (!server.startsWith("tcp:") && !server.startsWith("ssl:") && !server.contains("DB_CLOSE_ON_EXIT"))
			server += ";DB_CLOSE_ON_EXIT=FALSE";
		return "jdbc:h2:" + server;
	}

	@Override
	public DbScheme openScheme(String name) throws SQLException {
		return new DbScheme(this, connection.getMetaData(), name);
	}
}
