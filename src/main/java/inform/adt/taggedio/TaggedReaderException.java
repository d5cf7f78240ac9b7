package inform.adt.taggedio;

import java.io.IOException;

/**
 * Нарушение формата теговых данных: не тот тег, чтение за пределами данных тега,
 * оборванный заголовок тега.
 */
public class TaggedReaderException extends IOException {

    public TaggedReaderException(String message) {
        super(message);
    }
}
