/*
 * Wraps a database callable statement as a Rhino scriptable object so that scripts can bind
 * parameters, register output parameters, execute the call and read the results back. The
 * constructor borrows a connection from the task's connection manager by connection ID and
 * publishes the listed methods and the sql property to scripts. A script must assign sql first,
 * because that is where setSql prepares the statement. Until then the setters, the registrars and
 * execute do nothing, while the getters throw. close releases the statement and detaches the
 * object from its task, and Java serialization is refused in both directions.
 */
package inform.agent.scripts;

import inform.adt.InformException;
import inform.agent.ServerSideHost;
import inform.agent.db.AbstractConnectionManager;
import inform.agent.db.connect.DatabaseConnection;
import inform.agent.db.types.SqlDataType;
import inform.agent.db.types.ValueCaster;
import inform.agent.scripts.libs.SdoLibrary;

import java.io.IOException;
import java.io.NotSerializableException;
import java.io.ObjectInputStream;
import java.io.ObjectOutputStream;
import java.sql.Date;
import java.sql.SQLException;

import org.mozilla.javascript.ScriptableObject;

@SuppressWarnings("serial")
public class CallableStatement extends ScriptableObject
{
	@Override public String getClassName()
	{
		return "CallableStatement";
	}
	public CallableStatement(Task task, double connectionID) throws SQLException
	{
		this.task = task;
		dbManager = task.getDBManager();
		// The connection is looked up by the numeric ID that scripts pass in, and the text
		// argument labels the borrower of the connection.
		db = dbManager.getConnection(connectionID, "JS:CallableStatement");
		ServerSideHost host = task.getHost();
		SSContext parentContext;
		if( host instanceof ScriptableHost )
			parentContext = ((ScriptableHost)host).getRootContext();
		else
			//TODO переделать
			parentContext = null;
		// When the host is not a ScriptableHost, ssContext stays null and execute later passes
		// null to the statement.
		ssContext = parentContext == null ? null : new SSContext.Component(parentContext,2);
		if( ssContext != null )
			ssContext.nodeId = connectionID;
		
		// Rhino resolves each listed name by reflection against the public methods of the runtime
		// class, so a renamed Java method must be renamed in availableJSMethods too.
		defineFunctionProperties(availableJSMethods, this.getClass(), 0);
		for (String propertyName : availableJSProperties) {
			// Rhino binds the property to bean-style accessors, so a script assignment to sql
			// reaches setSql.
			defineProperty(propertyName, this.getClass(), 0);
		}		
		putConstProperty(this, "database", task.getDatabase(connectionID));
	}
	public void setSql(String sql) throws SQLException
	{
		// Reassigning sql closes the previously prepared statement first, so it is not left open,
		// and bindings and registrations made on it are lost.
		if( stmt != null )
			stmt.close();
		stmt = db.prepareCall(sql);
		// Both settings are applied to each newly prepared statement before any parameter is
		// bound.
		stmt.setLogDangerSQL();
		stmt.setQueryTimeout();
	}
	public void setInt(int index,Object objValue) throws SQLException
	{
		// A null script value binds a typed SQL NULL, and any other value is converted by
		// ValueCaster, so a numeric string such as "42" binds 42.
		if( stmt != null )
			if( objValue == null )
				stmt.setNull(index, SqlDataType.INTEGER);
			else
			{
				int value = ValueCaster.toInt(objValue);
				stmt.setInt(index, value); 
			}
	}
	public void setDouble(int index,Object objValue) throws SQLException
	{
		if( stmt != null )
			if( objValue == null )
				stmt.setNull(index, SqlDataType.DOUBLE);
			else
			{
				double value = ValueCaster.toDouble(objValue);
				stmt.setDouble(index, value); 
			}
	}
	public void setDate(int index,Object objValue) throws SQLException
	{
		if( stmt != null )
			if( objValue == null )
				stmt.setNull(index, SqlDataType.TIMESTAMP);
			else
			{
				// Dates travel as the numeric date value that ValueCaster yields, and setDateTime
				// converts it on the statement side.
				double value = ValueCaster.toDouble(objValue);
				stmt.setDateTime(index, value); 
			}
	}
	public void setString(int index,Object objValue) throws SQLException
	{
		if( stmt != null )
			if( objValue == null )
				stmt.setNull(index, SqlDataType.STRING);
			else
			{
				String value = ValueCaster.toString(objValue);
				stmt.setString(index, value); 
			}
	}
	public void setNString(int index,Object objValue) throws SQLException
	{
		if( stmt != null )
			if( objValue == null )
				stmt.setNull(index, SqlDataType.STRING);
			else
			{
				String value = ValueCaster.toString(objValue);
				stmt.setNString(index, value); 
			}
	}
	public void setGeometry(int index,Object objValue) throws SQLException, IOException
	{
		if( stmt != null )
			if( objValue == null )
				stmt.setNull(index, SqlDataType.GEOMETRY);
			else
				stmt.setGeometry(index, ((SdoLibrary.GeoObject)objValue).toGeometry()); 
	}
	public void registerOutInt(int index) throws SQLException
	{
		if( stmt != null )
			stmt.registerOutParameter(index,  java.sql.Types.INTEGER); //TODO int min max
	}
	public void registerOutDouble(int index) throws SQLException
	{
		if( stmt != null )
			stmt.registerOutParameter(index,  java.sql.Types.DOUBLE); //TODO double min max
	}
	public void registerOutDate(int index) throws SQLException
	{
		if( stmt != null )
			stmt.registerOutParameter(index,  java.sql.Types.DATE);
	}
	public void registerOutString(int index) throws SQLException
	{
		if( stmt != null )
			stmt.registerOutParameter(index,  java.sql.Types.VARCHAR);
	}
	/**
	 * type is a raw java.sql.Types code supplied by the script.
	 */
	public void registerOutParameter(int index,int type) throws SQLException
	{
		if( stmt != null )
			stmt.registerOutParameter(index,  type); 
	}
	public int getInt(int index) throws SQLException
	{
		// Every getter throws InformException naming the requested index when no statement has
		// been prepared, rather than returning a default.
		if( stmt != null )
			return stmt.getInt(index);
		else
			throw new InformException(String.format("Не найдено параметра с индексом %d", index));
	}
	public double getDouble(int index) throws SQLException
	{
		if( stmt != null )
			return stmt.getDouble(index);
		else
			throw new InformException(String.format("Не найдено параметра с индексом %d", index));
	}
	public Date getDate(int index) throws SQLException
	{
		if( stmt != null )
		{
			java.util.Date ts = stmt.getTimestamp(index);
			// The timestamp's milliseconds are copied into a java.sql.Date, and an SQL NULL comes
			// back as null.
			return ts == null ? null : new Date(ts.getTime());
		}
		else
			throw new InformException(String.format("Не найдено параметра с индексом %d", index));
	}
	public String getString(int index) throws SQLException
	{
		if( stmt != null )
			return stmt.getString(index);
		else
			throw new InformException(String.format("Не найдено параметра с индексом %d", index));
	}
	public Object getGeometry(int index) throws SQLException, IOException
	{
		if( stmt != null )
			return SdoLibrary.createGeometryObject(stmt.getGeometry(index));
		else
			throw new InformException(String.format("Не найдено параметра с индексом %d", index));
	}
	public void close() throws SQLException
	{
		internalClose();
		// internalClose runs before detach, so the statement is already closed when the task drops
		// this object.
		task.detach(this);
	}
	/**
	 * Setting stmt to null makes a repeated close harmless, and after it setters become no-ops
	 * again while getters throw.
	 */
	void internalClose() throws SQLException
	{
		if( stmt != null )
			stmt.close();
		stmt = null;
	}
	public void execute() throws SQLException
	{
		if( stmt != null )
			stmt.execute(ssContext);
	}
	private final Task task;
	private AbstractConnectionManager dbManager;
	private DatabaseConnection db;
	/**
	 * Transient only in form, because writeObject refuses serialization outright.
	 */
	private transient inform.agent.db.connect.CallableStatement stmt;
	private final transient SSContext ssContext;
	private static final String[] availableJSMethods = {
		"setInt"
		,"setDouble"
		,"setDate"
		,"setString"
		,"setNString"
		,"setGeometry"
		,"registerOutInt"
		,"registerOutDouble"
		,"registerOutDate"
		,"registerOutString"
		,"registerOutParameter"
		,"execute"
		,"getInt"
		,"getDouble"
		,"getDate"
		,"getString"
		,"getGeometry"
		,"close"
	};
	private static final String[] availableJSProperties = {
		"sql"
	};
	
	private void writeObject(ObjectOutputStream out) throws IOException
	{
		throw new NotSerializableException("Сериализация объекта inform.agent.scripts.CallableStatement запрещена");
	}

	private void readObject(ObjectInputStream in) throws IOException
	{
		throw new NotSerializableException("Сериализация объекта inform.agent.scripts.CallableStatement запрещена");
	}	
}
