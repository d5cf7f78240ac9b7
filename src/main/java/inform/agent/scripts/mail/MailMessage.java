/*
 * Wraps a jakarta.mail Message as a Rhino script object, exposing its text, HTML, subject,
 * addresses, attachments, headers and flags as script properties, and builds outgoing MimeMessages
 * from such objects. The constructor copies the message headers into a script-visible Headers
 * object. Body text, HTML and attachments are extracted lazily by load(), which walks the MIME
 * tree once through dumpPart; dumpEnvelope fills the envelope fields from the first Message part
 * met. Because the text, HTML and attachment getters trigger that walk, values set on a wrapped
 * message before the first such getter can be overwritten by it. createMimeMessage goes the other
 * way, assembling a new or copied MimeMessage from the object's fields, attachments and custom
 * headers.
 */
package inform.agent.scripts.mail;

import inform.adt.DateTime;
import inform.adt.InformException;
import inform.adt.Strings;
import inform.agent.document.HTMLParser;
import inform.agent.document.IObserverPicture;
import inform.agent.scripts.BinaryObject;
import inform.agent.scripts.DatasourceField;

import jakarta.mail.Address;
import jakarta.mail.Header;
import jakarta.mail.Message;
import jakarta.mail.MessagingException;
import jakarta.mail.Multipart;
import jakarta.mail.Part;
import jakarta.mail.Session;
import jakarta.mail.internet.AddressException;
import jakarta.mail.internet.ContentType;
import jakarta.mail.internet.InternetAddress;
import jakarta.mail.internet.MimeBodyPart;
import jakarta.mail.internet.MimeMessage;
import jakarta.mail.internet.MimeMultipart;
import jakarta.mail.internet.MimeUtility;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.UnsupportedEncodingException;
import java.nio.charset.Charset;
import java.util.ArrayList;
import java.util.Date;
import java.util.Enumeration;
import java.util.function.Predicate;

import org.eclipse.angus.mail.imap.IMAPBodyPart;
import org.eclipse.angus.mail.imap.IMAPFolder;
import org.eclipse.angus.mail.imap.IMAPMessage;
import org.eclipse.angus.mail.pop3.POP3Message;
import org.mozilla.javascript.ConsString;
import org.mozilla.javascript.Context;
import org.mozilla.javascript.Function;
import org.mozilla.javascript.Scriptable;
import org.mozilla.javascript.ScriptableObject;
import org.mozilla.universalchardet.UniversalDetector;

public class MailMessage extends ScriptableObject implements IObserverPicture{
	/**
	 * Script functions bound by defineFunctionProperties; each name must match a public method of
	 * this class.
	 */
	private static final String [] availJSFunctionsNames = {
		"markDelete",
		"toBinary",
		"saveToBlob",
		"toAsmoDoc",
		"getMessageIndex"
	};

	/**
	 * Properties scripts may read and write; defineProperty binds each name to the matching
	 * get/set methods of this class.
	 */
	static private final String [] jsRWProperties = {
			"deleted",
			"text",
			"textHtml",
			"subject",
			"fromAddress",
			"toAddress",
			"ccAddress",
			"bccAddress",
			"attachments"
	};

	/**
	 * Defined with the READONLY attribute, so scripts can read these but not assign them.
	 */
	static private final String [] jsRProperties = {
			"dateTime",
			"headers",
			"messageID",
			"toAddressList",
			"ccAddressList",
			"bccAddressList",
			"fromAddressList",
			"flags"
	};

	/**
	 * msg may be null, in which case headers stays empty and load() does nothing.
	 */
	public MailMessage(Message msg) {
		defineFunctionProperties(availJSFunctionsNames, getClass(), 0);
		for(String name: jsRWProperties) {
			defineProperty(name, MailMessage.class, 0);
		}
		for(String name: jsRProperties) {
			defineProperty(name, MailMessage.class, ScriptableObject.READONLY);
		}
		this.msg = msg;
		headers = new Headers();
		initHeaders(msg);
		// headers is also put as a constant property, so scripts always see this same Headers
		// object and cannot rebind it.
		putConstProperty(this, "headers", headers);
	}

