/*
 * Signs data with an Ed25519 private key read from a file, and checks Ed25519 signatures either
 * against a key from an authorized_keys entry or, for licences and licensing modules, through
 * isSignValid, which turns every signature down. verifyAuthorizedKey decodes the Base64 text,
 * turns the bytes into a key with publicKey and passes it to verify. Failures there are logged and
 * reported as false rather than thrown. createSignature instead wraps every read, decode or crypto
 * failure in an InformException that names the key file.
 */
package inform.agent;

import inform.adt.InformException;

import java.io.IOException;
import java.nio.ByteBuffer;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.security.GeneralSecurityException;
import java.security.KeyFactory;
import java.security.PrivateKey;
import java.security.PublicKey;
import java.security.Signature;
import java.security.spec.PKCS8EncodedKeySpec;
import java.security.spec.X509EncodedKeySpec;
import java.util.Arrays;
import java.util.Base64;

/**
 * Подписи Ed25519: лицензии и модули лицензирования (открытый ключ производителя), ключи входа
 * из authorized_keys, подписание закрытым ключом из файла.
 * Открытый ключ производителя был частью нативного хоста, которого здесь нет: подписи производителя
 * (лицензии, модули лицензирования) проверить нечем, и все они отклоняются.
 */
public final class EdDsa {
    // DER-префикс SubjectPublicKeyInfo для 32-байтного ключа Ed25519
    private static final byte[] X509_PREFIX = {0x30, 0x2a, 0x30, 0x05, 0x06, 0x03, 0x2b, 0x65, 0x70, 0x03, 0x21, 0x00};
    /**
     * Expected type string of an OpenSSH key blob; publicKey compares the first length-prefixed
     * field of the decoded bytes against it.
     */
    private static final byte[] SSH_KEY_TYPE = "ssh-ed25519".getBytes(StandardCharsets.US_ASCII);

    private EdDsa() {
    }

    /** подпись data[0..size) закрытым ключом PKCS#8 (PEM или DER) из файла keyPath */
    public static byte[] createSignature(String keyPath, byte[] data, int size) {
        try {
            byte[] key = Files.readAllBytes(Path.of(keyPath));
            String text = new String(key, StandardCharsets.US_ASCII);
            // PEM text is found by its armour line: the regex drops every BEGIN and END line and
            // the MIME decoder skips line breaks, leaving the DER bytes; any other file content is
            // used as DER as it stands.
            if (text.contains("-----BEGIN"))
                key = Base64.getMimeDecoder().decode(text.replaceAll("-----[^-]+-----", ""));
            // The bytes must be a PKCS#8 Ed25519 key; anything else throws
            // InvalidKeySpecException, a GeneralSecurityException caught below.
            PrivateKey privateKey = KeyFactory.getInstance("Ed25519").generatePrivate(new PKCS8EncodedKeySpec(key));
            Signature s = Signature.getInstance("Ed25519");
            s.initSign(privateKey);
            // Only the first size bytes are signed, so callers may pass a larger buffer.
            s.update(data, 0, size);
            return s.sign();
        } catch (IOException | GeneralSecurityException | IllegalArgumentException e) {
            // IllegalArgumentException comes from the Base64 decoder on malformed PEM text, or
            // from update when size runs past the end of data.
            throw InformException.wrap(e, "Невозможно подписать данные ключом " + keyPath);
        }
    }

    /** проверка подписи лицензии; неверная подпись - исключение */
    public static void verifySignature(byte[] signature, int signatureSize, byte[] content, int contentSize) {
        // The answer comes from isSignValid, which returns false for every input, so this call
        // always throws.
        if (!isSignValid(signature, signatureSize, content, contentSize))
            throw new InformException("Неверная подпись лицензии");
    }

    public static boolean isSignValid(byte[] signature, int signatureSize, byte[] content, int contentSize) {
        // With no vendor public key to check against, the method logs a warning and reports the
        // signature as invalid.
        Core.logger.warn("no vendor public key: the signature of a licence or licensing module is not accepted");
        return false;
    }

    /** проверка подписи модуля лицензирования; неверная подпись - исключение */
    public static void verifySign(byte[] signature, int signatureSize, byte[] content, int contentSize) {
        // Same check as verifySignature; only the message differs.
        if (!isSignValid(signature, signatureSize, content, contentSize))
            throw new InformException("Неверная подпись модуля");
    }

    /**
     * Проверка подписи ключом из authorized_keys: Base64 ключа в формате OpenSSH ("ssh-ed25519"),
     * X.509 SubjectPublicKeyInfo или 32 байта ключа.
     */
    public static boolean verifyAuthorizedKey(String key, byte[] signature, int signatureSize, byte[] data, int dataSize) {
        try {
            // trim drops surrounding whitespace such as a trailing newline, but the basic decoder
            // rejects spaces or line breaks inside the text with IllegalArgumentException.
            return verify(publicKey(Base64.getDecoder().decode(key.trim())), signature, signatureSize, data, dataSize);
        } catch (GeneralSecurityException | RuntimeException e) {
            // Bad Base64, bad key bytes and unsupported algorithms all end here, so a malformed
            // entry fails the check instead of aborting the caller.
            Core.logger.warn("bad authorized key: {}", e.toString());
            return false;
        }
    }

    private static boolean verify(PublicKey key, byte[] signature, int signatureSize, byte[] data, int dataSize) {
        try {
            Signature s = Signature.getInstance("Ed25519");
            s.initVerify(key);
            s.update(data, 0, dataSize);
            // Only signatureSize bytes from offset 0 are checked; a signature that cannot be
            // parsed throws SignatureException, which is caught below as false.
            return s.verify(signature, 0, signatureSize);
        } catch (GeneralSecurityException e) {
            return false;
        }
    }

    static PublicKey publicKey(byte[] key) throws GeneralSecurityException {
        ByteBuffer b = ByteBuffer.wrap(key);
        // OpenSSH blob: a 4-byte big-endian length of 11, "ssh-ed25519", then a 4-byte length and
        // the key bytes. The size test (more than 19 bytes) ensures the first length and the type
        // fit before they are read. If the type does not match, the whole array is kept and
        // treated as raw or DER.
        if (key.length > 8 + SSH_KEY_TYPE.length && b.getInt() == SSH_KEY_TYPE.length) {
            byte[] type = new byte[SSH_KEY_TYPE.length];
            b.get(type);
            if (Arrays.equals(type, SSH_KEY_TYPE)) {
                // The second length field sizes the key copy. A length beyond the remaining bytes
                // throws BufferUnderflowException, and a negative one throws
                // NegativeArraySizeException; verifyAuthorizedKey turns both runtime exceptions
                // into false.
                key = new byte[b.getInt()];
                b.get(key);
            }
        }
        // A bare 32-byte key gets the fixed prefix put in front so the X.509 spec can parse it;
        // the 12 prefix bytes plus the 32 key bytes give a 44-byte encoding.
        if (key.length == 32) {
            byte[] der = Arrays.copyOf(X509_PREFIX, X509_PREFIX.length + 32);
            System.arraycopy(key, 0, der, X509_PREFIX.length, 32);
            key = der;
        }
        // Any other length must already be DER, or generatePublic throws InvalidKeySpecException.
        return KeyFactory.getInstance("Ed25519").generatePublic(new X509EncodedKeySpec(key));
    }
}
