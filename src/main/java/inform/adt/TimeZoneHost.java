package inform.adt;

/** Источник часового пояса (клиента, запроса, сервера). */
@FunctionalInterface
public interface TimeZoneHost {
    /** Смещение от UTC в секундах, к востоку положительное (как ServerNode.timeZoneOffsetSec). */
    int getTimeZoneOffset();
}
