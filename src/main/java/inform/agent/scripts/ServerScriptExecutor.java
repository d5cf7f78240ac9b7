/*
 * Runs the script of a server task node and calls its handler function inside a Rhino JavaScript
 * context, then commits or rejects the database changes the handler left. The code resolves the
 * node by id, builds a ServerTask and a top-level scope bound to the host and connection manager,
 * loads constants and parameters, runs the script body, and then calls the handler by name. If
 * rows are still modified after the call, it throws instead of committing. Worker splits this into
 * init, execute and close steps, and the static execute does it all in one call with try/finally
 * cleanup.
 */
package inform.agent.scripts;

import inform.adt.InformException;
import inform.adt.NumberConverter;
import inform.adt.Strings;
import inform.adt.taggedio.TaggedReader;
import inform.agent.Core;
import inform.agent.ServerSideHost;
import inform.agent.db.AbstractConnectionManager;
import inform.agent.db.Row;
import inform.agent.db.connect.ConnectionManager;
import inform.agent.mtd.MtdEngine;
import inform.agent.mtd.nodes.Node;
import inform.common.Empty;

import java.io.IOException;
import java.sql.SQLException;
import java.util.HashSet;
import java.util.Set;

import org.mozilla.javascript.Context;
import org.mozilla.javascript.ScriptableObject;
import org.mozilla.javascript.Undefined;

