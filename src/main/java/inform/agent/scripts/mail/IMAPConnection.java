/*
 * Connects scripts to an IMAP server and lets them list, look up, create and delete folders on it.
 * connect builds mail session properties from the inherited settings: auth mechanisms, STARTTLS,
 * SSL protocols and the mail debug switches. It splits an optional port off the host and keeps the
 * connected store in the inherited store field. Every folder method reads that field, so connect
 * must succeed before any of them is called. On failure the store is closed and cleared, and the
 * error is rethrown with host and user name.
 */
package inform.agent.scripts.mail;

import inform.adt.InformException;
import inform.adt.Strings;
import inform.agent.Ini;
import inform.common.SmartScriptableObject;

import jakarta.mail.Folder;
import jakarta.mail.MessagingException;
import jakarta.mail.Session;

import java.util.ArrayList;
import java.util.Properties;

import org.mozilla.javascript.NativeArray;
import org.mozilla.javascript.Undefined;

/**
 * Объект доступа к IMAP серверу по входящей почте
 * @scrDoc
 */
public class IMAPConnection extends ScriptableReceivingMailConnection {

  /**
   * Port that, when written after the host, also turns on implicit SSL; any other port relies on
   * STARTTLS alone.
   */
  private static final int KNOWN_SSL_PORT = 993;

  public IMAPConnection() {
    super("IMAP");
    // Space-separated list that connect passes as mail.imap.auth.mechanisms.
    authMechanizm = "DIGEST-MD5 LOGIN PLAIN NTLM";
  }

  @Override
  public String getClassName() {
    return "IMAPConnection";
  }

  @SmartScriptableObject.FunctionTag
  public void connect() throws MessagingException, InformException {
    try {
      // System properties act as defaults, so JVM-wide mail settings still apply unless a key is
      // set below.
      Properties props = new Properties(System.getProperties());
      if (authMechanizm != null && !authMechanizm.isEmpty()) {
        props.put("mail.imap.auth.mechanisms", authMechanizm); // пример: LOGIN NTLM
      }
      props.put("mail.imap.starttls.enable", "true");
      props.put("mail.imap.ssl.checkserveridentity", "true");
      if (sslProtocols!=null && !sslProtocols.isEmpty()) {
        props.put("mail.imap.ssl.protocols", sslProtocols);
      }
      if (requiredStartTls) {
        props.put("mail.imap.starttls.required", "true");
      }
      props.put("mail.imap.auth.mechanisms", authMechanizm);
      // host may be given as "host:port"; port 993 switches to SSL
      String host = this.host;
      // -1 when no port is written, which lets the mail library use the protocol's default port.
      // For example "imap.local:993" gives host "imap.local", port 993 and SSL on, while
      // "imap.local" keeps -1.
      int port = -1;
      int pidx = host.indexOf(':');
      if (pidx != -1) {
        // A non-numeric port throws NumberFormatException, which the catch below wraps.
        port = Integer.parseInt(host.substring(pidx + 1));
        host = host.substring(0, pidx);
        if (port == KNOWN_SSL_PORT) {
          props.put("mail.imap.ssl.enable", "true");
        }
      }
      // Any non-blank DebugMail value turns on protocol tracing, and the text "auth" anywhere in
      // it also traces authentication.
      if (!Strings.isVoid(Ini.DebugMail)) {
        props.put("mail.debug", "true");
        if (Ini.DebugMail.contains("auth")) {
          props.put("mail.debug.auth", "true");
        }
      }
      // Each connect gets its own session with no authenticator, because the credentials go
      // straight to store.connect.
      Session session = Session.getInstance(props, null);
      store = session.getStore("imap");
      store.connect(host, port, username, password);
    } catch (Throwable e) {
      if (store != null) {
        store.close();
      }
      store = null;
      // The local host is out of scope here, so the message shows the host field as given,
      // including any port suffix.
      throw InformException.wrap(e, String.format("Ошибка при установлении соединения с IMAP сервером (host: %s, username: %s)", host, username));
    }
  }

  @SmartScriptableObject.FunctionTag
  public Object getFolderNames(Object path) throws Exception {
    String pathStr = paramAsString(path);
    ArrayList<String> names = new ArrayList<>();
    // An absent or empty path starts from the server's top-level default folder.
    Folder folder = ((pathStr == null) || pathStr.isEmpty()) ? store.getDefaultFolder() : store.getFolder(pathStr);
    // list() returns only the direct children, so nested folders need further calls with their
    // full names.
    Folder[] folders = (folder == null) ? null : folder.list();
    if (folders != null) {
      for (Folder f : folders) {
        names.add(f.getFullName());
      }
    }
    // Full names of the subfolders as a script array, which is empty when there are none.
    return new NativeArray(names.toArray(new String[0]));
  }

  @SmartScriptableObject.FunctionTag
  public Object getFolder(Object path) throws Exception {
    String pathStr = paramAsString(path);
    Folder folder = ((pathStr == null) || pathStr.isEmpty()) ? store.getDefaultFolder() : store.getFolder(pathStr);
    // A missing folder gives null instead of throwing.
    return folder.exists() ? new MailFolder(folder) : null;
  }

  @SmartScriptableObject.FunctionTag
  public Object createFolder(Object path) throws MessagingException {
    // An undefined argument creates nothing and returns null, and the root and inbox names are
    // refused.
    String name = paramAsString(path); // full path
    if (name == null) {
      return null;
    } else if (MailFolder.isRootName(name) || MailFolder.isInboxName(name)) {
      throw new InformException(String.format("Запрещено создание папки с именем '%s'", name));
    }
    Folder folder = store.getFolder(name);
    if (folder.exists()) {
      throw new InformException(String.format("Папка с именем '%s' уже существует", name));
    }
    // HOLDS_MESSAGES (1) plus HOLDS_FOLDERS (2) gives 3, so the new folder can hold both messages
    // and subfolders.
    folder.create(Folder.HOLDS_MESSAGES + Folder.HOLDS_FOLDERS); // both types
    return new MailFolder(folder);
  }

  @SmartScriptableObject.FunctionTag
  public void deleteFolder(Object path) throws MessagingException {
    String name = paramAsString(path); // full path
    if (name == null) {
      return;
    } else if (MailFolder.isRootName(name) || MailFolder.isInboxName(name)) {
      throw new InformException(String.format("Запрещено удаление папки с именем '%s'", name));
    }
    Folder folder = store.getFolder(name);
    if (!folder.exists()) {
      throw new InformException(String.format("Папки с именем '%s' не существует", name));
    }
    // true deletes the subfolders as well.
    folder.delete(true);
  }

  /**
   * A script undefined becomes null, and any other value is turned into text with toString.
   */
  String paramAsString(Object obj) {
    return (obj instanceof Undefined) ? null : obj.toString();
  }
}
