package inform.agent.scripts.format;

/**
 * Формат отображения значения поля; создаётся FormatManager.createFormat по строке формата из описания поля.
 */
public abstract class Format {

    public abstract String format(double value);
}
