package inform.agent.scripts.mail;

import inform.adt.InformException;
import inform.common.SmartScriptableObject;

import jakarta.mail.Folder;
import jakarta.mail.Message;
import jakarta.mail.MessagingException;
import jakarta.mail.internet.MimeMessage;

import java.util.ArrayList;

import org.eclipse.angus.mail.imap.IMAPFolder;
import org.mozilla.javascript.NativeArray;

/**
 * Обеспечивает работу с почтовой папкой.
 */
public class MailFolder extends SmartScriptableObject {

    /**
     * Связанная папка. Только для внутреного использования.
     */
    private final Folder folder;

    /**
     * Ссылка на папку верхнего уровня.
     */
    private MailFolder parent;

    /**
     * Список сообщений из этой папки.
     */
    private MailMessagesList messages;

    MailFolder(Folder folder) {
        // Only checked when assertions are enabled. Every method relies on a non-null folder.
        assert folder != null;
        this.folder = folder;
    }

    @Override
    public String getClassName() {
        return "MailFolder";
    }

    /**
     * Короткое имя папки.
     *
     * @return строка имени
     */
    @PropertyTag
    public String getName() {
        return folder.getName();
    }

    /**
     * Полное имя папки, включащее всю иерархию папок.
     *
     * @return строка полного имени
     */
    @PropertyTag
    public String getFullName() {
        return folder.getFullName();
    }

    /**
     * Изменение короткого имени папки.
     *
     * @param name имя
     */
    public void setName(String name) throws Exception {
        // The root and INBOX may not be renamed. The names are compared exactly, so a differently
        // cased inbox name passes this check.
        if (isRoot() || isInbox()) {
            throw new InformException("Запрещено изменение имени для папки '" + folder.getFullName() + "'");
        }
        // The new name is looked up under the same parent, so this renames in place and never
        // moves the folder to another level.
        Folder newFolder = folder.getParent().getFolder(name);
        // Renaming onto an existing sibling is refused up front instead of being left to the mail
        // server.
        if (!newFolder.exists()) {
            folder.renameTo(newFolder);
        } else {
            throw new InformException("Ошибка изменения имени для папки '"
                                              + folder.getFullName() + "', папка с именем '" + newFolder.getFullName()
                                              + "' уже существует");
        }
    }

    /**
     * Объект папки верхнего уровня по отношению к данной.
     *
     * @return объект
     */
    @PropertyTag
    public Object getParent() throws Exception {
        // A found parent is cached. A folder without a parent returns null and asks the folder
        // again on every call.
        if (parent != null) {
            return parent;
        }
        Folder parentFRolder = this.folder.getParent();
        if (parentFRolder != null) {
            parent = new MailFolder(parentFRolder);
        }
        return parent;
    }

    /**
     * Коллекция сообщений этой папки, коллекция строится один раз при первом обращении.
     *
     * @return объект
     */
    @PropertyTag
    public MailMessagesList getMessages() throws Exception {
        // The list is built once and cached, so messages added or removed in the folder later are
        // not seen through this property.
        if (messages != null) {
            return messages;
        }
        Message[] folderMsgs = folder.getMessages();
        messages = new MailMessagesList();
        for (int i = 0; i < folderMsgs.length; i++) {
            Message folderMsg = folderMsgs[ i ];
            MailMessage msg = new MailMessage(folderMsg);
            // Each envelope is copied on creation, which makes this a server round trip per
            // message for a large folder.
            MailMessage.dumpEnvelope(folderMsg, msg);
            messages.getMsgs().add(msg);
        }
        return messages;
    }

    /**
     * Открытие папки, может потребоваться для работы с папкой или сообщениями.
     */
    @FunctionTag
    public void open() throws MessagingException {
        // Message access methods here need the folder opened first. Use openRW when messages will
        // be changed.
        folder.open(Folder.READ_ONLY);
    }

    /**
     * Открытие папки на запись и чтение, может потребоваться для работы с папкой или сообщениями.
     */
    @FunctionTag
    public void openRW() throws MessagingException {
        folder.open(Folder.READ_WRITE);
    }

