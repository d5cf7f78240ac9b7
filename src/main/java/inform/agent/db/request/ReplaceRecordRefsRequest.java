/*
 * Repoints references in one table. For each non-virtual DIRECTORY field that references the given
 * table, it runs a parameterized update that sets the field to the new record id where it holds
 * the old one. It sums the update counts and commits once, and the connection is closed in every
 * case.
 */
package inform.agent.db.request;

import inform.agent.ServerSideHost;
import inform.agent.db.FieldDescriptor;
import inform.agent.db.TableDescriptor;
import inform.agent.db.connect.DatabaseConnection;
import inform.agent.db.connect.PreparedStatement;
import inform.agent.db.types.DataType;
import inform.agent.db.utils.SqlStringBuilder;

import java.sql.SQLException;

/**
 * Замена ссылок на запись справочника ссылками на другую запись (слияние дубликатов).
 */
public class ReplaceRecordRefsRequest
{
    /**
     * В таблице tableId меняет значение recordId на newRecordId во всех полях-ссылках
     * на таблицу fkRefsTableId и фиксирует изменения.
     *
     * @return число измененных записей
     */
    public static int replaceRecordsRefs(ServerSideHost host, double tableId, double recordId, double newRecordId,
                                         double fkRefsTableId) throws SQLException
    {
        TableDescriptor table = TableDescriptor.get(tableId);
        int count = 0;
        DatabaseConnection connection = table.getDatabaseDescriptor().connect(host, "ReplaceRecordRefsRequest");
        try
        {
            for (FieldDescriptor f : table.getFields())
            {
                Double ref = f.getReferenceId();
                // The null check must come before the comparison, because ref != fkRefsTableId
                // unboxes the Double.
                if (f.getType() != DataType.DIRECTORY || f.isVirtual() || ref == null || ref != fkRefsTableId)
                    continue;
                SqlStringBuilder sql = new SqlStringBuilder();
                sql.append("update ").appendFull(table).append(" set ").append(f).append("=? where ").append(f).append("=?");
                PreparedStatement ps = connection.prepareStatement("ReplaceRecordRefsRequest", sql.toString());
                try
                {
                    ps.setQueryTimeout();
                    ps.setTableDesc(table);
                    ps.setDouble(1, newRecordId);
                    ps.setDouble(2, recordId);
                    // Counts add up across fields, so a row with two matching fields is counted
                    // twice; a null host passes a null script context.
                    count += ps.executeUpdate(host == null ? null : host.getSSContext());
                }
                finally
                {
                    ps.close();
                }
            }
            // Commit happens only after every field is updated; an exception earlier skips it and
            // only closes the connection.
            connection.commit();
        }
        finally
        {
            connection.close();
        }
        return count;
    }
}
