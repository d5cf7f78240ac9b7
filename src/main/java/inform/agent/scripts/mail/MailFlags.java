/*
 * Shows a message's flags to scripts as boolean properties. Getters read only the Flags object
 * given at construction. Each setter changes that object and then writes the single changed flag
 * to the server through the message's folder. Recent has no setter, and user flags are returned as
 * an array of names.
 */
package inform.agent.scripts.mail;

import inform.common.SmartScriptableObject;

import jakarta.mail.Flags;
import jakarta.mail.Message;
import jakarta.mail.MessagingException;

import org.mozilla.javascript.NativeArray;
import org.mozilla.javascript.Scriptable;

/**
 * Флаги сообщения
 * @scrDoc
 */
public class MailFlags extends SmartScriptableObject {

  /**
   * Getters read only this object, and within this class only the setters change it.
   */
  private final Flags flags;
  private final Message message;

  MailFlags(Scriptable scope, Message message, Flags flags) {
    super();
    setParentScope(scope);
    this.message = message;
    this.flags = flags;
  }

  @Override
  public String getClassName() {
    return "MailFlags";
  }

  @PropertyTag
  public boolean getAnswered() {
    return flags.contains(Flags.Flag.ANSWERED);
  }

  public void setAnswered(boolean value) throws MessagingException {
    // Returns early when the value already matches, so no server call is made.
    if (getAnswered() == value) {
      return;
    }
    Flags.Flag flag = Flags.Flag.ANSWERED;
    if (value) {
      flags.add(flag);
    } else {
      flags.remove(flag);
    }
    // Sets or clears only this one flag for this one message; the message's folder has to be open.
    message.getFolder().setFlags(new Message[]{message}, new Flags(flag), value);
  }

  @PropertyTag
  public boolean getDeleted() {
    return flags.contains(Flags.Flag.DELETED);
  }

  /**
   * Setting Deleted only marks the message; it is removed from the folder by a later expunge.
   */
  public void setDeleted(boolean value) throws MessagingException {
    if (getDeleted() == value) {
      return;
    }
    Flags.Flag flag = Flags.Flag.DELETED;
    if (value) {
      flags.add(flag);
    } else {
      flags.remove(flag);
    }
    message.getFolder().setFlags(new Message[]{message}, new Flags(flag), value);
  }

  @PropertyTag
  public boolean getDraft() {
    return flags.contains(Flags.Flag.DRAFT);
  }

  public void setDraft(boolean value) throws MessagingException {
    if (getDraft() == value) {
      return;
    }
    Flags.Flag flag = Flags.Flag.DRAFT;
    if (value) {
      flags.add(flag);
    } else {
      flags.remove(flag);
    }
    message.getFolder().setFlags(new Message[]{message}, new Flags(flag), value);
  }

  @PropertyTag
  public boolean getFlagged() {
    return flags.contains(Flags.Flag.FLAGGED);
  }

  public void setFlagged(boolean value) throws MessagingException {
    if (getFlagged() == value) {
      return;
    }
    Flags.Flag flag = Flags.Flag.FLAGGED;
    if (value) {
      flags.add(flag);
    } else {
      flags.remove(flag);
    }
    message.getFolder().setFlags(new Message[]{message}, new Flags(flag), value);
  }

  /**
   * No setter is defined for this flag.
   */
  @PropertyTag
  public boolean getRecent() {
    return flags.contains(Flags.Flag.RECENT);
  }

  @PropertyTag
  public boolean getSeen() {
    return flags.contains(Flags.Flag.SEEN);
  }

  public void setSeen(boolean value) throws MessagingException {
    if (getSeen() == value) {
      return;
    }
    Flags.Flag flag = Flags.Flag.SEEN;
    if (value) {
      flags.add(flag);
    } else {
      flags.remove(flag);
    }
    message.getFolder().setFlags(new Message[]{message}, new Flags(flag), value);
  }

  @PropertyTag
  public Object getUserFlags() {
    // Names of the user-defined flags, giving an empty array when there are none.
    String[] usrFlags = flags.getUserFlags();
    return new NativeArray(usrFlags);
  }

}
