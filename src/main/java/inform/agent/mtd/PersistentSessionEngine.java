/*
 * Manages rows in the metabase persistent-sessions table: inserting a session at login, checking
 * that a session is still within its lifetime, updating the last login time and user agent, and
 * deleting a session. Each public method opens its own metabase connector, delegates to a do*
 * method that builds the SQL and commits or rolls back, and closes the connector in finally.
 * Failures are logged rather than thrown, except that removePersistentSession catches only
 * SQLException.
 */
package inform.agent.mtd;

import inform.adt.DateTime;
import inform.agent.Core;
import inform.agent.db.connect.Connector;
import inform.agent.db.connect.DatabaseCaps;
import inform.agent.db.connect.DatabaseConnection;
import inform.agent.db.connect.PreparedStatement;
import inform.agent.db.connect.ResultSet;
import inform.agent.mtd.nodes.UserNode;
import inform.agent.net.ClientLoginInfo;

import java.sql.SQLException;

public class PersistentSessionEngine
{

	/**
	 * Returns true only when the insert committed. Any Throwable from opening the connection or
	 * from the insert is logged and turns into false.
	 */
	public static boolean initPersistentSession(ClientLoginInfo loginInfo, String userAgent)
	{
		boolean ok = false;
		Connector.Metabase mdb = new Connector.Metabase();
		try
		{
			ok = doInitPersistentSession(mdb.connection(), loginInfo, userAgent);
		}
		catch (Throwable e)
		{
			Core.logger.error("Couldn't initiate persistent session for {} ({}): {}", loginInfo.userName, userAgent, e.toString());
		}
		finally
		{
			try
			{
				mdb.close();
			}
			catch (SQLException e)
			{
				Core.logger.error("Couldn't close connector while init persistent session for {} ({})", loginInfo.userName, userAgent);
			}
		}
		if (!ok)
			Core.logger.error("Couldn't initiate persistent session for {} ({})", loginInfo.userName, userAgent);
		return ok;
	}

	// при ошибке возвращает null
	public static UserNode syncLoginInfoAndGetUserNode(ClientLoginInfo loginInfo)
	{
		// A session id of zero is treated as "no persistent session", so callers must only come
		// here with a real id.
		assert loginInfo.persistentSessionId != 0.0d;

		UserNode userNode = null;
		Connector.Metabase mdb = new Connector.Metabase();
		try
		{
			userNode = doSyncLoginInfoAndGetUserNode(mdb.connection(), loginInfo);
		}
		catch (Throwable e)
		{
			Core.logger.error("Error while sync LoginInfo with PersistentSession {}, user {}: {}",
					Double.toString(loginInfo.persistentSessionId), Double.toString(loginInfo.userId), e.toString());
		}
		finally
		{
			try
			{
				mdb.close();
			}
			catch (SQLException e)
			{
				Core.logger.error("Error closing connector while sync LoginInfo with PersistentSession {}, user {}: {}",
						Double.toString(loginInfo.persistentSessionId), Double.toString(loginInfo.userId), e.toString());
			}
		}
		return userNode;
	}
	/**
	 * Looks up the row by ID whose CREATION_TIME is newer than the lifetime cutoff. When a row
	 * matches, it fills userId, persistentSessionH1 and userName into loginInfo. No row yields
	 * null, and a row whose user node is missing throws SQLException.
	 */
	private static UserNode doSyncLoginInfoAndGetUserNode(DatabaseConnection connection, ClientLoginInfo loginInfo) throws SQLException
	{
		UserNode userNode = null;
		PreparedStatement statement = connection.prepareStatement("PersistentSessionEngine.Select", SELECT_USER_ID_HASH_SQL);
		try
		{
			statement.setDouble(1, loginInfo.persistentSessionId);
			// DateTime values are in days, so the lifetime in seconds is divided by 86400. For
			// example, 34,560,000 / 86400.0 = 400.0 days before now.
			statement.setDateTime(2, DateTime.currentDateTime() - SESSION_MAX_LIFETIME_SECONDS / 86400.0);
			ResultSet resultSet = statement.executeQuery(connection.getSSContext());
			if (resultSet.next())
			{
				try
				{
					loginInfo.userId = resultSet.getAsDouble(1);
					loginInfo.persistentSessionH1 = resultSet.getBlobBytes(2);
					userNode = MtdEngine.getUserNode(loginInfo.userId);
					if (null == userNode)
						throw new SQLException("Sync LoginInfo With PersistentSession failed, no userNode with id "
								+ loginInfo.userId);
					else
						loginInfo.userName = userNode.getName();
				}
				finally
				{
					// The result set is closed even when the user node lookup throws, so the
					// exception reaches the caller without leaking it.
					resultSet.close();
				}
			}
		}
		finally
		{
			statement.close();
		}

		return userNode;
	}

