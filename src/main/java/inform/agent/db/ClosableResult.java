/*
 * Bundles a result set with the statement that produced it, and optionally with the connection
 * opened for it, so that one close releases all of them in that order.
 */
package inform.agent.db;

import inform.agent.db.connect.DatabaseConnection;
import inform.agent.db.connect.PreparedStatement;
import inform.agent.db.connect.ResultSet;

import java.sql.SQLException;

/**
 * Результат запроса вместе с его конструкцией: close() закрывает оба.
 */
public class ClosableResult implements AutoCloseable
{
    private final PreparedStatement statement;
    private final ResultSet resultSet;
    private DatabaseConnection connection;

    public ClosableResult(PreparedStatement statement, ResultSet resultSet)
    {
        this.statement = statement;
        this.resultSet = resultSet;
    }

    public ResultSet getResultSet()
    {
        return resultSet;
    }

    /** соединение, открытое для этой выборки: закрывается вместе с ней */
    public ClosableResult closingConnection(DatabaseConnection connection)
    {
        this.connection = connection;
        return this;
    }

    @Override
    public void close() throws SQLException
    {
        // Nested finally blocks close the statement and the connection even when an earlier close
        // throws; an exception from a later close replaces the earlier one.
        try
        {
            resultSet.close();
        }
        finally
        {
            try
            {
                statement.close();
            }
            finally
            {
                if (connection != null)
                    connection.close();
            }
        }
    }
}
