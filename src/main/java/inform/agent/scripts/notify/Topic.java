package inform.agent.scripts.notify;

import inform.adt.taggedio.ByteArrayOutputStream;
import inform.adt.taggedio.TaggedWriter;

import java.io.IOException;
import java.util.ArrayList;
import java.util.List;

/**
 * Тема оповещений для клиента (содержимое сообщения ClientProtocol.tagImMessage): заголовок, значки и оповещения.
 * Содержимое - тэги: 1 id отправителя (double), 2 показывать всплывающим окном, 3 системная тема, 4 текст,
 * 5 значок, 6 значок тревоги, 7 оповещение (вложенный поток тэгов Notification), по одному на оповещение.
 */
public class Topic {
    private final double senderId;
    private final boolean popup;
    /** Системная тема (от сервера, а не от пользователя) */
    protected boolean isSystem;
    private String text;
    private double icon;
    private double alertIcon;
    private final List<Notification> notifications = new ArrayList<>();

    /**
     * @param senderId узел-отправитель (2.0 - сервер)
     * @param popup показывать всплывающим окном
     */
    public Topic(double senderId, boolean popup) {
        this.senderId = senderId;
        this.popup = popup;
    }

    public String getText() {
        return text;
    }

    public void setText(String text) {
        this.text = text;
    }

    public void setIcon(double icon) {
        this.icon = icon;
    }

    public void setAlertIcon(double alertIcon) {
        this.alertIcon = alertIcon;
    }

    /** Новое оповещение темы с ключом key. */
    public Notification createNotification(String key) {
        Notification notification = new Notification(key);
        notifications.add(notification);
        return notification;
    }

    public byte[] getContent() throws IOException {
        ByteArrayOutputStream buffer = new ByteArrayOutputStream();
        TaggedWriter out = new TaggedWriter(buffer);
        out.putDouble(1, senderId);
        out.putBool(2, popup);
        out.putBool(3, isSystem);
        if (text != null)
            out.putString(4, text);
        if (icon != 0)
            out.putDouble(5, icon);
        if (alertIcon != 0)
            out.putDouble(6, alertIcon);
        for (Notification notification : notifications) {
            ByteArrayOutputStream item = new ByteArrayOutputStream();
            TaggedWriter itemOut = new TaggedWriter(item);
            notification.store(itemOut);
            itemOut.flush();
            out.putRaw(7, item);
        }
        out.flush();
        return buffer.toByteArray();
    }
}
