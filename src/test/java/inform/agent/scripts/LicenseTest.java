/*
 * Issues licence keys through the script Crypto library, signed with an Ed25519 key generated for
 * the test, and checks them from outside. The key is decoded as a tagged stream holding a content
 * block and its signature. The signature is verified with the test's public key and the content
 * tags are read back. Other tests check that bad input stops issuing and that a key with this
 * signature is refused on install, on check and in createLicense.
 */
package inform.agent.scripts;

import static org.junit.jupiter.api.Assertions.*;

import inform.adt.taggedio.TaggedReader;
import inform.agent.TestAgent;

import java.io.File;
import java.nio.file.Files;
import java.security.KeyPair;
import java.security.KeyPairGenerator;
import java.security.Signature;
import java.util.Base64;
import java.util.zip.Adler32;

import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;

/** Licence keys are issued with a private key of one's own, and only the vendor's signature is accepted */
class LicenseTest {
    /**
     * Generated once before all tests; its private half goes to the file ppk, which issue() passes
     * as l.ppk.
     */
    static KeyPair ed;
    static File ppk;

    @BeforeAll
    static void key() throws Exception {
        TestAgent.start();
        ed = KeyPairGenerator.getInstance("Ed25519").generateKeyPair();
        ppk = new File(TestAgent.home, "licence.key");
        // The private key is written in its PKCS#8 encoding, as getEncoded returns it.
        Files.write(ppk.toPath(), ed.getPrivate().getEncoded());
    }

    static String hwid(boolean valid) {
        // 36 bytes: four checksum bytes, then 32 data bytes each holding the low byte of i * 7.
        byte[] id = new byte[36];
        for (int i = 4; i < id.length; i++)
            id[i] = (byte)(i * 7);
        Adler32 adler = new Adler32();
        adler.update(id, 4, 32);
        // This is the Adler-32 of the 32 data bytes; adding 1 when invalid gives an HWID whose
        // checksum no longer matches.
        long crc = adler.getValue() + (valid ? 0 : 1);
        // The checksum is stored little-endian: id[0] gets the lowest byte.
        for (int i = 0; i < 4; i++)
            id[i] = (byte)(crc >> (8 * i));
        return "D" + Base64.getEncoder().encodeToString(id);
    }

    static String issue(String setup) throws Throwable {
        // Sets every required field first, so setup only has to override one of them before
        // generateKey.
        return TestAgent.runScript("var l = Crypto.createLicense(); l.productCode = 7; l.text = 'Лицензия базы данных'; l.clientLimit = 5;\n"
                + "l.minVersion = '1.0.0.0'; l.maxVersion = '9.0.0.0'; l.createSerialNo(); l.ppk = '" + ppk.getPath() + "'; l.setTrial();\n"
                + setup + "\nreturn l.generateKey();").toString();
    }

    @Test
    void issuesKeySignedWithOwnPrivateKey() throws Throwable {
        String key = issue("l.hwid = '" + hwid(true) + "';");
        TaggedReader r = new TaggedReader(Base64.getDecoder().decode(key));
        byte[] content = null, signature = null;
        // Only the content and signature tags are kept; the signature covers the raw content
        // bytes.
        while (r.next()) {
            if (r.getCurrentTag() == License.TAG_LICENCE_FILE_CONTENT)
                content = r.getRaw();
            else if (r.getCurrentTag() == License.TAG_LICENCE_FILE_SIGNATURE)
                signature = r.getRaw();
        }
        Signature v = Signature.getInstance("Ed25519");
        v.initVerify(ed.getPublic());
        v.update(content);
        assertTrue(v.verify(signature));
        TaggedReader c = new TaggedReader(content);
        int product = 0, type = -1;
        String text = null, serial = null;
        boolean hardware = false;
        // Each tag is read by its type; the hardware tag is only checked for presence, and any
        // other tag is skipped.
        while (c.next()) {
            switch (c.getCurrentTag()) {
            case License.TAG_LICENCE_PRODUCT -> product = c.getInt();
            case License.TAG_LICENCE_TEXT -> text = c.getString();
            case License.TAG_LICENCE_SERIAL_NO -> serial = c.getString();
            case License.TAG_LICENCE_LICENCE_TYPE -> type = c.getInt();
            case License.TAG_LICENCE_HARDWARE_NO -> hardware = true;
            default -> c.skip();
            }
        }
        assertEquals(7, product);
        assertEquals("Лицензия базы данных", text);
        // createSerialNo must give at least 30 characters, the minimum the issuer enforces.
        assertTrue(serial.length() >= 30, serial);
        assertEquals(License.LICENCE_TYPE_TRIAL, type);
        assertTrue(hardware);
    }

    @Test
    void issuingRefusesShortSerialBadHwidAndUnknownProduct() {
        // Each setup runs after the defaults in issue(), so exactly one value is wrong in each
        // case.
        assertRefused("l.serialNo = '12345';", "не менее 30 символов");
        assertRefused("l.hwid = '" + hwid(false) + "';", "контрольная сумма HWID");
        assertRefused("l.productCode = 99;", "Неизвестный продукт");
    }

    static void assertRefused(String setup, String message) {
        Throwable e = assertThrows(Throwable.class, () -> issue(setup));
        assertTrue(e.getMessage().contains(message), e.getMessage());
    }

    @Test
    void keySignedWithoutVendorKeyIsRefused() throws Throwable {
        String key = issue("");
        // The script catches the error so its message can be checked as a returned string.
        Object r = TestAgent.runScript("try { Crypto.createLicense('" + key + "'); return 'accepted'; } catch (e) { return String(e.message || e); }");
        assertTrue(r.toString().contains("Неверная подпись лицензии"), r.toString());
        // The same key is refused by install and by checkLicence for product 7.
        assertThrows(Exception.class, () -> new License().install(key));
        assertFalse(new License().checkLicence(7, key));
        // An empty key string gives a licence object with no text rather than an error.
        assertEquals("", TestAgent.runScript("return Crypto.createLicense('').text || '';"));
    }
}