	/**
	 * Message number from the source folder; it is -1 until dumpEnvelope sets it.
	 */
	private int number = -1;
	private String text = "";
	private String textHtml = "";
	private String subject = "";
	private String toAddress = "";
	private String ccAddress = "";
	private String bccAddress = "";
	private String fromAddress = "";
	private MailRecipientList toAddressList;
	private MailRecipientList ccAddressList;
	private MailRecipientList bccAddressList;
	private MailRecipientList fromAddressList;
	private Date dateTime;
	/**
	 * Cached script-side form of dateTime; 0 means not yet computed, and setDateTime resets it.
	 */
	private double dateTimeValue = 0;
	private Message msg = null;
	/**
	 * Set before the MIME walk starts, so load() runs at most once even if the walk throws.
	 */
	private boolean loaded = false;
	/**
	 * Local deletion mark used for non-IMAP folders; IMAP messages are marked through flags
	 * instead (see markDelete).
	 */
	private boolean deleted;
	private MailAttachmentsList attachments = new MailAttachmentsList();
	private final Headers headers;
	/**
	 * Message-ID assigned by a script; when non-null it takes precedence over the message header
	 * and is written into the built message.
	 */
	private String messageId = null;
	private MailFlags flags = null;

	public Message internalMessage() {
		return msg;
	}

	/**
	 * Decodes each header name and value with MimeUtility.decodeText and stores them as properties
	 * of headers, so a header name that repeats keeps only its last value. Checked mail and
	 * encoding exceptions are rethrown wrapped in InformException.
	 */
	public void initHeaders(Message msg)
	{
		if(msg == null) return;

		try {
			Enumeration<?> msgHeaders = msg.getAllHeaders();
			if(msgHeaders != null) {
				while(msgHeaders.hasMoreElements()) {
					Header h = (Header)msgHeaders.nextElement();
					if(h!=null)
						putProperty(headers, MimeUtility.decodeText(h.getName()), MimeUtility.decodeText(h.getValue()));
				}
			}
		}catch(MessagingException|UnsupportedEncodingException ex) {
			throw InformException.wrap(ex);
		}
	}


	/**
	 * Walks the whole MIME tree of msg to fill text, HTML, attachments and the envelope fields,
	 * then decodes the attachment file names.
	 */
	private void load() throws Exception {
		if(!loaded && msg != null) {
			loaded = true;
			// The depth counter must start at 0 so the top-level part is never collected as an
			// attachment.
			dumpPartLevel = 0;
			dumpPart(msg, this);
			for(MailAttachment a: attachments.getAttc()) {
				a.decodeFileName();
			}
		}
	}

	@Override
	public String getClassName() {
		return "MailMessage";
	}

	public void setText(String value){
		this.text = value;
	}

	public String getText() throws Exception {
		load();
		return text;
	}

	public boolean isTextPresent() throws Exception {
		load();
		return this.text != null && !this.text.isEmpty();
	}

	public String getTextHtml() throws Exception {
		load();
		return textHtml;
	}

	public void setTextHtml(String textHtml) {
		this.textHtml = textHtml;
	}

	public boolean isTextHtmlPresent() throws Exception {
		load();
		return this.textHtml != null && !this.textHtml.isEmpty();
	}

	public boolean isTextAndHtmlPresent() throws Exception {
		return isTextPresent() && isTextHtmlPresent();
	}

	/**
	 * True when there is no text, no HTML and no attachment; createMimeMessage refuses to send
	 * such a message.
	 */
	public boolean _isEmpty() throws Exception {
		load();
		return (this.textHtml == null || this.textHtml.isEmpty())
				&& (this.text == null || this.text.isEmpty())
				&& (this.getAttachments().getCount()<=0);
	}

	/**
	 * Returns the stored field without calling load(); on a wrapped message the subject is filled
	 * by dumpEnvelope during load().
	 */
	public String getSubject() throws InformException {
		return subject;
	}

	public void setSubject(String subject) {
		this.subject = subject;
	}

	public String getFromAddress() {
		return fromAddress;
	}

	public void setFromAddress(String fromAddress) {
		this.fromAddress = fromAddress;
	}

	public int getNumber() {
		return number;
	}

	public void setNumber(int number) {
		this.number = number;
	}

