package inform.agent.mtd;

import java.util.HashMap;

/**
 * Счётчики неудачных попыток входа по пользователям.
 */
public class FailedLogins {

    //Число неудачных попыток и время последней из них (мс)
    public static class Props {
        public int count;
        public long time;
    }

    public synchronized void registerLogin(double userId) {
        Props props = logins.computeIfAbsent(userId, k -> new Props());
        props.count++;
        props.time = System.currentTimeMillis();
    }

    public synchronized void dropLogin(double userId) {
        logins.remove(userId);
    }

    public synchronized boolean isEmpty() {
        return logins.isEmpty();
    }

    public synchronized void clear() {
        logins.clear();
    }

    //Копия счётчика пользователя; число попыток не больше limit
    public synchronized Props getCount(double userId, int limit) {
        Props result = new Props();
        Props props = logins.get(userId);
        if (props != null) {
            result.count = Math.min(props.count, limit);
            result.time = props.time;
        }
        return result;
    }

    private final HashMap<Double, Props> logins = new HashMap<>();
}
