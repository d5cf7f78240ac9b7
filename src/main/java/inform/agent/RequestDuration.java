package inform.agent;

/**
 * Ожидаемая длительность запроса: после порога (мс) выполнение запроса отмечается в журнале как долгое.
 */
public enum RequestDuration {
    SHORT(Core.SHORT_REQUEST_THRESHOLD),
    NORMAL(60000),
    COMPLEX(0);

    /** порог долгого выполнения в мс; 0 - без порога */
    public final long threshold;

    RequestDuration(long threshold) {
        this.threshold = threshold;
    }
}