    /**
     * Закрытие папки, может потребоваться для работы с папкой.
     */
    @FunctionTag
    public void close() throws MessagingException {
        folder.close();
    }

    /**
     * Перемещение сообщения в указанный каталог. Сообщение отсоединяется от текущей папки.
     * Перемещение возможно для папок IMAP.
     *
     * @param message          отсоединяемое сообщение
     * @param targetFolder     папка, куда переносить сообщение
     */
    @FunctionTag
    public void moveMessage(MailMessage message, MailFolder targetFolder) throws Exception {
        if (message == null) {
            return;
        }
        if (targetFolder == null) {
            throw new InformException("Не задана папка для переноса сообщения");
        }
        if (!targetFolder.folder.exists()) {
            throw new InformException("Отсутствует папка с именем '"
                                              + targetFolder.folder.getFullName() + "'");
        }
        // Moving works only for IMAP folders; for any other folder type this call does nothing and
        // reports no error.
        if (folder instanceof IMAPFolder) {
            Message[] messages = new Message[ 1 ];
            messages[ 0 ] = message.internalMessage();
            // The move needs a server-side message, so a locally created one is first turned into
            // a MimeMessage.
            if (messages[ 0 ] == null) { // Сообщение было не получено а создано и не было передано почтовому серверу
                messages[ 0 ] = MailMessage.createMimeMessage(message, null);
            }
            ((IMAPFolder)folder).moveMessages(messages, targetFolder.folder);
        }
    }

    /**
     * Добавление в папку нового сообщения. Папку, возможно, необходимо ранее открыть.
     *
     * @param message добавляемое сообщение
     */
    @FunctionTag
    public void addMessage(MailMessage message) throws Exception {
        if (message == null) {
            return;
        }
        Message[] messages = new Message[ 1 ];
        messages[ 0 ] = message.internalMessage();
        if (messages[ 0 ] == null) { // Сообщение было не получено а создано и не было передано почтовому серверу
            messages[ 0 ] = MailMessage.createMimeMessage(message, null);
        } else if (messages[ 0 ] instanceof MimeMessage) { // Полученные сообщения не годится использовать повторно
            // The copy constructor gives a standalone MimeMessage, so the append does not depend
            // on the folder the original was read from.
            messages[ 0 ] = new MimeMessage((MimeMessage)messages[ 0 ]);
        }
        folder.appendMessages(messages);
    }

    /**
     * Получение UID-а сообщения. Нужна папка IMAP.
     * Папка должна быть открыта.
     *
     * @param message сообщение
     * @return UID
     */
    @FunctionTag
    public double getUid(MailMessage message) throws MessagingException {
        if (folder instanceof IMAPFolder) {
            return ((IMAPFolder)folder).getUID(message.internalMessage());
        }
        return 0.0;
    }

    /**
     * Получение int-овой граничной части UID-ов определяющей область всех UID текущей папки.
     * Нужна папка IMAP. Папка должна быть открыта.
     *
     * @return граничное значение
     */
    @FunctionTag
    public double getUidValidity() throws MessagingException {
        if (folder instanceof IMAPFolder) {
            return ((IMAPFolder)folder).getUIDValidity();
        }
        return 0.0;
    }

    /**
     * Получение int-вого значения следующего UID-а.
     * Нужна папка IMAP. Папка должна быть открыта.
     *
     * @return значение
     */
    @FunctionTag
    public double getNextUid() throws MessagingException {
        if (folder instanceof IMAPFolder) {
            return ((IMAPFolder)folder).getUIDNext();
        }
        return 0.0;
    }

    /**
     * Получение сообщения по его UID-у.
     * Нужна папка IMAP. Папка должна быть открыта.
     */
    @FunctionTag
    public MailMessage getMessageByUid(double uid) throws Exception {
        if (folder instanceof IMAPFolder) {
            // Scripts pass numbers as doubles. The cast to long is exact for any IMAP UID, since
            // UIDs are unsigned 32-bit values.
            Message m = ((IMAPFolder)folder).getMessageByUID((long)uid);
            if (m == null) {
                return null;
            }
            MailMessage result = new MailMessage(m);
            MailMessage.dumpEnvelope(m, result);
            return result;
        }
        return null;
    }