	/**
	 * Converts the sent date once and caches the result; returns 0 when no date is set.
	 */
	public double getDateTime() {
		if(dateTimeValue != 0) return dateTimeValue;
		if(dateTime == null) return 0;
		dateTimeValue = DateTime.fromUnixTime(dateTime.getTime());
		return dateTimeValue;
	}

	public Boolean getDeleted(){
		return isDeleted();
	}

	public void setDateTime(Date dateTime) {
		this.dateTime = dateTime;
		this.dateTimeValue = 0;
	}

	public boolean isDeleted() {
		return deleted;
	}

	public void setDeleted(boolean deleted) {
		this.deleted = deleted;
	}

	/**
	 * Returns null when no message is wrapped or the folder protocol is not imap; for IMAP, the
	 * MailFlags wrapper is created on the first call and reused afterwards.
	 */
	public Object getFlags() throws MessagingException {
		if(msg == null) return null;
		if (flags == null && "imap".equalsIgnoreCase(msg.getFolder().getURLName().getProtocol())) {
			flags = new MailFlags(this, msg, msg.getFlags());
		}
		return flags;
	}

	public MailRecipientList getFromAddressList() {
		return fromAddressList;
	}

	/**
	 * This setter and the three below it each replace the list with a fresh one, so a null array
	 * yields an empty list; before dumpEnvelope runs, the list getters return null.
	 */
	public void setFromAddressList(Address[] addresses) {
		fromAddressList = new MailRecipientList();
		if(addresses != null) {
			for (Address address : addresses) {
				MailRecipient recipient = new MailRecipient(address);
				fromAddressList.add(recipient);
			}
		}
	}

	public MailRecipientList getToAddressList() {
		return toAddressList;
	}

	public void setToAddressList(Address[] addresses) {
		toAddressList = new MailRecipientList();
		if(addresses != null) {
			for (Address address : addresses) {
				MailRecipient recipient = new MailRecipient(address);
				toAddressList.add(recipient);
			}
		}
	}

	public MailRecipientList getCcAddressList() {
		return ccAddressList;
	}

	public void setCcAddressList(Address[] addresses) {
		ccAddressList = new MailRecipientList();
		if(addresses != null) {
			for (Address address : addresses) {
				MailRecipient recipient = new MailRecipient(address);
				ccAddressList.add(recipient);
			}
		}
	}

	public MailRecipientList getBccAddressList() {
		return bccAddressList;
	}

	public void setBccAddressList(Address[] addresses) {
		bccAddressList = new MailRecipientList();
		if(addresses != null) {
			for (Address address : addresses) {
				MailRecipient recipient = new MailRecipient(address);
				bccAddressList.add(recipient);
			}
		}
	}

	public String getToAddress() {
		return toAddress;
	}

	public void setToAddress(String toAddress) {
		this.toAddress = toAddress;
	}

	public String getCcAddress() {
		return ccAddress;
	}

	public void setCcAddress(String ccAddress) {
		this.ccAddress = ccAddress;
	}

	public String getBccAddress() {
		return bccAddress;
	}

	public void setBccAddress(String bccAddress) {
		this.bccAddress = bccAddress;
	}

	public MailAttachmentsList getAttachments() throws Exception {
		load();
		return attachments;
	}

	public void setAttachments(MailAttachmentsList attachments) {
		this.attachments = attachments;
	}

	/**
	 * For an IMAP folder this sets the deleted flag through MailFlags; otherwise it only sets the
	 * local deleted field.
	 */
	public static void markDelete(Context cx, Scriptable thisObj, Object[] args, Function funObj) throws MessagingException
	{
		MailMessage self = (MailMessage)thisObj;
		if(self.msg.getFolder() instanceof IMAPFolder) {
			Object objFlags = self.getFlags();
			if(objFlags instanceof MailFlags) {
				((MailFlags) objFlags).setDeleted(true);
			}
		}else {
			self.setDeleted(true);
		}
	}


	/**
	 * Serializes the wrapped message in RFC 822 form into a byte array, and throws when no message
	 * is wrapped.
	 */
	public BinaryObject toBinary() throws Exception{
		if(msg == null)
			throw new InformException("toBinary: MailMessage не содержит сообщения");
		ByteArrayOutputStream bs = new ByteArrayOutputStream();
		msg.writeTo(bs);
		byte[] content = bs.toByteArray();
		BinaryObject blob = new BinaryObject(content);
		return blob;
	}

