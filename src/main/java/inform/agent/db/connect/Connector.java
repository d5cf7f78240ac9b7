package inform.agent.db.connect;

import java.sql.SQLException;

/**
 * Определяет API по работе с соединением.
 * Реализация лениво устанавливает соединение при запросе, кеширует до явного закрытия
 * @see Connector.Lazy
 */

public interface Connector {
	/**
	 * Возвращает соединение с БД, создавая его при необходимости
	 *
	 * @return - соединение с БД
	 * @throws SQLException - ошибка получения соединения
	 */
	DatabaseConnection connection() throws SQLException;

	/**
	 * Фиксирует транзакцию соединения.
	 */
	void commit() throws SQLException;

	/**
	 * Пометить подключение как только для чтения
	 */
	void markAsReadonly() throws IllegalStateException;

	/**
	 * Конкретизирует реализацию для отложенного соединения
	 */
	public abstract class Lazy
			implements Connector {
		protected DatabaseConnection connection;
		/**
		 * Remembered so that a connection opened later is also marked read-only. It is never
		 * cleared, so it survives close and reconnect.
		 */
		private boolean readonly;

		@Override
		public DatabaseConnection connection() throws SQLException {
			// Connects once and reuses the result until a subclass resets the field.
			if (connection == null) {
				connection = connect();
				if (readonly) {
					connection.markAsReadonly();
				}
			}
			return connection;
		}

		/**
		 * коммит созданного подключения
		 */
		@Override
		public void commit() throws SQLException {
			// Does not open a connection just to commit. If there is no connection, there is
			// nothing to do.
			if (connection != null) {
				connection.commit();
			}
		}

		/**
		 * Если соединение еще не установлено,
		 * то флаг "только для чтения" будет применён при его установке
		 */
		@Override
		public void markAsReadonly() throws IllegalStateException {
			readonly = true;
			if (connection != null) {
				connection.markAsReadonly();
			}
		}

		/**
		 * Устанавливает соединение с БД
		 */
		protected abstract DatabaseConnection connect()
				throws SQLException;
	}

	public class Metabase
			extends Lazy implements AutoCloseable {
		private final String who;

		public Metabase(String who) {
			this.who = who;
		}

		public Metabase() {
			this("MetabaseLazyConnector");
		}

		/**
		 * закрываем подключение
		 */
		@Override
		public void close() throws SQLException {
			if (connection != null) {
				connection.close();
				// Clearing the field makes the next connection() call open a new connection.
				connection = null;
			}
		}

		/**
		 * Устанавливает привилегированное соединение с метабазой
		 */
		@Override
		protected DatabaseConnection connect() throws SQLException {
			return DatabaseDescriptor.getMetabase().connectPrivileged(who);
		}
	}
}
