package inform.adt.taggedio;

/**
 * Размер данных тега больше, чем осталось в потоке (поток обрезан или испорчен).
 */
public class TaggedReaderSizeOverflowException extends TaggedReaderException {

    public TaggedReaderSizeOverflowException(String message) {
        super(message);
    }
}