	/**
	 * Both timestamp columns use the database's own current-datetime expression inlined into the
	 * SQL, so they come from the database clock rather than the server. The parameters are 1 ID, 2
	 * USER_ID, 3 HASH1 and 4 the truncated user agent.
	 */
	private static boolean doInitPersistentSession(DatabaseConnection connection, ClientLoginInfo loginInfo, String userAgent) throws SQLException
	{
		DatabaseCaps dbCaps = connection.getDescriptor().getDatabaseType().caps();

		StringBuilder sql = new StringBuilder();
		sql.append("INSERT INTO ").append(MetadataNodeReader.mtdPersistentSessionsTableName).append(" (")
				.append("ID").append(COMMA)
				.append("USER_ID").append(COMMA)
				.append("HASH1").append(COMMA)
				.append("CREATION_TIME").append(COMMA)
				.append("LAST_LOGIN_TIME").append(COMMA)
				.append("LAST_USER_AGENT").append(") VALUES (?, ?, ?")
				.append(COMMA).append(dbCaps.currentDateTime()).append(COMMA).append(dbCaps.currentDateTime())
				.append(COMMA).append("?)");

		PreparedStatement pStatement = connection.prepareStatement("PersistentSessionEngine.insertLock",
				sql.toString());
		try
		{
			pStatement.setDouble(1, loginInfo.persistentSessionId);
			pStatement.setDouble(2, loginInfo.userId);
			pStatement.setBlob(3, loginInfo.persistentSessionH1);
			pStatement.setString(4, ensureUserAgentLength(userAgent));

			// The commit follows the update directly. On SQLException the transaction is rolled
			// back and false is returned, and a failing rollback is only logged.
			try
			{
				pStatement.executeUpdate(connection.getSSContext());
				connection.commit();
			}
			catch (SQLException e)
			{
				// при ошибке откатываем транзакцию
				Core.logger.error(null, e);
				try
				{
					connection.rollback();
				}
				catch (Throwable x)
				{
					Core.logger.error(null, x);
				}
				return false;
			}
		}
		finally
		{
			pStatement.close();
		}

		return true;
	}

	/**
	 * Failure leaves the row unchanged and is only logged, so callers get no signal.
	 */
	public static void updatePersistentSessionOnLogin(double persistentSessionId, String userAgent)
	{
		boolean ok = false;
		Connector.Metabase connector = new Connector.Metabase();

		try
		{
			ok = doUpdatePersistentSessionOnLogin(connector.connection(), persistentSessionId, userAgent);
		}
		catch (Throwable e)
		{
			Core.logger.error("Couldn't update persistent session on login {} ({}): {}",
					Double.toString(persistentSessionId), userAgent, e.toString());
		}
		finally
		{
			try
			{
				connector.close();
			}
			catch (SQLException e)
			{
				Core.logger.error("Couldn't close connector while updating persistent session on login {} ({}): {}",
						Double.toString(persistentSessionId), userAgent, e.toString());
			}
		}

		if (!ok)
			Core.logger.error("Couldn't update persistent session on login {} ({})",
					Double.toString(persistentSessionId), userAgent);
	}