	public BinaryObject toAsmoDoc() throws Throwable {
		if(msg == null)
			throw new InformException("toBinary: MailMessage не содержит сообщения");

		// Renders the HTML body through HTMLParser, passing this object as the IObserverPicture
		// the parser calls back.
		byte[] content = HTMLParser.getInstance().parse(getTextHtml(), this);
		return new BinaryObject(content);
	}

	public int getMessageIndex() {
		// Folder-assigned message number, or 0 when no message is wrapped.
		return msg == null ? 0 : msg.getMessageNumber();
	}

	/**
	 * A null field is rejected before any serialization happens.
	 */
	public void saveToBlob(DatasourceField field) throws Exception{
		if(field == null)
			throw new InformException("saveToBlob не указано поле");
		BinaryObject bin = toBinary();
		field.setAsBinary(bin);
	}

	/**
	 * Returns only the script-assigned ID, or null; createMimeMessage uses it to decide whether to
	 * override the generated Message-ID.
	 */
	public String getAssignedMessageID() {
		return messageId;
	}
	/**
	 * Prefers the script-assigned ID, then the Message-ID header of a MIME message, and falls back
	 * to an empty string.
	 */
	public String getMessageID() throws Exception {
		if(messageId != null) return messageId;
		if(msg instanceof MimeMessage) {
			MimeMessage msg = (MimeMessage)this.msg;
			String result = msg.getMessageID();
			if(result != null) return result;
		}
		return "";
	}

	public void setMessageID(String messageId) {
		this.messageId = messageId;
	}

	public final Headers getHeaders() {
		return headers;
	}

	/**
	 * True when this object wraps an existing message rather than one being composed from scratch.
	 */
	public boolean turnInMessage() {
		return msg != null;
	}

	/**
	 * Plain script object whose properties are the header name/value pairs.
	 */
	static class Headers extends ScriptableObject {
		public String getClassName() {
			return "Headers";
		}
	}

	/**
	 * Nesting depth of the current MIME walk; parts at depth 0 are never collected as attachments.
	 */
	int dumpPartLevel = 0;
	/**
	 * Ensures that only the first Message met in the walk supplies the envelope fields, not nested
	 * message/rfc822 parts.
	 */
	boolean envelopeDumped;
	
	/**
	 * Recursively classifies a part: text/plain without a disposition becomes text, any HTML
	 * becomes textHtml, multiparts recurse into each child, and a nested message recurses into its
	 * content. A later part of the same type overwrites an earlier one, so with two text/plain
	 * parts the last one wins.
	 */
	public static void dumpPart(Part p, MailMessage msg) throws Exception {
		if(!msg.envelopeDumped)
			if(p instanceof Message) {
				dumpEnvelope((Message) p, msg);
				msg.envelopeDumped = true;
			}
		
		// Only parts below the top level are candidates; the text, HTML and multipart branches
		// clear this flag, so only other types and message/rfc822 parts can become attachments.
		boolean checkAttachment = msg.dumpPartLevel>0;
		String disp = p.getDisposition();
		
		
		// A text/plain part that has a disposition, such as attachment, falls through to the
		// attachment check instead.
		if (p.isMimeType("text/plain") && disp == null){ // skip if it has some disp
			msg.setText(p.getContent().toString());
			checkAttachment = false;
		}
		else if (p.isMimeType("text/html")){
			msg.setTextHtml(p.getContent().toString());
			checkAttachment = false;
		}
		else if (p.isMimeType("multipart/*")) {
			Multipart mp = (Multipart)p.getContent();
			// Depth is raised around the children so they count as attachment candidates, and
			// restored afterwards.
			msg.dumpPartLevel++;
			int count = mp.getCount();
			for (int i = 0; i < count; i++)
				dumpPart(mp.getBodyPart(i), msg);
			msg.dumpPartLevel--;
			checkAttachment = false;
			}
		else if (p.isMimeType("message/rfc822")) {
			msg.dumpPartLevel++;
			dumpPart((Part)p.getContent(), msg);
			msg.dumpPartLevel--;
		}
		// A candidate becomes an attachment when it has any disposition or a non-empty Content-ID,
		// for example an inline image referenced from the HTML.
		if (checkAttachment && p instanceof MimeBodyPart) {
			MimeBodyPart bp = (MimeBodyPart) p;
			boolean existAttachment = disp != null;
			if(!existAttachment) {
				String contentID = bp.getContentID();
				existAttachment = !Strings.isVoid(contentID);
			}
			if(existAttachment){
				MailAttachment at = new MailAttachment();
				at.setContent(bp);
				// Goes through getAttachments(), whose load() call returns at once because loaded
				// is already true.
				msg.getAttachments().getAttc().add(at);
			}
		}
	}

