/*
 * Tests the MailLibrary script object end to end against one GreenMail instance that serves SMTP,
 * POP3 and IMAP on free loopback ports for the whole class. Scripts run through TestAgent connect
 * to it, while the Java side prepares mailboxes and .eml files or inspects what GreenMail
 * received. Files written under TestAgent.home are the ones scripts open as work:/ paths, and the
 * address test reads addr.eml produced in addressMessage. Each test registers its own user address
 * so that messages from different tests stay apart.
 */
package inform.agent.scripts.mail;

import static org.junit.jupiter.api.Assertions.*;

import inform.agent.TestAgent;
import inform.agent.scripts.BinaryObject;

import com.icegreen.greenmail.util.GreenMail;
import com.icegreen.greenmail.util.ServerSetup;
import com.icegreen.greenmail.util.ServerSetupTest;

import jakarta.mail.Message;
import jakarta.mail.Multipart;
import jakarta.mail.Session;
import jakarta.mail.internet.InternetAddress;
import jakarta.mail.internet.MimeBodyPart;
import jakarta.mail.internet.MimeMessage;
import jakarta.mail.internet.MimeMultipart;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.Properties;

import org.junit.jupiter.api.AfterAll;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;

/** Mail through the MailLibrary script object, against GreenMail on the loopback */
class MailLibraryTest {
    /**
     * Started once and shared; users and their messages persist across tests until stop.
     */
    static GreenMail mail;

    @BeforeAll
    static void start() throws Exception {
        TestAgent.start();
        // Dynamic ports mean scripts must be given the actual ports from getSmtp, getPop3 and
        // getImap.
        mail = new GreenMail(ServerSetup.dynamicPort(ServerSetupTest.SMTP_POP3_IMAP));
        mail.start();
    }

    @AfterAll
    static void stop() {
        mail.stop();
    }

    /**
     * Builds a plain UTF-8 text message from a fixed sender; saveChanges fills derived headers
     * before the message is delivered or written.
     */
    static MimeMessage message(String to, String subject, String text) throws Exception {
        MimeMessage m = new MimeMessage(Session.getInstance(new Properties()));
        m.setFrom(new InternetAddress("sender@localhost"));
        m.setRecipients(Message.RecipientType.TO, to);
        m.setSubject(subject, "UTF-8");
        m.setText(text, "UTF-8");
        m.saveChanges();
        return m;
    }

    static Object run(String body) throws Throwable {
        return TestAgent.runScript(body);
    }

    @Test
    void composesAndSendsOverSmtp() throws Throwable {
        mail.setUser("robot@localhost", "robot", "pw");
        // Written into TestAgent.home so the script can attach it as work:/отчет.txt.
        Files.writeString(new File(TestAgent.home, "отчет.txt").toPath(), "report body");
        Object id = run("var m = MailLibrary.createMessage();\n"
                + "m.subject = 'Отчёт за май'; m.fromAddress = 'Робот <robot@localhost>';\n"
                + "m.toAddress = 'bob@localhost'; m.ccAddress = 'carol@localhost'; m.bccAddress = 'dave@localhost';\n"
                + "m.text = 'Добрый день'; m.headers['X-Job'] = 'J52';\n"
                + "m.attachments.addFile('work:/отчет.txt');\n"
                + "var s = MailLibrary.createSmtpConnection();\n"
                + "s.host = '127.0.0.1:" + mail.getSmtp().getPort() + "'; s.username = 'robot'; s.password = 'pw';\n"
                + "s.connect(); s.send(m); s.close();\n"
                + "return m.messageID;");
        // One copy arrives for each of the To, Cc and Bcc recipients, so there are three identical
        // messages and any one of them can be checked.
        MimeMessage[] got = mail.findReceivedMessages(u -> u.getEmail().matches("(bob|carol|dave)@localhost"), x -> true)
                .toArray(MimeMessage[]::new);
        assertEquals(3, got.length);
        MimeMessage m = got[0];
        assertEquals(id, m.getMessageID());
        assertEquals("Отчёт за май", m.getSubject());
        assertEquals("Робот", ((InternetAddress)m.getFrom()[0]).getPersonal());
        assertEquals("bob@localhost", m.getRecipients(Message.RecipientType.TO)[0].toString());
        assertEquals("carol@localhost", m.getRecipients(Message.RecipientType.CC)[0].toString());
        // The Bcc recipient receives the message but is not listed in its headers.
        assertNull(m.getRecipients(Message.RecipientType.BCC));
        assertEquals("J52", m.getHeader("X-Job")[0]);
        Multipart mp = (Multipart)m.getContent();
        assertEquals(2, mp.getCount());
        // The script names no charset, yet the text part must be sent as windows-1251.
        assertTrue(mp.getBodyPart(0).getContentType().contains("windows-1251"), mp.getBodyPart(0).getContentType());
        assertEquals("Добрый день", mp.getBodyPart(0).getContent());
        // The attachment name travels MIME-encoded and is decoded before comparing.
        assertEquals("отчет.txt", jakarta.mail.internet.MimeUtility.decodeText(mp.getBodyPart(1).getFileName()));
        assertEquals("report body", new String(mp.getBodyPart(1).getInputStream().readAllBytes(), StandardCharsets.US_ASCII));
    }

