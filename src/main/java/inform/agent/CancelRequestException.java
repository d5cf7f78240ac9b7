package inform.agent;

/**
 * Выполнение запроса (задания) отменено.
 */
public class CancelRequestException extends RuntimeException {
    public CancelRequestException() {
        super("Выполнение отменено");
    }
}