    /**
     * Returns an empty string for a null or empty array; otherwise returns the comma-separated
     * Unicode form from InternetAddress.
     */
    private static String addressListToString(Address[] list) {
		if(list == null || list.length == 0 )
			return "";
        else
            return InternetAddress.toUnicodeString(list);
	}

    /**
     * True when no char exceeds 127; an empty string counts as 7-bit.
     */
    public static boolean is7BitEncoding(String input) {
        for (char c : input.toCharArray()) {
            if (c > 127) {
                return false;
            }
        }
        return true;
    }

	/**
	 * Recovers subjects sent as raw 8-bit bytes without RFC 2047 encoding. Only when the first
	 * Subject header decodes to itself and holds non-ASCII chars is it re-decoded: by the
	 * Content-Type charset if that parameter is present and supported, or by a detected charset
	 * when there is no Content-Type at all. Every other case uses message.getSubject().
	 */
	private static String getSubjectContent(Message message) throws MessagingException, IOException {
        String[] subjectHeader  = message.getHeader("Subject");
        if (subjectHeader == null || subjectHeader.length == 0) return "";
        String subject = subjectHeader[0];
        if (subject != null && subject.equals(MimeUtility.decodeText(subject)) && !is7BitEncoding(subject)) {
            String[] header = message.getHeader("Content-Type");
            String contentTypeHeader = header != null ? header[0] : null;

            if (contentTypeHeader == null) {
                // Determine the charset by analyzing the content
                byte[] bytes = new byte[subject.length()];
                // The deprecated getBytes keeps only the low eight bits of each char, turning a
                // header whose chars each carry one raw byte back into those bytes.
                subject.getBytes(0, subject.length(), bytes,0);
                String encoding = getCharset(subject);
                if (encoding != null) {
                    return new String(bytes, Charset.forName(encoding));
                }else
                    return message.getSubject();
            }
            ContentType type = new ContentType(contentTypeHeader);
            String charsetValue = type.getParameter("charset");
            if (charsetValue != null && Charset.isSupported(charsetValue)) {
                // This branch joins all Subject header values with spaces, while the detection
                // branch uses only the first value.
                String joinSubject = String.join(" ", subjectHeader).trim();
                byte[] bytes = new byte[joinSubject.length()];
                joinSubject.getBytes(0, joinSubject.length(), bytes,0);
                return new String(bytes, Charset.forName(charsetValue));
            }
            return message.getSubject();
        }
        return message.getSubject();
    }

    /**
     * Feeds the low byte of each char to UniversalDetector and returns its detected charset name,
     * or null when it cannot decide.
     */
    public static String getCharset(String value) {
        byte[] bytes = new byte[value.length()];
        value.getBytes(0, value.length(), bytes,0);
        UniversalDetector detector = new UniversalDetector(null);
        detector.handleData(bytes, 0, bytes.length);
        detector.dataEnd();
        String encoding = detector.getDetectedCharset();
        detector.reset();
        return encoding;
    }


	/**
	 * The string address fields and the recipient lists are both filled from the same address
	 * arrays of m.
	 */
	public static void dumpEnvelope(Message m, MailMessage msg) throws Exception {
		msg.setFromAddress(addressListToString(m.getFrom()));
		msg.setToAddress(addressListToString(m.getRecipients(Message.RecipientType.TO)));
		msg.setCcAddress(addressListToString(m.getRecipients(Message.RecipientType.CC)));
		msg.setBccAddress(addressListToString(m.getRecipients(Message.RecipientType.BCC)));
        msg.setSubject(getSubjectContent(m));
		msg.setDateTime(m.getSentDate());
		msg.setNumber(m.getMessageNumber());
				
		msg.setFromAddressList(m.getFrom());
		msg.setToAddressList(m.getRecipients(Message.RecipientType.TO));
		msg.setCcAddressList(m.getRecipients(Message.RecipientType.CC));
		msg.setBccAddressList(m.getRecipients(Message.RecipientType.BCC));
		
	}

