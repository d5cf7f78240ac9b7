/*
 * Reads one table through a forward-only rowset and exposes the current row's fields to scripts.
 * The constructor creates a field object for each table field and registers a profile with the
 * task. open discards any previous read, builds a parameterized query on the table and adds the
 * actual point when the table has periodic storage and a point was set. It then prepares and runs
 * the query on the table's database and moves to the first row. next, getEof and getCurrentRow
 * share the rowset and the eof flag, so field values are available only while a row is current.
 */
package inform.agent.scripts;

import inform.adt.InformException;
import inform.agent.ServerSideHost;
import inform.agent.db.AbstractConnectionManager;
import inform.agent.db.FieldDescriptor;
import inform.agent.db.ForwardOnlyRowset;
import inform.agent.db.Row;
import inform.agent.db.Rowset;
import inform.agent.db.RowsetAccessor;
import inform.agent.db.TableDescriptor;
import inform.agent.db.connect.PreparedStatement;
import inform.agent.scripts.sql.Query;
import inform.agent.scripts.sql.QueryGeneratedSql;
import inform.agent.scripts.stat.DatasourceProfile;
import inform.agent.scripts.util.DatasourceRelation;

import java.io.IOException;

import org.mozilla.javascript.Scriptable;

/**
 * Источник данных скрипта над таблицей: open() читает записи таблицы, next() переходит к следующей,
 * поля текущей записи доступны по имени (ds.ИМЯ или getFieldByName).
 */
public class Datasource extends ServerSideComponent implements Dataset, RowsetAccessor
{
    private final SSContext ssContext;
    private final TableDescriptor tableDesc;
    private final int id;
    private final DatasourceFieldList fields = new DatasourceFieldList();
    private final ActualPoint actualPoint = new ActualPoint();
    private final DatasourceProfile profile;
    private PreparedStatement stmt;
    private Rowset rowset;
    private boolean eof = true;

    public Datasource(SSContext ssContext, Task task, double tableId, double searchId) throws IOException
    {
        super(task, "");
        this.ssContext = ssContext;
        this.tableDesc = TableDescriptor.get(tableId);
        // The id comes from task.generateId. It serves as the Dataset id and as the profile key.
        this.id = task.generateId();
        for (FieldDescriptor f : tableDesc.getFields())
            fields.put(DatasourceField.createInstance(ssContext, this, f, task, this));
        // The profile may be null, which is why open checks it before attaching it.
        profile = task.addDatasourceProfile(id, tableId, searchId, task.nodeId());
    }

    @Override
    public String getClassName()
    {
        return "Datasource";
    }

    /**
     * Прочитать записи таблицы и встать на первую.
     */
    @FunctionTag
    public void open() throws Exception
    {
        // Closing first lets open be called again to re-read from the first row without leaking
        // the old statement.
        close();
        Query query = new Query(getHost(), getNullSortKind());
        query.createParameterizedTableCondition(tableDesc.getNodeId());
        // Without an assigned point, or on a table without periodic storage, the query reads
        // current values.
        if (tableDesc.isHasPeriodicStorage() && actualPoint.isAssigned())
            query.getRootNode().setActualPoint(actualPoint.getValue());
        stmt = getDBManager().getConnection(tableDesc.getDbId(), "JS:Datasource::open")
                .prepareStatement("Datasource.open", query.generateSqlText(null, null));
        // The timeout is set before the parameters are bound and the rowset runs the statement.
        stmt.setQueryTimeout();
        QueryGeneratedSql.appendParametersTo(query.getSqlParameters(), stmt);
        rowset = new ForwardOnlyRowset(ssContext, getDBManager(), tableDesc, stmt, 0, true, internStrings());
        if (profile != null)
            rowset.setProfile(profile);
        // On an empty table this first next sets eof, so getEof is true right after open.
        next();
    }

    /**
     * Перейти к следующей записи.
     * @return false, если записей больше нет
     */
    @FunctionTag
    public boolean next() throws InformException
    {
        // Before open, or after close, the rowset is null, so next returns false and sets eof
        // instead of throwing.
        eof = rowset == null || !rowset.next();
        return !eof;
    }

    @PropertyTag
    public boolean getEof()
    {
        return eof;
    }

    @PropertyTag
    public ActualPoint getActualPoint()
    {
        return actualPoint;
    }

    @FunctionTag
    public DatasourceField getFieldByName(String name)
    {
        return fields.get(name);
    }

    @FunctionTag
    public void close()
    {
        // eof is set before anything can fail, so even a failing close leaves the fields with no
        // current row.
        eof = true;
        try
        {
            if (rowset != null)
                rowset.close();
            if (stmt != null)
                stmt.close();
        }
        catch (Exception e)
        {
            throw InformException.wrap(e);
        }
        finally
        {
            // Both references are cleared even when closing throws, so a later open starts fresh.
            rowset = null;
            stmt = null;
        }
    }

    @Override
    public Object get(String name, Scriptable start)
    {
        DatasourceField field = fields.get(name);
        // A table field takes precedence over any ordinary property of the same name, for example
        // a field named open hides the open function from ds.open.
        return field != null ? field : super.get(name, start);
    }

    //-- RowsetAccessor --//

    @Override
    public TableDescriptor getTableDescriptor()
    {
        return tableDesc;
    }

    @Override
    public int getNullSortKind()
    {
        // Sort kind 0 is what open passes into Query.
        return 0;
    }

    @Override
    public DatasourceField findfieldById(int fieldId)
    {
        return fields.get(fieldId);
    }

    @Override
    public void enableFieldValueGenerator(int fieldIndex, boolean value)
    {
    }

    @Override
    public void notifySortingFieldModified(Object field)
    {
    }

    @Override
    public Row getCurrentRow() throws InformException
    {
        // The table node id is formatted with %.0f, so the message shows it without decimals.
        if (!isCurrentRowAvailable())
            throw new InformException(String.format("Нет текущей записи в источнике данных таблицы [%.0f]", tableDesc.getNodeId()));
        return rowset.getCurrentRow();
    }

    @Override
    public boolean isCurrentRowAvailable() throws InformException
    {
        // A row is current only when eof is false, the rowset exists and it holds a row.
        return !eof && rowset != null && rowset.getCurrentRow() != null;
    }

    @Override
    public AbstractConnectionManager getDBManager()
    {
        return task.getDBManager();
    }

    @Override
    public ServerSideHost getHost()
    {
        return task.getHost();
    }

    @Override
    public boolean internStrings()
    {
        // true is passed to ForwardOnlyRowset in open.
        return true;
    }

    @Override
    public ActualPoint getPeriodicBind()
    {
        // This is the same object that getActualPoint returns, so a point set by a script is the
        // one seen here.
        return actualPoint;
    }

    //-- Dataset --//

    @Override
    public int getId()
    {
        return id;
    }

    // источник, созданный скриптом, не связан с другими наборами
    @Override
    public boolean hasRelation()
    {
        return false;
    }

    /**
     * With no relation there is no parent dataset, link id 0 and no DatasourceRelation.
     */
    @Override
    public Dataset getParentDataset()
    {
        return null;
    }

    @Override
    public int getDataLinkId()
    {
        return 0;
    }

    @Override
    public DatasourceRelation getRelation()
    {
        return null;
    }
}
