package inform.agent.scripts.notify;

import inform.adt.DateTime;
import inform.adt.taggedio.TaggedWriter;

import java.io.IOException;

/**
 * Оповещение внутри темы (Topic): ключ, текст, значок и время создания.
 */
public class Notification {
    private final String key;
    private final double time = DateTime.currentDateTime();
    private String text;
    private double icon;

    Notification(String key) {
        this.key = key;
    }

    public String getText() {
        return text;
    }

    public void setText(String text) {
        this.text = text;
    }

    /** @param icon id значка */
    public void setIcon(double icon) {
        this.icon = icon;
    }

    /** Тэги: 1 ключ, 2 текст, 3 значок, 4 время (DateTime). */
    void store(TaggedWriter out) throws IOException {
        out.putString(1, key);
        if (text != null)
            out.putString(2, text);
        if (icon != 0)
            out.putDouble(3, icon);
        out.putDouble(4, time);
    }
}
