package inform.agent;

import inform.agent.db.connect.ConnectionManager;
import inform.agent.db.connect.DatabaseDescriptor;
import inform.agent.net.Client;
import inform.agent.net.Security;
import inform.agent.scripts.SSContext;

import java.io.IOException;

/**
 * Исполнитель серверной работы (запрос клиента, задание, служебный хост): кто работает, в какой сессии,
 * с какими правами, и куда сообщать о ходе выполнения.
 */
public interface ServerSideHost {
    /** клиент, от имени которого идёт работа, или null */
    Client client();

    double getUserID();

    double getSessionID();

    double getNodeID();

    Security security();

    SSContext getSSContext();

    void sendResult() throws IOException;

    /** точка отмены: бросает CancelRequestException, если работу отменили */
    void idle();

    /** учесть время ожидания (нс), например получения соединения с БД */
    void standing(long nanos);

    String toLogString();

    void putRequestStateText(String text) throws IOException;

    void putRequestStateLog(String text) throws IOException;

    void personalSessionCreated(ConnectionManager manager);

    void personalSessionClosed(ConnectionManager manager);

    /** база с персональными учётными данными пользователя вместо db, или null */
    DatabaseDescriptor getDBLogin(DatabaseDescriptor db);
}
