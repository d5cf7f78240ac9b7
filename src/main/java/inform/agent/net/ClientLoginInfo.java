package inform.agent.net;

/**
 * Данные входа клиента: имя и id пользователя, постоянная сессия ("запомнить меня") и её хеш H1.
 */
public class ClientLoginInfo {
    public String userName;
    public double userId;
    /** id постоянной сессии, 0 - нет */
    public double persistentSessionId;
    public byte[] persistentSessionH1;
}
