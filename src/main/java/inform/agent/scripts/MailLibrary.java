/*
 * Exposes mail helpers to Rhino scripts: the constructor registers each listed name as a script
 * function bound to the same-named Java method. Static methods with the (Context, Scriptable,
 * Object[], Function) signature receive the raw script arguments and check them by hand. The other
 * methods get their arguments already converted by Rhino to the declared Java types. Binary
 * messages are parsed as MIME through one shared, property-less Session and wrapped in
 * MailMessage. Header text encoding and decoding delegate to MimeUtility, with windows-1251 as the
 * default charset.
 */
package inform.agent.scripts;

import inform.adt.InformException;
import inform.agent.ServerSideHost;
import inform.agent.scripts.mail.IMAPConnection;
import inform.agent.scripts.mail.MailMessage;
import inform.agent.scripts.mail.MailRecipient;
import inform.agent.scripts.mail.MailRecipientAddress;
import inform.agent.scripts.mail.POP3Connection;
import inform.agent.scripts.mail.SMTPConnection;

import jakarta.mail.Session;
import jakarta.mail.internet.MimeMessage;
import jakarta.mail.internet.MimeUtility;

import java.io.IOException;
import java.io.InputStream;
import java.io.UnsupportedEncodingException;
import java.util.Properties;

import org.mozilla.javascript.ConsString;
import org.mozilla.javascript.Context;
import org.mozilla.javascript.Function;
import org.mozilla.javascript.Scriptable;
import org.mozilla.javascript.ScriptableObject;

public class MailLibrary extends ScriptableObject {

  /**
   * Each name must match a public method of this class, because defineFunctionProperties looks the
   * methods up by name on getClass(), and construction fails for a name with no method.
   */
  private static final String[] availJSFunctionsNames = {
      "createMessage", "loadMessageFromBinary", "createMessageFromDocument",
      "createSmtpConnection", "createPop3Connection", "createImapConnection",
      "encodeText", "decodeText", "parseAddress"
  };

  private final ServerSideHost ssHost;

  /**
   * Charset encodeText uses when its second argument is missing or null.
   */
  public static final String CHARSET = "windows-1251";

  /**
   * Message templates: %s takes the function name and %d the 1-based position of the bad argument.
   */
  private static final String NO_ARGS_ERROR = "Для вызова функции %s требуются параметры функции.";
  private static final String INCORRECT_STRING_CAST_ERROR = "%d-й параметр функции %s должен быть строкой.";
  private static final String INCORRECT_STRING_NULL_CAST_ERROR = "%d-й параметр функции %s должен быть строкой или null.";

  MailLibrary(Scriptable scope, ServerSideHost ssHost) {
    this.ssHost = ssHost;
    setParentScope(scope);
    // Attribute flags 0 leave the registered functions writable, enumerable and deletable.
    defineFunctionProperties(availJSFunctionsNames, getClass(), 0);
  }

  /**
   * Created lazily on first use and then shared by all instances; it only parses messages, so it
   * needs no connection properties.
   */
  private static Session emptySession = null;

  private static Session getEmptySession() {
    if(emptySession == null) {
      emptySession = Session.getInstance(new Properties());
    }
    return emptySession;
  }

  @Override
  public String getClassName(){
    return "MailLibrary";
  }

  /**
   * Ignores all arguments; it passes null where loadMessageFromBinary passes a parsed MimeMessage.
   */
  public static Object createMessage(Context cx, Scriptable thisObj, Object[] args, Function funObj) {
    return new MailMessage(null);
  }

  /**
   * Reads the binary's whole stream as one MIME message; parse errors reach the script as
   * exceptions. dumpEnvelope then fills the wrapper from the parsed message.
   */
  public MailMessage loadMessageFromBinary(BinaryObject bin) throws Exception{
    InputStream source = BinaryObject.toInputStream(bin);

    MimeMessage inMsg = new MimeMessage(getEmptySession(), source);
    MailMessage result = new MailMessage(inMsg);
    MailMessage.dumpEnvelope(inMsg, result);
    return result;
  }

  public Object createMessageFromDocument(BinaryObject document) throws IOException {
    return DocumentsLibrary.convertToMailMessage(document);
  }

  public static Object createSmtpConnection(Context cx, Scriptable thisObj, Object[] args, Function funObj) {
    return new SMTPConnection();
  }

  public static Object createPop3Connection(Context cx, Scriptable thisObj, Object[] args, Function funObj) {
    return new POP3Connection();
  }

  public static Object createImapConnection(Context cx, Scriptable thisObj, Object[] args, Function funObj) {
    return new IMAPConnection();
  }

  /**
   * Arguments are text, an optional charset and an optional encoding. ConsString is accepted
   * because Rhino may hold concatenated script strings in that form. A null encoding lets
   * MimeUtility choose between B and Q itself.
   */
  public static Object encodeText(Context cx, Scriptable thisObj, Object[] args, Function funObj) throws UnsupportedEncodingException {
    if (args.length == 0) {
      throw new InformException(String.format(NO_ARGS_ERROR, "encodeText"));
    }
    if (!(args[0] instanceof String) && !(args[0] instanceof ConsString)) {
      throw new InformException(String.format(INCORRECT_STRING_CAST_ERROR, 1, "encodeText"));
    }
    String text = args[0].toString();
    // An empty string is returned as is, without charset or encoding checks.
    if (text == null || text.isEmpty()) {
      return text;
    }
    String charset = CHARSET;
    String encoding = null;
    // A missing or null argument keeps the default; a number or other non-string throws.
    if (args.length > 1 && args[1] != null) {
      if (!(args[1] instanceof String) && !(args[1] instanceof ConsString)) {
        throw new InformException(String.format(INCORRECT_STRING_NULL_CAST_ERROR, 2, "encodeText"));
      }
      charset = args[1].toString();
    }
    if (args.length > 2 && args[2] != null) {
      if (!(args[2] instanceof String) && !(args[2] instanceof ConsString)) {
        throw new InformException(String.format(INCORRECT_STRING_NULL_CAST_ERROR, 3, "encodeText"));
      }
      encoding = args[2].toString();
    }
    return MimeUtility.encodeText(text, charset, encoding);
  }

  /**
   * Takes only the first argument; any further arguments are ignored.
   */
  public static Object decodeText(Context cx, Scriptable thisObj, Object[] args, Function funObj) throws UnsupportedEncodingException {
    if (args.length == 0) {
      throw new InformException(String.format(NO_ARGS_ERROR, "decodeText"));
    }
    if (!(args[0] instanceof String) && !(args[0] instanceof ConsString)) {
      throw new InformException(String.format(INCORRECT_STRING_CAST_ERROR, 1, "decodeText"));
    }
    String text = args[0].toString();
    if (text == null || text.isEmpty()) {
      return text;
    }
    return MimeUtility.decodeText(text);
  }

  public Object parseAddress(MailRecipient recipient) {
    return new MailRecipientAddress(recipient);
  }
}
