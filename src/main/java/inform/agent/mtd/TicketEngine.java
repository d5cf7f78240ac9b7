/*
 * Issues short-lived tickets stored as rows in the metabase tickets table, each bound to a node,
 * op code, user, session, client IP and a random key. getNewTicket builds a Ticket from the
 * client, advances a call counter and inserts the row. findTicket returns the newest matching row
 * younger than the expire interval. deleteExpireAndObsoleteTickets removes one ticket id and, when
 * a flag is set, every row older than the obsolete interval. The counter is created on the first
 * getNewTicket call, and that first call and every eighth call set the flag that the next delete
 * consumes.
 */
package inform.agent.mtd;

import inform.adt.taggedio.TaggedWriter;
import inform.agent.Core;
import inform.agent.db.connect.Connector;
import inform.agent.db.connect.DatabaseCaps;
import inform.agent.db.connect.DatabaseConnection;
import inform.agent.db.connect.DatabaseType;
import inform.agent.db.connect.PreparedStatement;
import inform.agent.db.connect.ResultSet;
import inform.agent.net.Client;

import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;
import java.security.SecureRandom;
import java.sql.SQLException;
import java.util.ArrayList;
import java.util.concurrent.atomic.AtomicInteger;

public class TicketEngine {
	public static final int TICKET_EXPIRE_INTERVAL_SENONDS = 60;  // one Minute
	public static final double TICKET_EXPIRE_INTERVAL = 0.0006944444444444445;  // one minute in days
	public static final int TICKET_OBSOLETE_INTERVAL_SENONDS = 30 * 60;   // thirty minutes
	public static final double TICKET_OBSOLETE_INTERVAL = 0.020833333333333332;  // thirty minutes in days
	public static final int TICKET_DELETE_COUNTER = 8;   // each 8 calls

	public static final int OPEN_NODE_CODE = 1;

	public static class Ticket {

		private final double _nodeId;
		private final String _ipAddress;
		private final int _opCode;
		private final double _userId;
		private final double _sessionId;
		private String _key;

		/**
		 * Client IP, user and session are captured here; the key is only computed later in insert.
		 */
		Ticket(double nodeId, int code, Client client) {
			_nodeId = nodeId;
			_ipAddress = client.getSession().socketAddress().getAddress().getHostAddress();
			_opCode = code;
			_userId = client.getUserId();
			_sessionId = client.getSessionId();
		}

		public boolean insert(DatabaseConnection connection) throws SQLException, NoSuchAlgorithmException {
			if (atomicInt == null)
				// lazy initializer has not run yet
				return false;

			DatabaseCaps caps = connection.getDescriptor().getDatabaseType().caps();
			String sql = 
				"insert into " + MetadataNodeReader.mtdTicketsTableName +
				" (" +
					"ID" + ", " +
					"IP_ADDRESS" + ", " +
					"OP_CODE" + ", " +
					"NODE_ID" + ", " +
					"USER_ID" + ", " +
					"SESSION_ID" + ", " +
					"KEY_VALUE" + ", " +
					"CREATION_TIME" +
				") " +
				"values (?, ?, ?, ?, ?, ?, ?," + caps.currentDateTime() + ")";
			// The generated id is both the row's primary key and the first input to the key
			// digest.
			double genID = Core.generateId();

			String message = String.valueOf(genID);
			// The key is an MD5 digest over the id's decimal text, the current counter value and
			// 16 random bytes. It is then base64-encoded with every '+' replaced by '_'.
			MessageDigest md5 = MessageDigest.getInstance("md5");
			md5.update(message.getBytes(TaggedWriter.ANSI));
			message = String.valueOf(atomicInt.intValue());
			md5.update(message.getBytes(TaggedWriter.ANSI));
			// unpredictable part of the key
			byte[] salt = new byte[16];
			secureRandom.nextBytes(salt);
			md5.update(salt);
			// The key is set before the row is written, so a failed insert still leaves it set,
			// but getNewTicket then discards the ticket.
			_key = Core.base64ToStr(md5.digest()).replaceAll("\\+", "_");

			PreparedStatement statement = connection.prepareStatement("TicketEngine.insertLock", sql);
			try {
				statement.setDouble(1, genID);
				statement.setString(2, _ipAddress);
				statement.setInt(3, _opCode);
				statement.setDouble(4, _nodeId);
				statement.setDouble(5, _userId);
				statement.setDouble(6, _sessionId);
				statement.setString(7, _key);

				// An SQL failure is logged, rolled back and reported as false rather than thrown,
				// and a failing rollback is also only logged. The statement is closed in every
				// case.
				try {
					statement.executeUpdate(connection.getSSContext());
					connection.commit();
				} catch (SQLException e) {
					Core.logger.error(null, e);
					try {
						connection.rollback();
						return false;
					} catch (Throwable ignore) {
						Core.logger.error(null, ignore);
						return false;
					}
				}
			} finally {
				statement.close();
			}

			return true;
		}