    @Test
    void smtpRefusesIncompleteMessagesAndBadLogin() throws Throwable {
        mail.setUser("guard@localhost", "guard", "pw");
        // attempt starts from a minimal message with a recipient and text and applies one change.
        // It returns 'sent' or the error text, so each case adds one entry to the result.
        Object r = run("var s = MailLibrary.createSmtpConnection();\n"
                + "s.host = '127.0.0.1:" + mail.getSmtp().getPort() + "'; s.username = 'guard'; s.password = 'pw'; s.connect();\n"
                + "function attempt(f) { var m = MailLibrary.createMessage(); m.toAddress = 'bob@localhost'; m.text = 't'; f(m);\n"
                + "  try { s.send(m); return 'sent'; } catch (e) { return String(e.message || e); } }\n"
                + "var r = [attempt(function(m) { m.toAddress = ''; }), attempt(function(m) { m.text = ''; }),\n"
                + "  attempt(function(m) { m.headers['Subject'] = 'x'; })];\n"
                + "s.close(); var bad = MailLibrary.createSmtpConnection();\n"
                + "bad.host = s.host; bad.username = 'guard'; bad.password = 'wrong';\n"
                + "try { bad.connect(); r.push('connected'); } catch (e) { r.push(String(e.message || e)); }\n"
                + "return r.join('\\n');");
        // The entries are split on the newline, written as \\n so that the script source holds the
        // escape. Their order is: no recipient, empty text, forbidden Subject header, failed
        // login.
        String[] parts = r.toString().split("\n");
        assertTrue(parts[0].contains("Не задан адрес получателя"), parts[0]);
        assertTrue(parts[1].contains("Пустой контент письма"), parts[1]);
        assertTrue(parts[2].contains("Запрещено использование заголовка 'Subject'"), parts[2]);
        assertTrue(parts[3].contains("Ошибка при установленни соединения с SMPT сервером"), parts[3]);
    }

    @Test
    void readsAndDeletesOverPop3() throws Throwable {
        // deliver puts messages straight into the user's mailbox without going through SMTP.
        var user = mail.setUser("pop@localhost", "pop", "pw");
        user.deliver(message("pop@localhost", "первое", "один"));
        user.deliver(message("pop@localhost", "второе", "два"));
        String script = "var p = MailLibrary.createPop3Connection();\n"
                + "p.host = '127.0.0.1:" + mail.getPop3().getPort() + "'; p.username = 'pop'; p.password = 'pw';\n"
                + "p.connect(); var list = p.messages; var r = [];\n"
                + "for (var i = 0; i < list.count; i++) r.push(list[i].subject + ':' + list[i].text.trim());\n"
                + "list[0].markDelete(); p.close(); return r.join(',');";
        // The first run lists both messages and marks the first for deletion before close.
        assertEquals("первое:один,второе:два", run(script));
        // Without markDelete, the second run shows only the second message, so the earlier
        // deletion was applied.
        assertEquals("второе:два", run(script.replace("list[0].markDelete(); ", "")));
    }

