/*
 * Opens a POP3 store for a script. connect builds Jakarta Mail session properties from the
 * inherited settings and splits an optional port off the host. It then connects the store that the
 * parent class reads messages from. On any failure it closes and clears that store before
 * rethrowing a wrapped error.
 */
package inform.agent.scripts.mail;

import inform.adt.InformException;
import inform.adt.Strings;
import inform.agent.Ini;

import jakarta.mail.MessagingException;
import jakarta.mail.Session;

import java.util.Properties;

public class POP3Connection extends ScriptableReceivingMailConnection {

    public POP3Connection() {
        super("POP3");
        this.authMechanizm = "DIGEST-MD5 LOGIN PLAIN NTLM";
    }

    private static final int KNOWN_SSL_PORT = 995;


    public String getClassName() {
        return "POP3Connection";
    }

    @FunctionTag
    public void connect() throws MessagingException, InformException {
        try {
            // System properties serve only as defaults, so the settings put below override them
            // without changing the JVM-wide properties.
            Properties props = new Properties(System.getProperties());
            props.put("mail.pop3.starttls.enable", "true");
            props.put("mail.pop3.ssl.checkserveridentity", "true");
            if (sslProtocols != null && !sslProtocols.isEmpty())
                props.put("mail.pop3.ssl.protocols", sslProtocols);
            if (requiredStartTls)
                props.put("mail.pop3.starttls.required", "true");

            props.put("mail.pop3.auth.mechanisms", authMechanizm);

            String host = this.host;
            // Port -1 lets Jakarta Mail use the protocol's default port when the host has no port
            // part. For example, host:995 yields port 995 with SSL enabled, while a non-numeric
            // port throws NumberFormatException, which the catch below wraps.
            int port = -1;
            int pidx = host.indexOf(':');
            if (pidx != -1) {
                port = Integer.parseInt(host.substring(pidx + 1));
                host = host.substring(0, pidx);
                if (port == KNOWN_SSL_PORT) {
                    props.put("mail.pop3.ssl.enable", "true");
                }
            }

            if (!Strings.isVoid(Ini.DebugMail)) {
                props.put("mail.debug", "true");
                if (Ini.DebugMail.contains("auth"))
                    props.put("mail.debug.auth", "true");
            }

            Session session = Session.getInstance(props, null);
            store = session.getStore("pop3");
            store.connect(host, port, username, password);
        } catch (Throwable e) {
            if (store != null) {
                store.close();
            }
            store = null;
            throw InformException.wrap(e, String.format("Ошибка при установленни соединения с POP3 сервером (host: %s, username: %s)", host, username));
        }
    }
}
