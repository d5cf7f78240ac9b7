/*
 * Wraps one MIME body part as a script-visible mail attachment, creating the part on demand from
 * setters and loaders. Content comes in from a file under the mount file system, a binary object
 * or a datasource field, and goes out the same ways. encodeFileName and decodeFileName convert the
 * part's file name between readable Unicode and its header form. The constructor publishes the
 * named script functions and properties, and Java serialization is refused in both directions.
 */
package inform.agent.scripts.mail;

import inform.adt.InformException;
import inform.agent.Core;
import inform.agent.scripts.BinaryObject;
import inform.agent.scripts.DatasourceField;
import inform.common.Base64BinString;

import jakarta.activation.DataHandler;
import jakarta.mail.MessagingException;
import jakarta.mail.Part;
import jakarta.mail.internet.ContentType;
import jakarta.mail.internet.MimeBodyPart;
import jakarta.mail.internet.MimeUtility;
import jakarta.mail.util.ByteArrayDataSource;

import java.io.File;
import java.io.IOException;
import java.io.NotSerializableException;
import java.io.ObjectInputStream;
import java.io.ObjectOutputStream;
import java.nio.charset.Charset;
import java.nio.charset.StandardCharsets;
import java.util.Arrays;

import org.eclipse.angus.mail.imap.IMAPBodyPart;
import org.mozilla.javascript.Context;
import org.mozilla.javascript.Function;
import org.mozilla.javascript.Scriptable;
import org.mozilla.javascript.ScriptableObject;

/**
 * Вложение к письму, полученному через Интернет
 */
public class MailAttachment extends ScriptableObject {

  /**
   * Name tables used by the constructor: the read-write names are bound to get/set method pairs,
   * and the read-only ones get the READONLY attribute.
   */
  static class MailAttachmentFunction {
    public static final String[] availJSFunctionsNames = {"loadFromFile", "saveToFile", "loadFromBinary", "loadFromBlob", "saveToBlob", "toBinary"};
    public static final String[] jsRWProperties = {"fileName", "asBinary", "contentID", "disposition"};
    public static final String[] jsROProperties = {"contentType", "isInline", "isAttachment"};
  }

  /**
   * Leaves pure-ASCII names unchanged and rewrites any other name as a UTF-8 Base64 encoded-word.
   * For "отчёт.txt" the ASCII encoding turns each Cyrillic letter into '?' while UTF-8 uses two
   * bytes for it, so the arrays differ and the name is encoded. Errors are logged, not thrown.
   */
  void encodeFileName() {
    try {
      if (content == null)
        return;
      String fileName = content.getFileName();
      if (fileName == null)
        return;
      byte[] usascii = fileName.getBytes(StandardCharsets.US_ASCII);
      byte[] utf8 = fileName.getBytes(StandardCharsets.UTF_8);
      if (Arrays.equals(usascii, utf8))
        return;
      fileName = String.format("=?UTF-8?B?%s?=", Base64BinString.Encode(utf8)); // MIME encoded-word in UTF-8, Base64
      content.setFileName(fileName);
    } catch (Throwable t) {
      Core.logger.error("ошибка кодирования имени вложения", t);
    }
  }

