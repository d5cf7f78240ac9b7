/*
 * Holds the attachments of one message for scripts, backed by an ArrayList. Script index access
 * reads that list, count reports its size, add appends an empty attachment, and addFile appends
 * one and loads it from a file.
 */
package inform.agent.scripts.mail;

import jakarta.mail.MessagingException;

import java.util.ArrayList;

import org.mozilla.javascript.Context;
import org.mozilla.javascript.Function;
import org.mozilla.javascript.Scriptable;
import org.mozilla.javascript.ScriptableObject;

/**
 * Список вложений
 *
 */
public class MailAttachmentsList extends ScriptableObject {

  @Override
  public String getClassName() {
    return "MailAttachmentsList";
  }

  @Override
  public Object get(int index, Scriptable start) {
    // Indexes at or beyond the size fall back to ScriptableObject's own indexed properties.
    if (index < attc.size())
      return attc.get(index);
    return super.get(index, start);
  }

  private static final String[] availJSFunctionsNames = {"add", "addFile"};
  private static final String[] jsRProperties = {"count"};

  MailAttachmentsList() {
    defineFunctionProperties(availJSFunctionsNames, getClass(), 0);
    for (String propertyName : jsRProperties) {
      defineProperty(propertyName, MailAttachmentsList.class, 1);
    }
  }

  ArrayList<MailAttachment> attc = new ArrayList<>();

  public ArrayList<MailAttachment> getAttc() {
    return attc;
  }

  /**
   * Replaces the backing list by reference; no copy is made.
   */
  public void setAttc(ArrayList<MailAttachment> attc) {
    this.attc = attc;
  }

  public int getCount() {
    return attc.size();
  }

  public MailAttachment add() throws MessagingException {
    MailAttachment at = new MailAttachment();
    attc.add(at);
    return at;
  }

  /**
   * Script function. Without a string first argument it returns null and adds nothing. The
   * attachment is appended before loading, so a failed load leaves an empty entry in the list.
   */
  public static MailAttachment addFile(Context cx, Scriptable thisObj, Object[] args, Function funObj) throws MessagingException {
    if (args.length > 0 && args[0] instanceof String) {
      try {
        MailAttachment at = ((MailAttachmentsList) thisObj).add();
        // All arguments are passed on, so the first one becomes the attachment's file name.
        MailAttachment.loadFromFile(cx, at, args, funObj);
        return at;
      } catch (Exception e) {
        throw new MessagingException(String.format("Ошибка при загрузке вложения из файла \"%s\"", (String) args[0]), e);
      }
    }
    return null;
  }

}