	/**
	 * Finds the attachment whose Content-ID, with one leading < and one trailing > removed, equals
	 * cid exactly, and returns its decoded bytes; for example, Content-ID <logo> matches cid logo.
	 * Returns null when nothing matches or the match has no body part.
	 */
	public byte[] getImageContentById(String cid) throws Throwable {
		byte [] result = null;
		MailAttachmentsList maList = getAttachments();
		for(int i = 0; i < maList.getCount(); i++){
			MailAttachment ma = (MailAttachment) maList.getAttc().get(i);
			if(ma == null) continue;
			String maCid = ma.getContentID();
			if(maCid.startsWith("<"))
				maCid = maCid.substring(1);
			if(maCid.endsWith(">"))
				maCid = maCid.substring(0, maCid.length() - 1);
			if(maCid.compareTo(cid) == 0) {
				MimeBodyPart part = ma.getContent();
				if(part != null) {
					byte buf[] = new byte[1024];
					InputStream is = part.getInputStream();
					ByteArrayOutputStream fos = new ByteArrayOutputStream();
					int n;
					try {
						// Copies the content in 1 KB chunks until read returns -1.
						while ((n = is.read(buf, 0, buf.length)) > -1) {
							fos.write(buf, 0, n);
						}
					} finally {
						result = fos.toByteArray();
						fos.close();
					}

				}
				// Stops at the first match, even when that match has no body part.
				break;
			}
		}

		return result;
	}