public class ServerScriptExecutor
    {
    /**
     * Step-by-step form of the static execute: call init first, call execute only if init returned
     * true, and always call close afterwards.
     */
    public static class Worker
        {
        private final SSContext ssContext;
        private final int sessionId;
        private final double nodeID;
        private final byte[] inputParametersContent;
        private final ServerSideHost ssHost;
        private final Node ssNode;
        /**
         * These four stay null until init succeeds; execute dereferences them without checks.
         */
        private Context cx = null;
        private AbstractConnectionManager dbManager = null;
        private ServerTask node = null;
        private ScriptableObject toplevelScope = null;

        public Worker(final SSContext ssContext, final int sessionId, final double nodeID, final byte[] inputParametersContent, final ServerSideHost ssHost)
            {
            this.ssContext = ssContext;
            this.sessionId = sessionId;
            this.nodeID = nodeID;
            this.inputParametersContent = inputParametersContent;
            this.ssHost = ssHost;
            // The node is looked up here, so a missing node shows up as init returning false
            // rather than as an exception.
            this.ssNode = MtdEngine.getNode(nodeID);
            }

        public boolean init()
            {
            // 47 is the server task node type
            if (ssNode != null && ssNode.getType() == 47)
                {
                // Rhino binds the entered Context to the current thread, so init, execute and
                // close must all run on the same thread.
                cx = Core.asmoJsContextFactory.enterContext();
                // The manager captured for this session is owned by the worker and is released in
                // close.
                dbManager = ConnectionManager.capture(sessionId, ssHost, "ServerScriptExecutor");
                node = new ServerTask(ssContext, nodeID, ssHost, dbManager, null);
                toplevelScope = ScriptableRequest.createTopLevelScope(cx, node, ssHost, dbManager);
                // Hosts that can script get the scope so that later host calls resolve names
                // against the same globals.
                if (ssHost instanceof ScriptableHost)
                    ((ScriptableHost)ssHost).setTopLevelScope(toplevelScope);
                return true;
                }
            return false;
            }

        public Object execute() throws IOException, SQLException
            {
            // The constants content is set to an empty array before load.
            node.setConstantsContent(new byte[0]);
            node.load();
            // Parameters are optional; with null input the values load leaves in place are kept.
            if (inputParametersContent != null)
                node.getParameters().loadParametersValues(null, new TaggedReader(inputParametersContent), ssHost);
            // The scope is attached after parameters are loaded and before the script body runs,
            // so the script sees host globals.
            node.setParentScope(toplevelScope);
            if (ssHost instanceof ScriptableHost)
                ((ScriptableHost)ssHost).setConstants(node.getConstants());
            // Running the script body defines its functions, and only then can the handler name be
            // found with callMethod.
            node.executeScript(cx);
            String function = node.getOnExecute();
            if (!Strings.isVoid(function))
                {
                Object result = ScriptableObject.callMethod(node, function, Context.emptyArgs);
                // The handler must save its own changes; any row still modified causes a throw
                // before the commit, so nothing is committed for it.
                if (dbManager.hasModifications())
                    {
                    gen: // генерация exception'а
                        {
                        StringBuilder message = new StringBuilder("Имеются несохраненные модификации в модуле ");
                        message.append(ssNode.toLogString());
                        // A set keeps each table node id once: rows from tables 5, 5 and 7 give
                        // {5, 7}, size 2, so the plural wording is used and the ids are joined as
                        // "5, 7" in HashSet order.
                        Set<Double> dsIds = new HashSet();
                        String delimiter = "";
                        for (Row r : dbManager.getModifiedRows())
                            dsIds.add(r.getTableDescriptor().getNodeId());
                        if (dsIds.size() > 1)
                            message.append(" в таблицах ");
                        else
                            message.append(" в таблице ");
                        for (Double dsId : dsIds)
                            {
                            message.append(String.format("%s%s", delimiter, NumberConverter.doubleToString(dsId)));
                            delimiter = ", ";
                            }
                        throw new InformException(message.toString());
                        }
                    }
                // delegate root commit
                dbManager.commit();

                return result;
                }
            else throw new InformException(String.format("Не назначен обработчик события onExecute для %s", ssNode.toLogString()));
            }

        /**
         * Each step is guarded so that close also cleans up after a failed execute; errors from
         * release or exit are logged rather than thrown.
         */
        public void close()
            {
            if (node != null)
                node.close();
            try
                {
                if (dbManager != null)
                    dbManager.release();
                Context.exit();
                }
            catch (Throwable ex)
                {
                Core.logger.error(null, ex);
                }
                
            }
        }
    
    /**
     * Uses its own connection manager and the node's declared onExecute handler.
     */
    public static Object execute(final SSContext ssContext, final int sessionId, final double nodeID, final byte[] inputParametersContent, final ServerSideHost ssHost) throws Throwable
        {
        return execute(ssContext, sessionId, nodeID, inputParametersContent, ssHost, null, null);
        }
    
    /**
     * With an external manager, the caller owns the transaction: no commit happens and no release
     * is done here. A non-null executeFunction overrides the node's onExecute name.
     */
    public static Object execute(final SSContext ssContext, final int sessionId, final double nodeID, 
            final byte[] inputParametersContent, final ServerSideHost ssHost, 
            AbstractConnectionManager externalManager, String executeFunction) throws Throwable
        {
        // Stays Undefined.instance when the node is missing or has a different type, and no script
        // runs then.
        Object result = Undefined.instance;
        Node ssNode = MtdEngine.getNode(nodeID);
        // 47 is the server task node type
        if (ssNode != null && ssNode.getType() == 47)
            {
            Context cx = Core.asmoJsContextFactory.enterContext();
            // The Context is entered before the try, and both branches of the outer finally exit
            // it.
            AbstractConnectionManager dbManager = externalManager == null ? 
                    ConnectionManager.capture(sessionId, ssHost, "ServerScriptExecutor") : externalManager;
            try
                {
                ServerTask node = new ServerTask(ssContext, nodeID, ssHost, dbManager, null);
                ScriptableObject toplevelScope = ScriptableRequest.createTopLevelScope(cx, node, ssHost, dbManager);
                if (ssHost instanceof ScriptableHost)
                    {
                    ScriptableHost scriptableHost = (ScriptableHost)ssHost;
                    scriptableHost.setTopLevelScope(toplevelScope);
                    }
                try
                    {
                    node.setConstantsContent(Empty.byteArray);
                    node.load();
                    if (inputParametersContent != null)
                        node.getParameters().loadParametersValues(null, new TaggedReader(inputParametersContent), ssHost);
                    node.setParentScope(toplevelScope);
                    if (ssHost instanceof ScriptableHost)
                        ((ScriptableHost)ssHost).setConstants(node.getConstants());
                    node.executeScript(cx);
                    // Example: with executeFunction "run" the function called is "run" even if
                    // onExecute names something else; with null it falls back to onExecute.
                    String function = executeFunction == null ? node.getOnExecute() : executeFunction;
                    if (Strings.isVoid(function))
                        throw new InformException(String.format("Не назначен обработчик события onExecute для %s", ssNode.toLogString()));
                    else
                        {
                        result = ScriptableObject.callMethod(node, function, Context.emptyArgs);
                        if (dbManager.hasModifications())
                            {
                            gen: // генерация exception'а
                                {
                                StringBuilder message = new StringBuilder("Имеются несохраненные модификации в модуле ");
                                message.append(ssNode.toLogString());
                                Set<Double> dsIds = new HashSet();
                                String delimiter = "";
                                for (Row r : dbManager.getModifiedRows())
                                    dsIds.add(r.getTableDescriptor().getNodeId());
                                if (dsIds.size() > 1)
                                    message.append(" в таблицах ");
                                else
                                    message.append(" в таблице ");
                                for (Double dsId : dsIds)
                                    {
                                    message.append(String.format("%s%s", delimiter, NumberConverter.doubleToString(dsId)));
                                    delimiter = ", ";
                                    }
                                throw new InformException(message.toString());
                                }
                            }
                        // A caller-supplied manager is left uncommitted so that several executions
                        // can share one transaction.
                        if (externalManager == null)
                            {
                            // delegate root commit
                            dbManager.commit();
                            }
                        }
                    }
                finally
                    {
                    // The node is closed whether the handler succeeded or threw, and before the
                    // manager is released in the outer finally.
                    node.close();
                    }
                }
            finally
                {
                // Only a manager captured here is released; an external one is left for its owner,
                // but the Context is still exited.
                if (externalManager == null)
                    try
                        {
                        dbManager.release();
                        Context.exit();
                        }
                    catch (Throwable ex)
                        {
                        Core.logger.error(null, ex);
                        }
                else
                    Context.exit();
                }
            }
        // This is the value the handler returned, as Rhino gave it back, or Undefined.instance if
        // no node ran.
        return result;
        }

    }
