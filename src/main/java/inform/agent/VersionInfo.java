package inform.agent;

import inform.adt.Strings;
import inform.adt.taggedio.TagVersionInfo;

import java.io.IOException;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

/**
 * Версия клиента или обновления: номер (как TagVersionInfo) и канал выпуска.
 * Текстовая форма: мажор.минор.релиз или мажор.релиз, за которыми могут идти буквы канала и номер update,
 * например "5.2.1124", "6.746r2".
 */
public class VersionInfo extends TagVersionInfo {
    private static final Pattern FORMAT = Pattern.compile("(\\d+)\\.(\\d+)(?:\\.(\\d+))?([A-Za-z]+)?(\\d+)?");

    private String channel;

    public VersionInfo() {
    }

    public VersionInfo(int major, int minor, int release) {
        super(major, minor, release);
    }

    /**
     * Разбирает текст версии.
     * @param channel канал, если в тексте его нет
     * @return false для пустого текста
     * @throws IOException текст не является версией
     */
    public boolean parse(String text, String channel) throws IOException {
        if (Strings.isVoid(text))
            return false;
        Matcher m = FORMAT.matcher(text.trim());
        if (!m.matches())
            throw new IOException("Неверный формат версии \"" + text + "\"");
        long major = Long.parseLong(m.group(1));
        long minor = m.group(3) == null ? 0 : Long.parseLong(m.group(2));
        long release = Long.parseLong(m.group(3) == null ? m.group(2) : m.group(3));
        if (major > 0xFF || minor > 0xFF || release > 0xFFFF)
            throw new IOException("Неверный номер версии \"" + text + "\"");
        set(major, minor, release);
        this.channel = m.group(4) != null ? m.group(4) : channel;
        return true;
    }

    public String getChannel() {
        return channel;
    }

    @Override
    public void assign(TagVersionInfo other) {
        super.assign(other);
        channel = other instanceof VersionInfo ? ((VersionInfo) other).channel : null;
    }

    @Override
    public void clear() {
        super.clear();
        channel = null;
    }
}
