package inform.common;

/**
 * Владелец набора уникальных строк (например, скриптовых имен компонентов формы).
 */
public interface UniqueStrings {
    /**
     * Регистрирует строку в наборе.
     * @return зарегистрированная строка
     */
    String addUniqueString(String uniqueString);

    /**
     * @return true, если строку можно добавить (она еще не занята)
     */
    boolean canAddUniqueString(String uniqueString);
}
