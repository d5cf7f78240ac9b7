package inform.agent.net;

import inform.agent.Core;

import java.io.IOException;

/**
 * Рассылка оповещений клиентам вне запросов: об изменениях (ClientProtocol.tagChangeNotification)
 * и сообщений пользователям (ClientProtocol.tagImMessage). Данные тега - переданное содержимое.
 */
public class AlertingEngine {

    /**
     * Оповещение об изменении одному клиенту или, если client == null, всем подключённым.
     * @param timeout сколько ждать отправки каждому клиенту, мс; 0 - не ждать
     */
    public static void sendChangeNotification(Client client, byte[] content, int size, long timeout) {
        if (client != null)
            send(client, ClientProtocol.tagChangeNotification, content, size, timeout);
        else
            for (Client c : ClientSession.getClients())
                send(c, ClientProtocol.tagChangeNotification, content, size, timeout);
    }

    /** Сообщение клиенту. */
    public static void sendNotificationToClient(Client client, byte[] content, int size) {
        send(client, ClientProtocol.tagImMessage, content, size, 0);
    }

    /** Сообщение всем подключениям пользователя. */
    public static void sendUserNotification(double userId, byte[] content, int size) {
        for (Client c : ClientSession.getClients())
            if (c.getUserId() == userId)
                send(c, ClientProtocol.tagImMessage, content, size, 0);
    }

    private static void send(Client client, int tag, byte[] content, int size, long timeout) {
        if (!client.isLive())
            return;
        try {
            client.send(tag, content, size, timeout);
        }
        catch (IOException e) {
            Core.logger.warn("Не удалось отправить оповещение {}: {}", client.getSession().socketAddress(), e.toString());
        }
    }
}
