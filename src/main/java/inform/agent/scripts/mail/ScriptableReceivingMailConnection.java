/*
 * Reads and deletes messages in a mailbox's INBOX for scripts, on a Store that a subclass's
 * connect opens. The messages property opens the inbox read-write on first use, wraps every
 * message as a MailMessage and caches that list. close then flags the messages the script marked
 * deleted and closes the inbox with expunge. After that it closes the store and drops the cached
 * state, even when an earlier step fails.
 */
package inform.agent.scripts.mail;

import inform.adt.InformException;
import inform.agent.Core;

import jakarta.mail.Flags;
import jakarta.mail.Folder;
import jakarta.mail.Message;
import jakarta.mail.MessagingException;
import jakarta.mail.Store;

import java.util.ArrayList;

public class ScriptableReceivingMailConnection extends ScriptableMailConnection {


    protected Store store = null;
    protected MailMessagesList msgs;
    protected Folder _inbox;
    private final String connectionType;

    ScriptableReceivingMailConnection(String type) {
        connectionType = type;
    }

    /**
     * This needs a connected store; the folder is fetched once and reopened if it was closed.
     */
    private Folder inbox() throws MessagingException {
        if (_inbox == null)
            _inbox = store.getFolder("INBOX");
        if (!_inbox.isOpen())
            _inbox.open(Folder.READ_WRITE);
        return _inbox;
    }


    @PropertyTag
    public MailMessagesList getMessages() throws Exception {
        // The list is built once per connection, so later reads return the same objects and
        // deletion marks set by the script last until close.
        if (msgs != null)
            return msgs;

        Folder inbox = inbox();

        try {
            Message[] inboxMsgs = inbox.getMessages();
            msgs = new MailMessagesList();

            for (int i = 0; i < inboxMsgs.length; i++) {
                Message inMsg = inboxMsgs[i];
                MailMessage msg = new MailMessage(inMsg);
                MailMessage.dumpEnvelope(inMsg, msg);
                msgs.getMsgs().add(msg);
            }
        } catch (Exception e) {
            throw InformException.wrap(e, String.format("Ошибка при получении писем с %s сервера (host: %s)", connectionType, host));
        }
        return msgs;
    }

    /**
     * The method counts marked messages first to size the array, then fills it in list order. For
     * example, five messages with the second and fourth marked give a two-element array, and none
     * marked gives null.
     */
    Message[] getDeletedMessages() {
        int len = 0;
        for (MailMessage m : msgs.getMsgs()) if (m.isDeleted()) len++;
        if (len == 0)
            return null;
        Message[] result = new Message[len];
        ArrayList<MailMessage> list = msgs.getMsgs();
        int ri = 0;
        for (int i = 0; i < list.size(); i++) {
            MailMessage m = list.get(i);
            if (m.isDeleted()) {
                result[ri++] = m.internalMessage();
            }
        }
        return result;
    }


    /**
     * Закрыть соединение.

     * @throws InformException если получены ошибки при закрытии соединения;
     */
    @FunctionTag
    public void close() throws Exception {
        if (store == null)
            return;
        try {
            try {
                if (msgs != null) {
                    Message[] deleted = getDeletedMessages();
                    if (deleted != null) {
                        try {
                            // A failure here is only logged, so the inbox and store still get
                            // closed.
                            inbox().setFlags(deleted, new Flags(Flags.Flag.DELETED), true);
                        }
                        catch (Exception e) {
                            Core.logger.error("deleting messages", e);
                        }
                    }
                }
                if (_inbox != null) {
                    // Passing true expunges, which removes the flagged messages from the server.
                    _inbox.close(true);
                    _inbox = null;
                }
            } finally {
                // This runs even if closing the inbox fails, so the store and the cached messages
                // are cleared on every path.
                store.close();
                store = null;
                msgs = null;
            }
        } catch (Throwable e) {
            throw InformException.wrap(e, "Ошибка при закрытии " + connectionType + " соединения");
        }
    }
}