    @Test
    void worksWithImapFoldersFlagsAndMoves() throws Throwable {
        var user = mail.setUser("imap@localhost", "imap", "pw");
        user.deliver(message("imap@localhost", "a", "1"));
        user.deliver(message("imap@localhost", "b", "2"));
        // getMessageByIndex(1) returns 'a', the first delivered message, whose flags are read back
        // through a fresh lookup by uid before it is moved to Archive. A newly composed message
        // 'c' is then appended to Archive.
        Object r = run("var c = MailLibrary.createImapConnection();\n"
                + "c.host = '127.0.0.1:" + mail.getImap().getPort() + "'; c.username = 'imap'; c.password = 'pw';\n"
                + "c.connect(); var archive = c.createFolder('Archive');\n"
                + "var names = c.getFolderNames().join('|');\n"
                + "var inbox = c.getFolder('INBOX'); inbox.openRW();\n"
                + "var m = inbox.getMessageByIndex(1); m.flags.seen = true; m.flags.flagged = true;\n"
                + "var uid = inbox.getUid(m); var same = inbox.getMessageByUid(uid);\n"
                + "var flags = same.flags.seen + '/' + same.flags.flagged + '/' + same.flags.deleted;\n"
                + "inbox.moveMessage(m, archive);\n"
                + "var added = MailLibrary.createMessage(); added.toAddress = 'imap@localhost'; added.subject = 'c'; added.text = '3';\n"
                + "archive.addMessage(added);\n"
                + "inbox.close(); inbox.open(); var left = inbox.getMessageCount(); inbox.close();\n"
                + "archive.open(); var moved = archive.getMessagesByIndex(1, 10); var subjects = [];\n"
                + "for (var i = 0; i < moved.count; i++) subjects.push(moved[i].subject); archive.close();\n"
                + "var refused = ''; try { c.createFolder('INBOX'); } catch (e) { refused = 'refused'; }\n"
                + "c.deleteFolder('Archive'); var gone = c.getFolder('Archive') == null;\n"
                + "c.close();\n"
                + "return [names, flags, left, subjects.join('|'), refused, gone].join(';');");
        // Six values joined by ';': folder names, seen/flagged/deleted of the looked-up message,
        // the inbox count after the move, Archive subjects, whether recreating INBOX failed, and
        // whether Archive is gone after deleteFolder.
        String[] parts = r.toString().split(";");
        assertTrue(parts[0].contains("INBOX") && parts[0].contains("Archive"), parts[0]);
        assertEquals("true/true/false", parts[1]);
        assertEquals("1", parts[2]);
        assertEquals("a|c", parts[3]);
        assertEquals("refused", parts[4]);
        assertEquals("true", parts[5]);
    }

    /**
     * Writes the full MIME form into TestAgent.home so that a script can read it as work:/ plus
     * the name.
     */
    static void writeMessage(String name, MimeMessage m) throws Exception {
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        m.writeTo(out);
        Files.write(new File(TestAgent.home, name).toPath(), out.toByteArray());
    }

    @Test
    void loadsMimeBytesAndSavesAttachments() throws Throwable {
        // message() supplies subject and addresses; its text body is replaced by a multipart
        // holding text and a 4-byte attachment.
        MimeMessage m = message("x@localhost", "с вложением", "текст");
        MimeMultipart mp = new MimeMultipart();
        MimeBodyPart text = new MimeBodyPart();
        text.setText("текст", "UTF-8");
        MimeBodyPart file = new MimeBodyPart();
        file.setContent(new byte[] {1, 2, 3, 4}, "application/octet-stream");
        file.setFileName("данные.bin");
        file.setDisposition(MimeBodyPart.ATTACHMENT);
        mp.addBodyPart(text);
        mp.addBodyPart(file);
        m.setContent(mp);
        m.saveChanges();
        writeMessage("in.eml", m);
        // Created beforehand as the folder that saveToFile writes into.
        new File(TestAgent.home, "out").mkdirs();
        // Any mismatch in subject, text, attachment count, name or disposition throws and fails
        // the run. Otherwise the script saves the attachment and returns the message
        // re-serialized.
        Object bin = run("var m = MailLibrary.loadMessageFromBinary(FileSystem.openBinaryFile('work:/in.eml').readAll());\n"
                + "var a = m.attachments[0];\n"
                + "if (m.subject != 'с вложением' || m.text != 'текст' || m.attachments.count != 1 || a.fileName != 'данные.bin' || !a.isAttachment) throw 'parsed ' + m.subject + m.attachments.count + a.fileName;\n"
                + "a.saveToFile('work:/out');\n"
                + "if (a.toBinary().size != 4) throw 'size';\n"
                + "return m.toBinary();");
        // saveToFile keeps the attachment's own name inside the target folder.
        assertArrayEquals(new byte[] {1, 2, 3, 4}, Files.readAllBytes(new File(TestAgent.home, "out/данные.bin").toPath()));
        // The returned binary is parsed again to show that the subject and both parts survive.
        MimeMessage back = new MimeMessage(null, BinaryObject.toInputStream((BinaryObject)bin));
        assertEquals("с вложением", back.getSubject());
        assertEquals(2, ((Multipart)back.getContent()).getCount());
    }

