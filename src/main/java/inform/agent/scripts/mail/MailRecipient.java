/*
 * Wraps one mail address as a Rhino scriptable object and keeps it as an InternetAddress, so
 * script wrappers such as MailRecipientAddress can read its parts.
 */
package inform.agent.scripts.mail;

import jakarta.mail.Address;
import jakarta.mail.internet.InternetAddress;

import org.mozilla.javascript.ScriptableObject;

/**
 * Адрес получателя или отправителя письма
 */
public class MailRecipient extends ScriptableObject {

    private final InternetAddress address;

    public MailRecipient(Address address) {
        // The address must be an InternetAddress; any other Address subtype makes this cast throw
        // ClassCastException.
        this.address = (InternetAddress) address;
    }

    public InternetAddress getInternetAddress() {
        return address;
    }

    @Override
    public String getClassName() {
        return "MailRecipient";
    }
}