		public double getNodeId() {
			return _nodeId;
		}

		public String getIpAddress() {
			return _ipAddress;
		}

		public String getKey() {
			return _key;
		}

		public int getOpCode() {
			return _opCode;
		}

		public double getUserId() {
			return _userId;
		}

		public double getSessionId() {
			return _sessionId;
		}

	}

	/**
	 * Make a new Ticket
	 *
	 * @param nodeId -
	 * @param code - code of a ticket
	 * @param client -- A client object
	 *
	 * @return new Ticket if created or null if storing it fails
	 *
	 * @throws SQLException
	 * @throws NoSuchAlgorithmException
	 */
	public static synchronized Ticket getNewTicket(double nodeId, int code, Client client) throws SQLException, NoSuchAlgorithmException {
		// The class lock lets only one ticket be created at a time. The connector is closed even
		// on failure, and null is returned when insert reports false.
		Connector.Metabase connector = new Connector.Metabase();
		try {
        	Ticket ticket = new Ticket(nodeId, code, client);

        	// The counter is prepared first, so insert's null check passes and each call digests a
        	// new counter value.
        	prepareDeletingTickets();
        	if (!ticket.insert(connector.connection()))
        		return null;

        	return ticket;
		} finally {
       		connector.close();
		}
	}

	/**
	 * Find a ticket for a client for a key
	 *
	 * @param nodeId -
	 * @param code - code of a ticket
	 * @param key - the key of ticket
	 *
	 * @return a ArrayList with ticket ID and user ID, empty if ticket not found
	 *
	 * @throws SQLException
	 */
	public static ArrayList<Double> findTicket(double nodeId, int code, String key) throws SQLException {
		// A null or empty key returns an empty list without querying. A hit yields exactly two
		// values, ticket ID then USER_ID.
		ArrayList<Double> res = new ArrayList<Double>();

		if ((key == null) || key.isEmpty())
			return res;

		Connector.Metabase connector = new Connector.Metabase();
		try {
			DatabaseConnection connection = connector.connection();
			DatabaseCaps caps = connection.getDescriptor().getDatabaseType().caps();
			StringBuilder sql = new StringBuilder();
			sql.append("select ");
			caps.fetchLimitBeginning(1, sql);
			sql.append("ID").append(',').append("USER_ID");
			sql.append(" from ").append(MetadataNodeReader.mtdTicketsTableName);
			sql.append(" where ").append("NODE_ID").append("=?");
			sql.append(" and ").append("OP_CODE").append("=?");
			sql.append(" and ").append("KEY_VALUE").append("=?");
			sql.append(" and ((");
			// H2 measures age in seconds through DATEDIFF, so parameter 4 is bound to 60 seconds.
			// Other databases use the caps day difference, so it is bound to the interval in days,
			// matching the choice made below.
			if (connection.getDescriptor().getDatabaseType() == DatabaseType.H2) {
				sql.append("DATEDIFF('SECOND', ").append("CREATION_TIME").append(", ").append(caps.currentDateTime()).append(")");
			} else {
				caps.daysBetween(sql, caps.currentDateTime(), "CREATION_TIME");
			}
			sql.append(") < ?)");
			// Newest first plus a one-row fetch limit means only the most recent matching,
			// unexpired ticket is returned.
			sql.append(" order by ").append("CREATION_TIME").append(" desc");
			sql = caps.fetchLimitEnding(1, sql);

			PreparedStatement statement = connection.prepareStatement("TicketEngine.findTicket", sql.toString());
			try {
				statement.setDouble(1, nodeId);
				statement.setInt(2, code);
				statement.setString(3, key);
				if (connection.getDescriptor().getDatabaseType() == DatabaseType.H2) {
					statement.setDouble(4, TICKET_EXPIRE_INTERVAL_SENONDS);
				} else {
					statement.setDouble(4, TICKET_EXPIRE_INTERVAL);
				}

				ResultSet resultSet = statement.executeQuery(connection.getSSContext());
				try {
					if (resultSet.next()) {
		        		res.add(resultSet.getAsDouble(1));
		        		res.add(resultSet.getAsDouble(2));
		        	}
				} finally {
					resultSet.close();
				}
			} finally {
				statement.close();
			}
		} finally {
			connector.close();
		}

		return res;
	}

