package inform.agent;

import static org.junit.jupiter.api.Assertions.*;

import java.io.File;
import java.lang.reflect.Method;
import java.nio.ByteBuffer;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.security.KeyPair;
import java.security.KeyPairGenerator;
import java.security.Signature;
import java.util.Arrays;
import java.util.Base64;

import org.junit.jupiter.api.Test;

/** J7 login with an authorized Ed25519 key */
class AuthorizedKeysTest {
    /** the public key as an OpenSSH authorized_keys line */
    static String sshLine(KeyPair keys) {
        byte[] x509 = keys.getPublic().getEncoded();
        byte[] raw = Arrays.copyOfRange(x509, x509.length - 32, x509.length);
        byte[] type = "ssh-ed25519".getBytes(StandardCharsets.US_ASCII);
        ByteBuffer blob = ByteBuffer.allocate(8 + type.length + raw.length);
        blob.putInt(type.length).put(type).putInt(raw.length).put(raw);
        return "ssh-ed25519 " + Base64.getEncoder().encodeToString(blob.array()) + " ivanov@host";
    }

    static byte[] sign(KeyPair keys, byte[] data) throws Exception {
        Signature s = Signature.getInstance("Ed25519");
        s.initSign(keys.getPrivate());
        s.update(data);
        return s.sign();
    }

    // the folder is chosen at the start (Core.initAuthorizedKeys); choose it again
    private static void initAuthorizedKeys() throws Exception {
        Method init = Core.class.getDeclaredMethod("initAuthorizedKeys");
        init.setAccessible(true);
        init.invoke(null);
    }

    @Test
    void keyFromTheAuthorizedKeysFolderVerifiesTheLoginSignature() throws Exception {
        TestAgent.start();
        KeyPairGenerator g = KeyPairGenerator.getInstance("Ed25519");
        KeyPair keys = g.generateKeyPair(), other = g.generateKeyPair();
        File root = Files.createTempDirectory("keys").toFile();
        File folder = new File(root, "authorized_keys");
        folder.mkdir();
        Files.writeString(new File(folder, "ivanov").toPath(), "# keys of ivanov\n" + sshLine(other) + "\n" + sshLine(keys) + "\n");
        Files.writeString(new File(root, "outside").toPath(), sshLine(keys) + "\n");
        byte[] data = "login challenge".getBytes(StandardCharsets.UTF_8);
        String old = Ini.authorizedKeysPath;
        try {
            Ini.authorizedKeysPath = folder.getPath();
            initAuthorizedKeys();
            assertTrue(Core.needCheckAuthorizedKeys());
            assertTrue(Core.isLoginCertExists("ivanov"));
            assertTrue(Core.isAuthorizedKeyValid("ivanov", sign(keys, data), data));

            assertFalse(Core.isAuthorizedKeyValid("ivanov", sign(keys, "other".getBytes(StandardCharsets.UTF_8)), data));
            byte[] stranger = sign(g.generateKeyPair(), data);
            assertFalse(Core.isAuthorizedKeyValid("ivanov", stranger, data));
            // a file outside the folder is never read
            assertFalse(Core.isLoginCertExists("../outside"));
            assertFalse(Core.isAuthorizedKeyValid("../outside", sign(keys, data), data));
            assertFalse(Core.isAuthorizedKeyValid("petrov", sign(keys, data), data));

            Ini.authorizedKeysOff = true;
            initAuthorizedKeys();
            assertFalse(Core.needCheckAuthorizedKeys());
            assertFalse(Core.isLoginCertExists("ivanov"));
        } finally {
            Ini.authorizedKeysOff = false;
            Ini.authorizedKeysPath = old;
            initAuthorizedKeys();
        }
    }
}
