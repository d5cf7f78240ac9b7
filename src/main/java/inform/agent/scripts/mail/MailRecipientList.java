/*
 * Holds the recipients of one message in insertion order and lets scripts read them like an array,
 * as list[0], list[1] and so on, with a read-only count property giving the size.
 */
package inform.agent.scripts.mail;

import java.util.ArrayList;
import java.util.List;

import org.mozilla.javascript.Scriptable;
import org.mozilla.javascript.ScriptableObject;

public class MailRecipientList extends ScriptableObject {

    private final List<MailRecipient> recipients = new ArrayList<MailRecipient>();
    private static final String[] jsRProperties = {"count"};

    public MailRecipientList() {
        for (String propertyName : jsRProperties) {
            defineProperty(propertyName, MailRecipientList.class, READONLY);
        }
    }

    @Override
    public String getClassName() {
        return "MailRecipientList";
    }

    public int getCount() {
        return recipients.size();
    }

    public void add(MailRecipient recipient) {
        recipients.add(recipient);
    }

    @Override
    public Object get(int index, Scriptable start) {
        // An index inside the list returns the stored recipient; past the end, for example index 3
        // of a three-element list, lookup falls back to ordinary Rhino properties.
        if (index < recipients.size())
            return recipients.get(index);
        return super.get(index, start);
    }
}
