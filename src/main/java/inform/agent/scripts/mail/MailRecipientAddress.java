/*
 * Gives scripts a snapshot of one MailRecipient: its bare address, its display name and its full
 * Unicode form. All three are copied once in the constructor and exposed as a toString function
 * plus address and personal properties.
 */
package inform.agent.scripts.mail;

import org.mozilla.javascript.ScriptableObject;

public class MailRecipientAddress extends ScriptableObject {

    private final String toString;
    private final String address;
    private final String personal;

    private static final String[] availJSFunctionsNames = {"toString"};
    private static final String[] availJsNames = {"address", "personal"};

    public MailRecipientAddress(MailRecipient address) {
        defineFunctionProperties(availJSFunctionsNames, this.getClass(), EMPTY);
        for (String propertyName : availJsNames) {
            // Rhino binds each name to the matching getter, so address maps to getAddress and
            // personal maps to getPersonal.
            defineProperty(propertyName, MailRecipientAddress.class, EMPTY);
        }

        personal = address.getInternetAddress().getPersonal();
        this.address = address.getInternetAddress().getAddress();
        this.toString = address.getInternetAddress().toUnicodeString();
    }

    @Override
    public String toString() {
        // A null part reads as an empty string, here and in the two getters below, so scripts
        // never receive null.
        return toString != null ? toString : "";
    }

    public String getAddress() {
        return address != null ? address : "";
    }

    public String getPersonal() {
        return personal != null ? personal : "";
    }

    @Override
    public String getClassName() {
        return "MailRecipientAddress";
    }
}