	/**
	 * When a session is given and postMsg wraps an IMAP or POP3 message, the original is copied
	 * (resend); otherwise a new message is created. Then the sender, recipients and subject are
	 * set, the body is laid out according to which of text, HTML and attachments exist, and custom
	 * headers are applied. Changes are saved, and the assigned Message-ID is applied last.
	 */
	static MimeMessage createMimeMessage(MailMessage postMsg, Session session) throws Exception {
		String [] DEFAULT_HEADERS_LOWER_CASE = {"subject", "from", "to", "cc", "bcc"};

		// Matches, case-insensitively, the headers that must be set through their own script
		// properties instead of the headers table.
		final Predicate<String> TestDefaultHeaders = (nameStr) -> {
			if(nameStr == null) return false;
			String nameStrLCase = nameStr.toLowerCase();
			for (String s : DEFAULT_HEADERS_LOWER_CASE) {
				if (Strings.equals(nameStrLCase, s))
					return true;
			}
			return false;
		};

		String contentType = null;
		boolean resend = session != null && (
				postMsg.msg instanceof IMAPMessage
						|| postMsg.msg instanceof POP3Message);

		MimeMessage msg = resend ? new MimeMessage((MimeMessage)postMsg.msg) : new MimeMessage(session);
		// A composed message has no source, so whatever headers the new message carries are copied
		// into postMsg's headers object.
		if(!postMsg.turnInMessage())
			postMsg.initHeaders(msg);

		String fromAddress = postMsg.getFromAddress();
		if (fromAddress != null && fromAddress.length() > 0) {
			try {
				msg.setFrom(SMTPConnection.encodeAddress(fromAddress));
			} catch (AddressException e) {
				throw InformException.wrap(e, String.format("Адрес отправителя задан неверно: \"%s\"", fromAddress));
			}
		}
		// A recipient is mandatory; CC and BCC are set only when non-empty.
		if (postMsg.getToAddress().isEmpty())
			throw new InformException("Не задан адрес получателя!");
		try {
			msg.setRecipients(Message.RecipientType.TO, SMTPConnection.encodeAddress(postMsg.getToAddress()));
			if (!postMsg.getCcAddress().isEmpty()) {
				msg.setRecipients(Message.RecipientType.CC, SMTPConnection.encodeAddress(postMsg.getCcAddress()));
			}
			if (!postMsg.getBccAddress().isEmpty()) {
				msg.setRecipients(Message.RecipientType.BCC, SMTPConnection.encodeAddress(postMsg.getBccAddress()));
			}
		} catch (AddressException e) {
			throw InformException.wrap(e, String.format("Адрес получателя задан неверно: \"%s\"", postMsg.getToAddress()));
		}
		msg.setSubject(postMsg.getSubject());
		// _isEmpty calls load(), so for a wrapped message the body and attachments come from its
		// MIME content.
		if (postMsg._isEmpty())
			throw new InformException("Пустой контент письма");
		// Single-part case, with no attachments and at most one body: HTML wins when only it is
		// present, and the body is encoded as windows-1251.
		if ((postMsg.getAttachments().getAttc().isEmpty())
				&& (!postMsg.isTextAndHtmlPresent())) {
			if (postMsg.isTextHtmlPresent()) {
				msg.setText(postMsg.getTextHtml(), "windows-1251", "html");
			} else if (postMsg.isTextPresent()) {
				msg.setText(postMsg.getText(), "windows-1251");
			}
		} else {
			// Both bodies and no attachments give one multipart/alternative; attachments with one
			// body give multipart/mixed holding that body; attachments with both bodies give a
			// mixed multipart whose first part wraps an alternative of text then HTML.
			boolean noAtts = postMsg.getAttachments().getAttc().isEmpty();
			Multipart mp = new MimeMultipart(noAtts ? "alternative" : "mixed");
			Multipart body = (noAtts || !postMsg.isTextAndHtmlPresent()) ? mp : new MimeMultipart("alternative");
			if (postMsg.isTextPresent()) {
				MimeBodyPart text = new MimeBodyPart();
				text.setText(postMsg.getText(), "windows-1251");
				body.addBodyPart(text);
			}
			if (postMsg.isTextHtmlPresent()) {
				MimeBodyPart text = new MimeBodyPart();
				text.setText(postMsg.getTextHtml(), "windows-1251", "html");
				body.addBodyPart(text);
			}
			// body differs from mp only in the nested-alternative layout, which needs its own
			// wrapping part.
			if (body != mp) {
				MimeBodyPart alt = new MimeBodyPart();
				alt.setContent(body);
				mp.addBodyPart(alt);
			}
			ArrayList<MailAttachment> atts = postMsg.getAttachments().getAttc();
			for (int i = 0; i < atts.size(); i++) {
				if (atts.get(i).getContent() != null) {
					// The file name is encoded only while the part is added and restored
					// afterwards, except for IMAP body parts, whose name stays encoded.
					String rawFileName = atts.get(i).getFileName();
					atts.get(i).encodeFileName();
					try {
						mp.addBodyPart(atts.get(i).getContent());
					}finally {
						if(!(atts.get(i).getContent() instanceof IMAPBodyPart)){
							atts.get(i).setFileName(rawFileName);
						}
					}
				}
			}

			msg.setContent(mp);
			// Kept so the Content-Type header can be restored below on resend.
			contentType = mp.getContentType();
		}
		msg.setSentDate(new java.util.Date());
		// support custom headers
		for(Object name: postMsg.getHeaders().getIds()) {
			// Only non-empty string values are applied; a reserved header name throws for a new
			// message and is skipped on resend.
			if (name != null && name.toString() != null) {
				String nameStr = name.toString();
				if(!nameStr.isEmpty()) {
					Object v = postMsg.getHeaders().get(name);
					if(v instanceof String || v instanceof ConsString) {
						String valueStr = v.toString();
						if(valueStr == null || valueStr.isEmpty()) continue;
						if(TestDefaultHeaders.test(nameStr)) {
							if(!resend) // Do not throw exception when resend (work with last content type)
								throw new InformException(String.format("Запрещено использование заголовка '%s' через таблицу headers. Для настройки этого заголовка используйте подходящее js-свойство сообщения.", nameStr));
						}else
							msg.setHeader(nameStr, valueStr);
					}
				}
			}
		}
		if(resend && contentType != null) {
			// When resend it's necessary to preserve structure of boundaries,
			// so set the content type according mp.getContentType()
			msg.setHeader("Content-Type", contentType);
		}
		// saveChanges regenerates headers such as Message-ID, so an assigned ID must be set after
		// it.
		msg.saveChanges();
		String msgId = postMsg.getAssignedMessageID();
		if(msgId != null) {
			msg.setHeader("Message-ID", msgId);
		}
		return msg;
	}

}