    /**
     * Получение списка сообщений поиском по границам UID.
     * Нужна папка IMAP. Папка должна быть открыта.
     *
     * @param start начальное значение границы UID.
     * @param end   конечное значение границы UID.
     */
    @FunctionTag
    public MailMessagesList getMessagesByUid(double start, double end) throws Exception {
        if (folder instanceof IMAPFolder) {
            MailMessagesList result = new MailMessagesList();
            // Both bounds are passed to the server as given, with no clamping like
            // getMessagesByIndex does.
            Message[] msgs = ((IMAPFolder)folder).getMessagesByUID((long)start, (long)end);
            // Result differs by folder type: an IMAP folder always gives a list, possibly empty,
            // while other folders give null.
            if (msgs == null) {
                return result;
            }
            for (Message m : msgs) {
                MailMessage msg = new MailMessage(m);
                MailMessage.dumpEnvelope(m, msg);
                result.getMsgs().add(msg);
            }
            return result;
        }
        return null;
    }

    /**
     * Список всех вложенных папок.
     *
     * @return список MailFolder-ов
     */
    @FunctionTag
    public Object getFolders() throws Exception {
        Folder[] folders = folder.list();
        ArrayList<MailFolder> result = new ArrayList<>();
        // A null list from the folder is treated as no subfolders, so scripts always get an array.
        if (folders != null) {
            for (Folder f : folders) {
                result.add(new MailFolder(f));
            }
        }
        // Scripts get a native JavaScript array, not a Java list.
        return new NativeArray(result.toArray(new MailFolder[ 0 ]));
    }

    /**
     * Возвращает количество сообщений в папке.
     */
    @FunctionTag
    public int getMessageCount() throws MessagingException {
        return folder.getMessageCount();
    }

    /**
     * Получение сообщения по его индексу. Индексация начинается с 1.
     */
    @FunctionTag
    public MailMessage getMessageByIndex(int index) throws Exception {
        // The index is 1-based. It is passed on unchecked, so an index outside 1..messageCount is
        // left to the folder to reject.
        Message m = folder.getMessage(index);
        if (m == null) {
            return null;
        }
        MailMessage result = new MailMessage(m);
        MailMessage.dumpEnvelope(m, result);
        return result;
    }

    /**
     * Получение списка сообщений поиском по границам индекса. Индексация начинается с 1.
     */
    @FunctionTag
    public MailMessagesList getMessagesByIndex(int start, int end) throws Exception {
        // Bounds are clamped to 1..messageCount, and both are inclusive. For example, start 0 and
        // end 10 in a folder of 4 messages give messages 1 to 4.
        if (start < 1) {
            start = 1;
        }
        int cnt = folder.getMessageCount();
        if (end > cnt) {
            end = cnt;
        }
        MailMessagesList result = new MailMessagesList();
        // An empty folder or start greater than end gives an empty list, not null and not an
        // error.
        if (start <= end) {
            Message[] msgs = folder.getMessages(start, end);
            if (msgs == null) {
                return result;
            }
            for (Message m : msgs) {
                MailMessage msg = new MailMessage(m);
                MailMessage.dumpEnvelope(m, msg);
                result.getMsgs().add(msg);
            }
        }
        return result;
    }

    /**
     * Является ли эта папка корневой.
     *
     * @return истина - если корневая
     */
    private boolean isRoot() {
        return isRootName(folder.getFullName());
    }

    /**
     * Является ли эта папка папкой входящих (INBOX).
     *
     * @return истина - если папка входящих
     */
    private boolean isInbox() {
        return isInboxName(folder.getFullName());
    }

    /**
     * Является ли папка с этим полным именем корневой.
     *
     * @return истина - если корневая
     */
    static boolean isRootName(String fullFolderName) {
        return "".equals(fullFolderName);
    }

    /**
     * Является ли папка с этим полным именем папкой входящих (INBOX).
     *
     * @return истина - если папка входящих
     */
    static boolean isInboxName(String fullFolderName) {
        return "INBOX".equals(fullFolderName);
    }
}
