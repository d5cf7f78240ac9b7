/*
 * Sends mail for scripts over SMTP. connect builds a session from the inherited settings and opens
 * a Transport, send turns a MailMessage into a MimeMessage and sends it over that transport, and
 * close releases it. The session and transport fields are shared by these calls, so connect must
 * run before send. Any failure in connect or send closes the transport, so a script has to connect
 * again before sending more. encodeAddress re-encodes non-ASCII display names in windows-1251.
 */
package inform.agent.scripts.mail;

import inform.adt.InformException;
import inform.adt.Strings;
import inform.adt.taggedio.ByteArrayOutputStream;
import inform.adt.taggedio.TaggedWriter;
import inform.agent.Core;
import inform.agent.Ini;

import jakarta.mail.Session;
import jakarta.mail.Transport;
import jakarta.mail.internet.AddressException;
import jakarta.mail.internet.InternetAddress;
import jakarta.mail.internet.MimeMessage;

import java.io.IOException;
import java.io.OutputStream;
import java.io.PrintStream;
import java.io.UnsupportedEncodingException;
import java.nio.charset.Charset;
import java.nio.charset.CharsetEncoder;
import java.util.Properties;

/**
 * SMTP соединение
 */
public class SMTPConnection extends ScriptableMailConnection {

    /**
     * This is the implicit-SSL SMTP port; a host ending in :465 switches on mail.smtp.ssl.enable
     * instead of relying on STARTTLS alone.
     */
    private static final int KNOWN_SSL_PORT = 465;

    private Session session = null;
    private Transport tr = null;
    private Properties props  = null;

    public SMTPConnection() {
        this.authMechanizm = "DIGEST-MD5 LOGIN PLAIN NTLM";
    }

    @Override
    public String getClassName() {
        return "SMTPConnection";
    }

    @FunctionTag
    public void connect() throws Exception {
        // Debug logging is on whenever Ini.DebugMail is non-empty; if it also contains auth, the
        // authentication exchange is logged as well.
        boolean debug = !Strings.isVoid(Ini.DebugMail);
        try {
            if (debug)
                Core.logger.info("DEBUG: getting system properties");
            props = new Properties(System.getProperties());
            if (debug) {
                props.put("mail.debug", "true");
                if (Ini.DebugMail.contains("auth"))
                    props.put("mail.debug.auth", "true");
            }

            props.put("mail.smtp.auth.mechanisms", authMechanizm);
            props.put("mail.smtp.connectiontimeout", connectionTimeout);
            props.put("mail.smtp.timeout", timeout);
            props.put("mail.smtp.starttls.enable","true");
            props.put("mail.smtp.ssl.checkserveridentity", "true");

            if (sslProtocols != null && !sslProtocols.isEmpty())
                props.put("mail.smtp.ssl.protocols", sslProtocols);
            if (requiredStartTls)
                props.put("mail.smtp.starttls.required", "true");

            int port = -1;
            int pidx = host.indexOf(':');
            // The port is split off the host field itself, so after connect the host property
            // holds only the name. With no colon, port stays -1 and the default port is used.
            if (pidx != -1) {
                port = Integer.parseInt(host.substring(pidx + 1));
                host = host.substring(0, pidx);
                if (port == KNOWN_SSL_PORT) {
                    props.put("mail.smtp.ssl.enable", "true");
                }
            }

            if (debug)
                Core.logger.info("DEBUG: obtaining session instance");
            session = Session.getInstance(props, null);
            props = session.getProperties();
            if (debug) {
                Core.logger.info("DEBUG: configure mail-debugger");
                session.setDebug(true);
                // переопределяем вывод, чтобы в логе было строго по-строчно
                session.setDebugOut(new PrintStream(new OutputStream() {
                    ByteArrayOutputStream buffer = new ByteArrayOutputStream();
                    @Override
                    public void write(int b) throws IOException {
                        if (b == '\n' || b == '\r') {
                            flush();
                            return;
                        }
                        buffer.write(b);
                    }
                    @Override
                    public void flush() throws IOException {
                        if (buffer.size() == 0)
                            return;
                        Core.logger.info(new String(buffer.internalBuffer(), 0, buffer.size(), TaggedWriter.ANSI));
                        buffer.reset();
                    }
                }, true, "CP1251"));
            }
            Core.logger.info("DEBUG: obtaining transport");
            tr = session.getTransport("smtp");
            Core.logger.info("DEBUG: transport connecting");
            // Without a user name, no password is passed to connect.
            String passwd = Strings.isVoid(username) ? null : password;
            tr.connect(host, port, username, passwd);
        } catch (Throwable e) {
            // Any Throwable, including a bad port number, closes a half-opened transport and is
            // rethrown wrapped with the host and username.
            Core.logger.info("DEBUG: catched \"" + e + "\", closing connection");
            if (tr != null)
                tr.close();
            throw InformException.wrap(e, String.format("Ошибка при установленни соединения с SMPT сервером (host: %s, username: %s)", host, username));
        }
    }

