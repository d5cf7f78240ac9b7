package inform.adt;

/**
 * Ошибка сервера приложений: сообщение для пользователя и подробности (detail),
 * которые накапливаются по мере передачи ошибки вверх по стеку.
 */
public class InformException extends RuntimeException {
    private String detail;

    public InformException(String message) {
        super(message);
    }

    public InformException(String message, Throwable cause) {
        super(message, cause);
    }

    /** Добавляет строку к подробностям ошибки. */
    public InformException detail(String text) {
        detail = detail == null ? text : detail + "\n" + text;
        return this;
    }

    public static InformException detail(InformException e, String text) {
        return e.detail(text);
    }

    /** InformException возвращается как есть, иное исключение оборачивается с его сообщением. */
    public static InformException wrap(Throwable e) {
        if (e instanceof InformException)
            return (InformException) e;
        return new InformException(messageOf(e), e);
    }

    /** Оборачивает исключение с новым сообщением; сообщение причины уходит в подробности. */
    public static InformException wrap(Throwable e, String message) {
        InformException result = new InformException(message, e);
        return result.detail(messageOf(e));
    }

    private static String messageOf(Throwable e) {
        return e.getMessage() != null ? e.getMessage() : e.toString();
    }

    @Override
    public String toString() {
        return detail == null ? super.toString() : super.toString() + "\n" + detail;
    }
}
