package inform.agent.net;

import inform.adt.collections.DoubleHash;

import java.util.HashMap;

/**
 * Отвечает за контроль ошибок при входе в систему
 */
public class LoginController {
    /**
     * Kind of the last failed attempt. A change of kind resets the counters.
     */
    enum Result {
        Success, Failed, Obsolete
    }
    /**
     * The pause after a failure grows by INC_PAUSE_TIME per attempt, up to this cap. 3 attempts
     * give 3000 ms, and 15 give 10000 ms.
     */
    public static final long MAX_PAUSE_TIME = 10000L;
    public static final long INC_PAUSE_TIME = 1000L;

    // Класс хранит информацию по незавершенным входам в систему
    private static class Info implements DoubleHash.Entry{
        final double userId;
        int tryCount;
        int denyCount;
        int totalDenyCount;
        long lastTime;
        Result result;
        Info(double userId) {
            this.userId = userId;
            // Starts at 1 because an entry is created only on the first failure.
            this.tryCount = 1;
            this.denyCount = 0;
            this.result = Result.Success;
            this.lastTime = System.currentTimeMillis();
        }
        synchronized void newTry(Result result){
            // clear() sets tryCount to 0, so the first attempt after a change of kind is never
            // counted as a denial.
            if( this.result!=result ){
                clear();
                this.result = result;
            }
            if( tryCount>0 ){
                long time = System.currentTimeMillis();
                long pause = tryCount*INC_PAUSE_TIME;
                if( pause>MAX_PAUSE_TIME ) pause = MAX_PAUSE_TIME;
                long nextTime = lastTime+pause;
                // A failure that arrives after the pause window resets denyCount but keeps
                // totalDenyCount. A failure inside the window counts as a denial.
                if( time>nextTime ) denyCount = 0; else {
                    denyCount++;
                    totalDenyCount++;
                }
            }
            tryCount++;
            this.lastTime = System.currentTimeMillis();
        }
        /**
         * Blocks only while the window from the last failure is open. With tryCount 4 and the last
         * failure at t, it blocks until t + 4000 ms.
         */
        synchronized String isBlocked(){
            if( denyCount<=0 ) return null;
            long time = System.currentTimeMillis();
            long pause = tryCount*INC_PAUSE_TIME;
            if( pause>MAX_PAUSE_TIME ) pause = MAX_PAUSE_TIME;
            long nextTime = lastTime+pause;
            if( time>nextTime ) return null;
            return String.format("\u041f\u043e\u043f\u044b\u0442\u043a\u0430 \u043f\u043e\u0434\u0431\u043e\u0440\u0430 \u043f\u0430\u0440\u043e\u043b\u044f(%d \u0440\u0430\u0437, \u0432\u0441\u0435\u0433\u043e \u043f\u043e\u043f\u044b\u0442\u043e\u043a \u043f\u043e\u0434\u0431\u043e\u0440\u0430: %d, \u0432\u0441\u0435\u0433\u043e \u043e\u0442\u043a\u043b\u043e\u043d\u0435\u043d\u043d\u044b\u0445 \u0432\u0445\u043e\u0434\u043e\u0432: %d)", denyCount, totalDenyCount, tryCount);
        }
        /**
         * lastTime is not reset here. It is set again on the next failure.
         */
        synchronized void clear(){
            result = Result.Success;
            tryCount = 0;
            denyCount = 0;
            totalDenyCount = 0;
        }

        @Override
        public double key() {
            return userId;
        }
    }
    /**
     * DoubleHash keyed by userId. Access to the map is synchronized on the map itself.
     */
    private static final DoubleHash<Info> logins = new DoubleHash<>();

    // Класс хранит информацию по рекомендованной точке входа
    private static class Audit {
        double loginId; // Рекомендованный ID точки входа
        long time;      // Дата когда произошло последнее событие
        Audit(double loginId) {
            this.loginId = loginId;
            this.time = System.currentTimeMillis();
        }
    }
    // Список для хранения информации для контроля рекомендованной точки входа
    // key - имя входа (логин), value - рекомендация по авдиту
    private static final HashMap<String, Audit> audit = new HashMap<>();

    /**
     * Вызывается когда пользователь успешно прошел процедуру входа
     * @param userId - Идентификатор пользователя
     */
    public static void successLogin(double userId){
        Info info;
        synchronized (logins){
            info = logins.get(userId);
        }
        // The entry is kept and only its counters are reset.
        if( info!=null ) info.clear();
    }

    /**
     * Вызывается когда произошел по какой то причине отказ во входе
     * @param userId - Идентификатор пользователя
     */
    public static void failedLogin(double userId, LoginController.Result result){
        Info info;
        synchronized (logins) {
            info = logins.get(userId);
            // A first failure only creates the entry with tryCount 1. Counting starts with the
            // second failure.
            if (info == null) {
                info = new Info(userId);
                synchronized (logins){
                    logins.add(info);
                }
                return;
            }
        }
        info.newTry(result);
    }
    //===========================
    /**
     * Возвращает loginId; если с момента последнего события прошло больше минуты, сбрасывает его в 0
     * @return Идентификатор точки входа - согласно рекомендации аудита
     */
    public static double getFailedAuditLoginId(String userName){
        synchronized (audit){
            Audit id = audit.get(userName);
            // Returns 0 for an unknown name and for a name already reset.
            if( id==null || id.loginId==0 ) return 0;
            // Once 60000 ms pass after the last non-zero set, the value is zeroed and 0 is
            // returned. Later calls also return 0.
            if( System.currentTimeMillis() - id.time>60000) id.loginId = 0; // Помечаем как уже отданное (если спустя минуту ничего не изменилось)
            return id.loginId;
        }
    }
    /**
     * Сохранение рекомендованной точки входа для имени пользователя
     * @param userName - Имя пользователя
     * @param loginId - Идентификатор точки входа, если 0, то - восстанавливавет исходное состояние
     */
    public static void setFailedAuditLoginId(String userName, double loginId){
        synchronized (audit) {
            Audit audit = LoginController.audit.get(userName);
            if (audit == null) {
                // An entry is created even when loginId is 0.
                LoginController.audit.put(userName, new Audit(loginId));
            } else {
                // Setting 0 resets the value without restarting the one-minute timer.
                if (loginId != 0) {
                    audit.time = System.currentTimeMillis();
                }
                audit.loginId = loginId;
            }
        }
    }//===========================

    /**
     * Метод возвращает причину блокировки
     * @param userId - Идентификатор пользователя
     * @return null - если не заблокирован, иначе причина
     */
    public static String isBlocked(double userId){
        Info info;
        synchronized (logins) {
            info = logins.get(userId);
        }
        // A user with no recorded failures is never blocked.
        if( info==null ) return null;
        return info.isBlocked();
    }
}
