/*
 * Runs SQL from a script on one connection of the task. The constructor takes the connection and
 * creates a context that is a child of the host's root context. Setting sql closes the previous
 * statement and prepares a new one; set* bind parameters; execute() or open() run it, each first
 * closing any open result. next() and get* read the open result. close() releases everything and
 * detaches the object from the task. Using a statement before sql is set, or a result before
 * open(), raises an InformException.
 */
package inform.agent.scripts;

import inform.adt.InformException;
import inform.agent.ServerSideHost;
import inform.agent.db.connect.DatabaseConnection;
import inform.agent.db.connect.PreparedStatement;
import inform.agent.db.connect.ResultSet;
import inform.agent.db.types.SqlDataType;
import inform.agent.db.types.ValueCaster;
import inform.common.SmartScriptableObject;

import java.sql.SQLException;

/**
 * SQL-оператор скрипта над базой данных задачи: текст sql, параметры по номеру (с 1),
 * execute() для изменений и open()/next()/get*() для чтения результата запроса.
 */
public class SqlStatement extends SmartScriptableObject
{
    private final Task task;
    private final DatabaseConnection db;
    private final SSContext ssContext;
    private String sql;
    private PreparedStatement stmt;
    private ResultSet resultSet;

    public SqlStatement(Task task, double connectionID) throws SQLException
    {
        this.task = task;
        db = task.getDBManager().getConnection(connectionID, "JS:SqlStatement");
        ServerSideHost host = task.getHost();
        // Only a ScriptableHost supplies a root context; otherwise ssContext stays null and
        // statements run with a null context.
        SSContext parentContext = host instanceof ScriptableHost ? ((ScriptableHost)host).getRootContext() : null;
        // Kind 2 is printed because script is unset, followed by the connection id. For a root
        // that prints "module[1234]" and connection 15, the chain reads "module[1234] > 2[15]".
        ssContext = parentContext == null ? null : new SSContext.Component(parentContext, 2);
        if (ssContext != null)
            ssContext.nodeId = connectionID;
        // The connection's database is visible to the script as the constant property database.
        putConstProperty(this, "database", task.getDatabase(connectionID));
    }

    @Override
    public String getClassName()
    {
        return "SqlStatement";
    }

    @PropertyTag
    public String getSql()
    {
        return sql;
    }

    public void setSql(String sql) throws SQLException
    {
        // Setting sql again closes the open result and the old statement before preparing the new
        // one.
        internalClose();
        this.sql = sql;
        stmt = db.prepareStatement("JS:SqlStatement", sql);
        stmt.setQueryTimeout();
    }

    @FunctionTag
    public void setInt(int index, Object value) throws SQLException
    {
        // A JavaScript null binds SQL NULL of the matching type; any other value is converted by
        // ValueCaster. The other set* methods follow the same rule.
        if (value == null)
            statement().setNull(index, SqlDataType.INTEGER);
        else
            statement().setInt(index, ValueCaster.toInt(value));
    }

    @FunctionTag
    public void setDouble(int index, Object value) throws SQLException
    {
        if (value == null)
            statement().setNull(index, SqlDataType.DOUBLE);
        else
            statement().setDouble(index, ValueCaster.toDouble(value));
    }

    @FunctionTag
    public void setDate(int index, Object value) throws SQLException
    {
        if (value == null)
            statement().setNull(index, SqlDataType.TIMESTAMP);
        else
            statement().setDateTime(index, ValueCaster.toDouble(value));
    }

    @FunctionTag
    public void setString(int index, Object value) throws SQLException
    {
        if (value == null)
            statement().setNull(index, SqlDataType.STRING);
        else
            statement().setString(index, ValueCaster.toString(value));
    }

    /**
     * Выполнить оператор изменения данных.
     * @return число измененных записей
     */
    @FunctionTag
    public int execute() throws SQLException
    {
        // Closing the previous result first keeps at most one open result per statement.
        closeResult();
        return statement().executeUpdate(ssContext);
    }

    /**
     * Выполнить запрос; записи читаются next().
     */
    @FunctionTag
    public void open() throws SQLException
    {
        closeResult();
        resultSet = statement().executeQuery(ssContext);
    }

    @FunctionTag
    public boolean next() throws SQLException
    {
        return result().next();
    }

    @FunctionTag
    public Object getInt(Object column) throws SQLException
    {
        int index = columnIndex(column);
        int value = result().getInt(index);
        // wasNull is checked right after reading the same column, so the 0 returned for a NULL
        // column reaches the script as null. getString returns the driver's value as it is.
        return result().wasNull() ? null : value;
    }

    @FunctionTag
    public Object getDouble(Object column) throws SQLException
    {
        int index = columnIndex(column);
        double value = result().getAsDouble(index);
        return result().wasNull() ? null : value;
    }

    @FunctionTag
    public Object getDate(Object column) throws SQLException
    {
        int index = columnIndex(column);
        double value = result().getDateTime(index);
        return result().wasNull() ? null : value;
    }

    @FunctionTag
    public String getString(Object column) throws SQLException
    {
        return result().getString(columnIndex(column));
    }

    @FunctionTag
    public void close() throws SQLException
    {
        internalClose();
        // internalClose leaves the task registration alone; close also detaches this statement
        // from the task.
        task.detach(this);
    }

    void internalClose() throws SQLException
    {
        closeResult();
        if (stmt != null)
            stmt.close();
        // After this, set* and execute fail with the missing-SQL error until sql is set again.
        stmt = null;
    }

    private void closeResult() throws SQLException
    {
        if (resultSet != null)
            resultSet.close();
        // After this, next and get* fail with the query-not-executed error until open() is called
        // again.
        resultSet = null;
    }

    // столбец задается номером (с 1) или именем
    private int columnIndex(Object column) throws SQLException
    {
        // A number is a 1-based column index and is truncated, so 2.7 means column 2. Any other
        // value is turned into a string and looked up by name, which needs an open result.
        if (column instanceof Number)
            return ((Number)column).intValue();
        return result().findColumn(ValueCaster.toString(column));
    }

    private PreparedStatement statement()
    {
        if (stmt == null)
            throw new InformException("Не задан текст SQL-оператора");
        return stmt;
    }

    private ResultSet result()
    {
        if (resultSet == null)
            throw new InformException("Запрос SQL-оператора не выполнен");
        return resultSet;
    }
}