    static final String HEADER_ERROR = "Запрещено использование заголовка '%s' через таблицу headers. Для настройки этого заголовка используйте подходящее js-свойство сообщения.";
    /**
     * Отправить сообщение.
     * @param postMsg сообщение
     * @throws Exception
     */
    @FunctionTag
    public void send(MailMessage postMsg) throws Exception {
        final String DEFAULT_HEADERS_LOWER_CASE[] = {
                "subject", "from", "to", "cc", "bcc"
        };
        try {
            // The message is built on the session from connect, and every recipient header of the
            // built message becomes an envelope recipient.
            MimeMessage msg = MailMessage.createMimeMessage(postMsg, session);
            tr.sendMessage(msg, msg.getAllRecipients());
            String msgId = msg.getMessageID();
            // The Message-ID header of the built message is copied back onto the script's message
            // so the script can read it.
            postMsg.setMessageID(msgId);
        } catch (InformException e) {
            tr.close();
            throw e;
        } catch (Exception e) {
            tr.close();
            throw InformException.wrap(
                    e,
                    String.format("Ошибка при отправке сообщения (адрес получателя: %s, адрес отправителя: %s)", postMsg.getToAddress(), postMsg.getFromAddress() == null ? "" : postMsg.getFromAddress())
            );
        }
    }

    /**
     * Закрыть соединение.
     * @throws Exception
     */
    @FunctionTag
    public void close() throws Exception {
        try {
            if (tr != null) {
                tr.close();
            }
        } catch (Exception e) {
            throw InformException.wrap(e, "Ошибка при закрытии SMTP соединения");
        }
    }


    /**
     * The encoder is created lazily on first use and then shared by every call.
     */
    private static CharsetEncoder usAscIIEncoder = null;
    private static boolean isUSASCII(String v) {
        if (usAscIIEncoder == null)
            usAscIIEncoder = Charset.forName("US-ASCII").newEncoder();
        return usAscIIEncoder.canEncode(v);
    }
    /**
     * Pure US-ASCII input is returned unchanged. Otherwise the string is parsed as an address list
     * and each address is rebuilt from its text; a display name, if present, is re-encoded in
     * windows-1251, and a null entry becomes an empty address. For example, one address whose name
     * is in Cyrillic comes back with that name as an encoded word in windows-1251.
     */
    static String encodeAddress(String str) throws UnsupportedEncodingException, AddressException {
        if (isUSASCII(str))
            return str;

        InternetAddress[] addresss =  InternetAddress.parse(str);
        if (addresss == null)
            return str;
        InternetAddress[] inetAddress = new InternetAddress[addresss.length];
        for (int i=0; i<addresss.length; ++i) {
            if (addresss[i] == null || addresss[i].toString() == null)
                inetAddress[i] = new InternetAddress("");
            else {
                InternetAddress ia = new InternetAddress(addresss[i].toString());
                String personal = ia.getPersonal();
                if (personal != null)
                    ia.setPersonal(personal, "windows-1251");
                inetAddress[i] = ia;
            }
        }
        return InternetAddress.toString(inetAddress);
    }
}