	/**
	 * Sets LAST_LOGIN_TIME to the database's current time. The parameter order is 1 user agent,
	 * then 2 ID. An ID that matches no row still commits and returns true.
	 */
	private static boolean doUpdatePersistentSessionOnLogin(DatabaseConnection connection, double persistentSessionId, String userAgent) throws SQLException
	{
		DatabaseCaps dbCaps = connection.getDescriptor().getDatabaseType().caps();

		StringBuilder sql = new StringBuilder();
		sql.append("UPDATE ")
				.append(MetadataNodeReader.mtdPersistentSessionsTableName)
				.append(" SET ")
				.append("LAST_LOGIN_TIME").append('=').append(dbCaps.currentDateTime()).append(COMMA)
				.append("LAST_USER_AGENT").append('=').append('?')
				.append(" WHERE ")
				.append("ID").append("=?");

		PreparedStatement statement =
				connection.prepareStatement("PersistentSessionEngine.UpdateLock", sql.toString());
		try
		{
			statement.setString(1, ensureUserAgentLength(userAgent));
			statement.setDouble(2, persistentSessionId);
			try
			{
				statement.executeUpdate(connection.getSSContext());
				connection.commit();
			}
			catch (SQLException e)
			{
				// при ошибке откатываем транзакцию
				Core.logger.error(null, e);
				try
				{
					connection.rollback();
				}
				catch (Throwable x)
				{
					Core.logger.error(null, x);
				}
				return false;
			}
		}
		finally
		{
			statement.close();
		}
		return true;
	}

	/**
	 * Only SQLException is caught here, so other exceptions propagate to the caller once the
	 * connector is closed.
	 */
	public static void removePersistentSession(double persistentSessionId)
	{
		boolean ok = false;
		Connector.Metabase connector = new Connector.Metabase();

		try
		{
			ok = doRemovePersistentSession(connector.connection(), persistentSessionId);
		}
		catch (SQLException e)
		{
			Core.logger.error("Couldn't remove persistent session for {} ", e.getMessage());
		}
		finally
		{
			try
			{
				connector.close();
			}
			catch (SQLException e)
			{
				Core.logger.error("Error closing connector while removing persistent session for {} ",
						Double.toString(persistentSessionId));
			}
		}

		if (!ok)
			Core.logger.error("Couldn't remove persistent session for {} ", Double.toString(persistentSessionId));
	}

	/**
	 * Public so a caller can delete through its own connection. It commits or rolls back that
	 * connection itself.
	 */
	public static boolean doRemovePersistentSession(DatabaseConnection connection, double persistentSessionId) throws SQLException
	{
		StringBuilder sql = new StringBuilder();
		sql.append("DELETE FROM ")
				.append(MetadataNodeReader.mtdPersistentSessionsTableName)
				.append(" WHERE ")
				.append("ID")
				.append("=?");

		PreparedStatement statement =
				connection.prepareStatement("PersistentSessionEngine.UpdateLock", sql.toString());
		try
		{
			statement.setDouble(1, persistentSessionId);
			try
			{
				statement.executeUpdate(connection.getSSContext());
				connection.commit();
			}
			catch (SQLException e)
			{
				// при ошибке откатываем транзакцию
				Core.logger.error(null, e);
				try
				{
					connection.rollback();
				}
				catch (Throwable x)
				{
					Core.logger.error(null, x);
				}
				return false;
			}
		}
		finally
		{
			statement.close();
		}
		return true;
	}



	/**
	 * Keeps the stored agent within 512 characters: a 600-character value becomes its first 512. A
	 * null value throws NullPointerException.
	 */
	private static String ensureUserAgentLength(String userAgent)
	{
		if (userAgent.length() > 512)
			return userAgent.substring(0, 512);
		else
			return userAgent;
	}

	/**
	 * 400 * 24 * 3600 = 34,560,000 seconds, which fits in an int.
	 */
	public static final int SESSION_MAX_LIFETIME_SECONDS = 400 * 24 * 3600; //todo move to settings //400 дней
	private static final String COMMA = ", ";
	/**
	 * The second parameter is the creation-time cutoff, so rows created before it are treated as
	 * expired.
	 */
	private static final String SELECT_USER_ID_HASH_SQL =
			"SELECT " + "USER_ID" + COMMA
					+ "HASH1" + " FROM "
					+ MetadataNodeReader.mtdPersistentSessionsTableName + " WHERE "
					+ "ID" + "=? AND " + "CREATION_TIME" + ">?";


}
