package inform.agent.db.connect;

import java.sql.SQLException;
import java.sql.Timestamp;

/**
 * Вызов хранимой процедуры: входные параметры как у PreparedStatement, плюс выходные.
 */
public class CallableStatement extends PreparedStatement {
	private final java.sql.CallableStatement cs;

	CallableStatement(DatabaseConnection connection, java.sql.CallableStatement cs, String sql) {
		super(connection, cs, null, sql);
		this.cs = cs;
	}

	/** @param type тип java.sql.Types */
	public void registerOutParameter(int index, int type) throws SQLException {
		cs.registerOutParameter(index, type);
	}

	public int getInt(int index) throws SQLException {
		return cs.getInt(index);
	}

	public double getDouble(int index) throws SQLException {
		return cs.getDouble(index);
	}

	public Timestamp getTimestamp(int index) throws SQLException {
		return cs.getTimestamp(index);
	}

	public String getString(int index) throws SQLException {
		return cs.getString(index);
	}

	/** @return объект геометрии драйвера (для Oracle - SDO_GEOMETRY) */
	public Object getGeometry(int index) throws SQLException {
		return cs.getObject(index);
	}
}
