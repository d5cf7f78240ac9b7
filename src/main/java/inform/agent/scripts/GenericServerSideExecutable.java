/*
 * Holds the state shared by server-side script executors and declares the script-callable data
 * operations that subclasses implement. The constructor derives a component-level SSContext from
 * the parent context, or leaves it null when there is no parent context. Objects the script
 * creates are tracked in dynamical and other resources in closeables, and close releases both. Ids
 * for created objects come from a counter kept per executor.
 */
package inform.agent.scripts;

import inform.agent.Core;
import inform.agent.ServerSideHost;
import inform.common.SmartScriptableObject;

import java.sql.SQLException;
import java.util.ArrayList;
import java.util.concurrent.atomic.AtomicInteger;

import org.mozilla.javascript.Scriptable;

/**
 * Общая часть серверных исполнителей скриптов (модулей, таблиц, DSL): контекст, хост, родительская задача,
 * созданные скриптом объекты и ресурсы, которые закрываются вместе с исполнителем.
 * Функции работы с данными публикуются в скрипт.
 */
public abstract class GenericServerSideExecutable extends SmartScriptableObject implements Task
{
    protected final SSContext ssContext;
    protected final int componentType;
    protected final double nodeID;
    protected final ServerSideHost ssHost;
    protected final Task parent;

    // источники данных и операторы, созданные скриптом
    protected final ArrayList<Object> dynamical = new ArrayList<>();

    private final Closeables closeables = new Closeables();
    /**
     * incrementAndGet makes the first id 1, and concurrent callers still get distinct ids.
     */
    private final AtomicInteger idGenerator = new AtomicInteger();

    protected GenericServerSideExecutable(SSContext parentContext, int componentType, double nodeID, ServerSideHost ssHost, Task parent)
    {
        // With no parent context, the executor has no SSContext at all.
        this.ssContext = parentContext == null ? null : new SSContext.Component(parentContext, componentType);
        this.componentType = componentType;
        this.nodeID = nodeID;
        this.ssHost = ssHost;
        this.parent = parent;
    }

    @FunctionTag
    public abstract void startTransaction();

    @FunctionTag
    public abstract void commitTransaction() throws Exception;

    @FunctionTag
    public abstract void rollbackTransaction() throws SQLException;

    @FunctionTag
    public abstract void save() throws Exception;

    @FunctionTag
    public abstract Object createDatasource(double tableId, double searchId);

    @FunctionTag
    public abstract Scriptable createSqlStatement(double connectionID) throws SQLException;

    @FunctionTag
    public abstract Scriptable createCallableStatement(double connectionID) throws SQLException;

    @FunctionTag
    public abstract void overrideDatabaseSettings(double databaseId, Object settings);

    @Override
    public ServerSideHost getHost()
    {
        return ssHost;
    }

    @Override
    public double nodeId()
    {
        return nodeID;
    }

    @Override
    public int generateId()
    {
        return idGenerator.incrementAndGet();
    }

    @Override
    public void registerCloseable(AutoCloseable closeable)
    {
        closeables.add(closeable);
    }

    @Override
    public void detach(Object object)
    {
        // A detached object leaves the list, so close will not close it again; remove drops only
        // the first equal entry.
        dynamical.remove(object);
    }

    /**
     * Закрыть все, что создал скрипт: источники данных, операторы и зарегистрированные ресурсы.
     */
    public void close()
    {
        // Walks backwards, so the most recently created objects are closed first.
        for (int i = dynamical.size() - 1; i >= 0; i--)
        {
            Object o = dynamical.get(i);
            try
            {
                // Objects of other types are not closed; they are only dropped from the list when
                // it is cleared.
                if (o instanceof Datasource)
                    ((Datasource)o).close();
                else if (o instanceof SqlStatement)
                    ((SqlStatement)o).internalClose();
                else if (o instanceof CallableStatement)
                    ((CallableStatement)o).internalClose();
            }
            catch (Throwable e)
            {
                // A failure is logged and the loop goes on, so one broken object does not keep the
                // rest open.
                Core.logger.error("GenericServerSideExecutable::close", e);
            }
        }
        dynamical.clear();
        // Registered resources are closed after the script-created objects.
        closeables.close();
    }
}
