/*
 * Gives server work that runs with no client attached an implementation of ServerSideHost. SSHost
 * answers the host interface with fixed values: no client, session 0, no result delivery and no
 * login substitution. It stops the work when its thread is interrupted and writes progress text to
 * the server log, tagged with the user and node. AdminNotifier has no members of its own apart
 * from the nested class.
 */
package inform.agent.scripts;

import inform.adt.NumberConverter;
import inform.agent.CancelRequestException;
import inform.agent.Core;
import inform.agent.ServerSideHost;
import inform.agent.db.connect.ConnectionManager;
import inform.agent.db.connect.DatabaseDescriptor;
import inform.agent.net.Client;
import inform.agent.net.Security;

/**
 * Служебная работа сервера без клиента (модули лицензирования, учетные записи LDAP):
 * ход выполнения сообщается администратору через журнал сервера.
 */
public final class AdminNotifier
{
    /**
     * A private constructor means the class exists only to hold SSHost.
     */
    private AdminNotifier()
    {
    }

    /**
     * Хост служебной работы от имени пользователя userId над узлом nodeId.
     */
    public static class SSHost implements ServerSideHost
    {
        private final double userId;
        private final double nodeId;
        private final Security security;
        /**
         * One default context is created with each host, and every getSSContext call returns that
         * same instance.
         */
        private final SSContext context = new SSContext.DefaultContext();

        public SSHost(double userId, double nodeId)
        {
            this.userId = userId;
            this.nodeId = nodeId;
            // Security is built from the same user id that getUserID reports, so rights checks and
            // logging refer to one user.
            this.security = new Security(userId);
        }

        @Override
        public Client client()
        {
            // No client is attached, so this returns null instead of a Client.
            return null;
        }

        @Override
        public double getUserID()
        {
            return userId;
        }

        // служебная работа идет вне клиентской сессии
        @Override
        public double getSessionID()
        {
            return 0d;
        }

        @Override
        public double getNodeID()
        {
            return nodeId;
        }

        @Override
        public Security security()
        {
            return security;
        }

        @Override
        public SSContext getSSContext()
        {
            return context;
        }

        // результат некому отправлять
        @Override
        public void sendResult()
        {
        }

        @Override
        public void idle()
        {
            // idle is where long server work can be cancelled: once the thread is interrupted, the
            // next idle call throws CancelRequestException.
            if (Thread.currentThread().isInterrupted())
                throw new CancelRequestException();
        }

        @Override
        public void standing(long nanos)
        {
        }

        @Override
        public String toLogString()
        {
            // Both ids go through NumberConverter.doubleToString, and this string prefixes every
            // log line written by putRequestStateText and putRequestStateLog.
            return "server task [user " + NumberConverter.doubleToString(userId) + ", node " + NumberConverter.doubleToString(nodeId) + "]";
        }

        @Override
        public void putRequestStateText(String text)
        {
            // State text and state log go to the same info-level server log, so the two are not
            // told apart.
            Core.logger.info("{}: {}", toLogString(), text);
        }

        @Override
        public void putRequestStateLog(String text)
        {
            Core.logger.info("{}: {}", toLogString(), text);
        }

        @Override
        public void personalSessionCreated(ConnectionManager manager)
        {
        }

        @Override
        public void personalSessionClosed(ConnectionManager manager)
        {
        }

        // служебная работа идет под учетными данными самой базы
        @Override
        public DatabaseDescriptor getDBLogin(DatabaseDescriptor db)
        {
            // null means no substitute login descriptor is supplied for the database.
            return null;
        }
    }
}