    @Test
    void convertsHtmlMailToDocumentAndBack() throws Throwable {
        // Only the count of these bytes is checked after the round trip.
        byte[] png = {(byte)0x89, 'P', 'N', 'G', 13, 10, 26, 10, 0, 0, 0, 13};
        MimeMessage m = message("x@localhost", "html", "");
        // The related multipart binds the HTML body to the inline image it references as
        // cid:logo@x.
        MimeMultipart related = new MimeMultipart("related");
        MimeBodyPart html = new MimeBodyPart();
        html.setText("<html><body><p>Первый &amp; абзац</p><p>Картинка: <img src=\"cid:logo@x\"></p>"
                + "<table><tr><td>A1</td><td>B1</td></tr></table></body></html>", "UTF-8", "html");
        MimeBodyPart image = new MimeBodyPart();
        image.setContent(png, "image/png");
        image.setContentID("<logo@x>");
        image.setDisposition(MimeBodyPart.INLINE);
        related.addBodyPart(html);
        related.addBodyPart(image);
        m.setContent(related);
        m.saveChanges();
        writeMessage("html.eml", m);
        // The message goes to a document with toAsmoDoc and back with createMessageFromDocument.
        // The broken-bar separator leaves HTML and plain text intact when the result is split.
        Object r = run("var m = MailLibrary.loadMessageFromBinary(FileSystem.openBinaryFile('work:/html.eml').readAll());\n"
                + "var doc = m.toAsmoDoc(); var back = MailLibrary.createMessageFromDocument(doc);\n"
                + "var a = back.attachments[0];\n"
                + "return [back.textHtml, back.text, back.attachments.count, a.contentID, a.disposition, a.toBinary().size].join('¦');");
        String[] parts = r.toString().split("¦");
        // The rebuilt HTML keeps the escaped ampersand, renames the image reference to cid:image1
        // and wraps each table cell in a paragraph.
        assertTrue(parts[0].contains("<p>Первый &amp; абзац</p>") && parts[0].contains("<img src=\"cid:image1\">")
                && parts[0].contains("<tr><td><p>A1</p></td><td><p>B1</p></td></tr>"), parts[0]);
        // The derived plain text unescapes the ampersand and separates table cells with a tab.
        assertTrue(parts[1].contains("Первый & абзац") && parts[1].contains("Картинка:") && parts[1].contains("A1\tB1"), parts[1]);
        assertEquals("1", parts[2]);
        // The image returns as the only attachment, inline, with content ID <image1> and its
        // original byte count.
        assertEquals("<image1>", parts[3]);
        assertEquals("inline", parts[4]);
        assertEquals(String.valueOf(png.length), parts[5]);
    }

    @Test
    void encodesDecodesAndParsesAddresses() throws Throwable {
        // Encoding with 'B' yields an encoded word, while ASCII 'hello' without options comes back
        // unchanged. A non-string argument must throw.
        Object r = run("var e = MailLibrary.encodeText('Привет', 'UTF-8', 'B');\n"
                + "var plain = MailLibrary.encodeText('hello');\n"
                + "var m = MailLibrary.loadMessageFromBinary(FileSystem.openBinaryFile('work:/addr.eml').readAll());\n"
                + "var a = MailLibrary.parseAddress(m.toAddressList[0]);\n"
                + "var bad = ''; try { MailLibrary.encodeText(1); } catch (x) { bad = 'refused'; }\n"
                + "return [e, MailLibrary.decodeText(e), plain, a.address, a.personal, m.toAddressList.count, bad].join(';');");
        // The expected fields, in order: the encoded word, its decoding, the plain text, the first
        // To address and its personal name, the number of To addresses, and the refusal marker.
        assertEquals("=?UTF-8?B?0J/RgNC40LLQtdGC?=;Привет;hello;ivan@localhost;Иван Петров;2;refused", r);
    }

    @BeforeAll
    static void addressMessage() throws Exception {
        TestAgent.start();
        MimeMessage m = message("x@localhost", "addr", "t");
        m.setRecipients(Message.RecipientType.TO, new InternetAddress[] {new InternetAddress("ivan@localhost", "Иван Петров", "UTF-8"),
                new InternetAddress("olga@localhost")});
        m.saveChanges();
        writeMessage("addr.eml", m);
    }
}