  /**
   * Turns a received header file name into readable text. Encoded-words, or names that
   * MailMessage.is7BitEncoding accepts, are decoded directly. Names holding any char above 0xFF
   * are taken as real Unicode and left alone. Otherwise each char is treated as one raw byte and
   * decoded again with the charset from Content-Type, or else the one MailMessage.getCharset
   * picks. IMAP parts are skipped entirely.
   */
  void decodeFileName() {
    try {
      if (content == null)
        return;
      if (content instanceof IMAPBodyPart)
        return;
      String fileName = content.getFileName();
      if (fileName == null)
        return;
      if (!fileName.equals(MimeUtility.decodeText(fileName)) || MailMessage.is7BitEncoding(fileName)) {
        content.setFileName(MimeUtility.decodeText(fileName));
        return;
      }

      if (fileName.chars().anyMatch(c -> c > 0xFF))
        return; // already decoded (RFC 2231 parameter)
      byte[] bytes = new byte[fileName.length()];
      // This form of getBytes copies the low byte of each char, which rebuilds the raw 8-bit
      // bytes. For example, UTF-8 bytes that were read as Latin-1 chars become UTF-8 bytes again.
      fileName.getBytes(0, fileName.length(), bytes, 0); // MIME 8 bit non-encoded
      String contentType = content.getContentType();
      if (contentType != null && contentType.contains("charset")) {
        ContentType type = new ContentType(contentType);
        String encoding = type.getParameter("charset");
        // A missing or unsupported charset keeps the name as it is.
        if (encoding != null && Charset.isSupported(encoding)) {
          content.setFileName(new String(bytes, Charset.forName(encoding)));
        } else {
          content.setFileName(fileName);
        }
      } else {
        String encoding = MailMessage.getCharset(fileName);
        if (encoding != null)
          content.setFileName(new String(bytes, Charset.forName(encoding)));
        else
          content.setFileName(fileName);
      }
    } catch (Throwable t) {
      Core.logger.error("Ошибка декодирования имени вложения: ", t);
    }
  }

  @Override
  public String getClassName() {
    return "MailAttachment";
  }

  /**
   * Null until a setter or loader creates a part; the getters return empty text while it is null.
   */
  private transient MimeBodyPart content = null;

  public MimeBodyPart getContent() {
    return content;
  }

  public void setContent(MimeBodyPart content) {
    this.content = content;
  }

  /**
   * When a part exists but has no file name, this returns null, unlike the other getters, which
   * return empty text.
   */
  public String getFileName() throws MessagingException {
    if (content != null)
      return content.getFileName();
    return "";
  }

  public void setFileName(String fileName) throws MessagingException {
    if (content == null)
      content = new MimeBodyPart();
    content.setFileName(fileName);
  }

  public static String strOrEmpty(String str) {
    if (str != null)
      return str;
    return "";
  }

  public String getContentID() throws MessagingException {
    if (content != null)
      return strOrEmpty(content.getContentID());
    return "";
  }

  public void setContentID(String id) throws MessagingException {
    if (content == null)
      content = new MimeBodyPart();
    content.setContentID(id);
  }

  /**
   * Case-insensitive match with "inline"; a missing disposition is empty text, so both this and
   * getIsAttachment return false.
   */
  public boolean getIsInline() throws Exception {
    String disp = getDisposition();
    return disp.equalsIgnoreCase(Part.INLINE);
  }

  public boolean getIsAttachment() throws Exception {
    String disp = getDisposition();
    return disp.equalsIgnoreCase(Part.ATTACHMENT);
  }

  /**
   * Returns the disposition of this part.
   */
  public String getDisposition() throws Exception {
    if (content != null)
      return strOrEmpty(content.getDisposition());
    return "";
  }

  /**
   * Changes the disposition of this part.
   */
  public void setDisposition(String disp) throws Exception {
    // Does nothing while no part exists, unlike the file name and content ID setters, which create
    // one.
    if (content != null)
      content.setDisposition(disp);
  }

  /**
   * Returns the Content-Type of the content of this part. The returned type may include associated parameters.
   */
  public String getContentType() throws Exception {
    if (content != null)
      return strOrEmpty(content.getContentType());
    return "";
  }

  /**
   * Script function. An optional string argument first replaces the file name; the file is then
   * read from that name, resolved through the mount file system. With no name at all it throws.
   */
  public static void loadFromFile(Context cx, Scriptable thisObj, Object[] args, Function funObj) throws Exception {
    MailAttachment self = (MailAttachment) thisObj;
    if (self.content == null)
      self.content = new MimeBodyPart();
    if (args.length > 0 && args[0] instanceof String) {
      self.content.setFileName((String) args[0]);
    }

    String fileName = self.content.getFileName();
    if (fileName != null) {
      try {
        self.content.attachFile(Core.mountFS.resolve(new File(fileName)));
        return;
      } catch (Exception e) {
        throw new Exception(String.format("Ошибка при загрузке вложения из файла \"%s\"", fileName), e);
      }
    }
    throw new Exception("Не указано имя файла вложения");
  }