	/**
	 * The row with id pid is always deleted. When the flag is set, it is cleared and the statement
	 * also sweeps old rows, so each flag causes one sweep.
	 */
	public static void deleteExpireAndObsoleteTickets(double pid) throws SQLException {
		Connector.Metabase connector = new Connector.Metabase();
		try {
			DatabaseConnection connection = connector.connection();
			DatabaseCaps caps = connection.getDescriptor().getDatabaseType().caps();
			StringBuilder sql = new StringBuilder();
			sql.append("delete from ");
			sql.append(MetadataNodeReader.mtdTicketsTableName).append(" where (");
			sql.append("ID").append("=?)");
			boolean withOldTickets = false;
			if (deletingTickets) {
				withOldTickets = true;
				deletingTickets = false;
			}
			if (withOldTickets) {
				sql.append(" or ((");
				if (connection.getDescriptor().getDatabaseType() == DatabaseType.H2) {
					sql.append("DATEDIFF('SECOND', ").append("CREATION_TIME").append(", ").append(caps.currentDateTime()).append(")");
				} else {
					caps.daysBetween(sql, caps.currentDateTime(), "CREATION_TIME");
				}
				// Rows older than thirty minutes, measured in seconds on H2 and in days elsewhere;
				// parameter 2 is bound only when this clause exists.
				sql.append(") > ?)");
			}

			PreparedStatement statement = connection.prepareStatement("TicketEngine.deleteObsoleteTickets", sql.toString());
			try {
				statement.setDouble(1, pid);
				if (withOldTickets) {
					if (connection.getDescriptor().getDatabaseType() == DatabaseType.H2) {
						statement.setDouble(2, TICKET_OBSOLETE_INTERVAL_SENONDS);
					} else {
						statement.setDouble(2, TICKET_OBSOLETE_INTERVAL);
					}
				}

				statement.executeUpdate(connection.getSSContext());
			} finally {
				statement.close();
			}
			// Commits after the statement is closed; an exception before this leaves the delete
			// uncommitted when the connector closes.
			connection.commit();
		} finally {
			connector.close();
		}
	}

	/*
	 * Lazy initialization of atomicInt under Lock
	 */
	private static synchronized void prepareDeletingTickets() {
		// The first call creates the counter and raises the flag, so the first delete after it
		// also sweeps old tickets.
		if (atomicInt == null) {
			atomicInt = new AtomicInteger(0);
			deletingTickets = true;
		}
		atomicInt.incrementAndGet();
		// A flag still pending stays set. Otherwise counter values 8, 16, 24 and so on raise it,
		// since 8 % 8 == 0.
		if (!deletingTickets)
			// delete expired tickets every TICKET_DELETE_COUNTER calls
			deletingTickets = atomicInt.intValue() % TICKET_DELETE_COUNTER == 0;
	}

	private static final SecureRandom secureRandom = new SecureRandom();
	private static AtomicInteger atomicInt = null;
	private static boolean deletingTickets = false;
}
