/*
 * Plain holder of a database's id, type, server and login credentials.
 */
package inform.agent.db.connect;

public class DatabaseInfo {
	public double databaseId;
	public DatabaseType databaseType;
	public String server;
	public String userName;
	public String password;
}