  /**
   * Script function. The first argument is the target directory and is required; an optional
   * second one renames the attachment first. For ("out", "a.pdf") the path is "out\a.pdf",
   * resolved through the mount file system.
   */
  public static void saveToFile(Context cx, Scriptable thisObj, Object[] args, Function funObj) throws Exception {
    MailAttachment self = (MailAttachment) thisObj;
    if (self.content == null)
      throw new Exception("Вложение не существует");

    if (args.length > 0 && args[0] instanceof String) {
      if (args.length > 1 && args[1] instanceof String)
        self.content.setFileName((String) args[1]);

      String fileName = self.content.getFileName();
      if (fileName != null) {
        try {
          self.content.saveFile(Core.mountFS.resolve(new File((String)args[0] + "\\" + fileName)));
          return;
        } catch (Exception e) {
          throw new Exception(String.format("Ошибка при выгрузке вложения в файл \"%s\"", fileName), e);
        }
      }

      throw new Exception("Отсутствует имя файла вложения");
    }
    throw new Exception("Не указана точка монтирования для выгрузки вложения");
  }

  /**
   * Возможность загурзить двоичный объекта в виде вложения имейла.
   *
   * @param binary - двоичные данные
   * @throws Exception
   */
  public void loadFromBinary(BinaryObject binary) throws Exception {
    // Marks the part as an attachment after loading the bytes.
    loadFromBytes(binary.toByteArray());
    content.setDisposition(Part.ATTACHMENT);
  }

  /**
   * Reuses an existing part and always labels the data application/octet-stream.
   */
  public void loadFromBytes(byte[] bytes) throws Exception {
    MailAttachment self = this;
    if (self.content == null)
      self.content = new MimeBodyPart();

    try {
      self.content.setDataHandler(new DataHandler(new ByteArrayDataSource(bytes, "application/octet-stream")));
    } catch (Exception e) {
      throw new Exception("Ошибка при загрузке вложения", e);
    }
  }

  public void loadFromBlob(DatasourceField field) throws Exception {
    if (field == null)
      throw new InformException("loadFromBlob не указано поле");
    BinaryObject binary = field.getAsBinary();
    assert binary != null;
    loadFromBinary(binary);
  }

  public void saveToBlob(DatasourceField field) throws Exception {
    if (field == null)
      throw new InformException("saveToBlob не указано поле");

    BinaryObject bin = toBinary();
    field.setAsBinary(bin);
  }

  /**
   * Returns an empty object when no part exists; otherwise it reads the part's decoded content
   * stream.
   */
  public BinaryObject toBinary() throws Exception {
    BinaryObject result = new BinaryObject();
    if (content != null) {
      result.loadFromStream(content.getInputStream());
    }
    return result;
  }

  public BinaryObject getAsBinary() throws Exception {
    return toBinary();
  }

  /**
   * Refuses Java serialization, which ScriptableObject would otherwise allow; readObject refuses
   * it too.
   */
  private void writeObject(ObjectOutputStream out) throws IOException {
    throw new NotSerializableException(String.format("Сериализация объекта %s запрещена", getClass().getName()));
  }

  private void readObject(ObjectInputStream in) throws IOException {
    throw new NotSerializableException(String.format("Сериализация объекта %s запрещена", getClass().getName()));
  }

  /**
   * Attribute 0 makes a property writable and 1 (READONLY) makes it read-only to scripts.
   */
  MailAttachment() {
    defineFunctionProperties(MailAttachmentFunction.availJSFunctionsNames, getClass(), 0);
    for (String propertyName : MailAttachmentFunction.jsRWProperties) {
      defineProperty(propertyName, MailAttachment.class, 0);
    }
    for (String propertyName : MailAttachmentFunction.jsROProperties) {
      defineProperty(propertyName, MailAttachment.class, 1);
    }
  }
}
