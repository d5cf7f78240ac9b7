package inform.agent.mtd;

import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;
import java.security.SecureRandom;

/**
 * Проверка пароля по схеме "запрос-ответ": клиент получает соль и одноразовый ключ,
 * возвращает H2 = hash(H1 + ключ), где H1 - хэш пароля с солью, хранимый сервером.
 * Старая схема - MD5 (16 байт), новая - SHA-256 (32 байта).
 */
public final class Security {
    private Security() {
    }

    public static byte[] generateSalt() {
        return random(16);
    }

    public static byte[] sha256GenerateSalt() {
        return random(32);
    }

    public static byte[] calculateH2(byte[] h1, byte[] key) {
        return digest("MD5", h1, key);
    }

    public static byte[] sha256CalculateH2(byte[] h1, byte[] key) {
        return digest("SHA-256", h1, key);
    }

    //Сравнение за постоянное время
    public static boolean isHashEquals(byte[] a, byte[] b) {
        return MessageDigest.isEqual(a, b);
    }

    private static byte[] random(int size) {
        byte[] data = new byte[size];
        RANDOM.nextBytes(data);
        return data;
    }

    private static byte[] digest(String algorithm, byte[] a, byte[] b) {
        try {
            MessageDigest md = MessageDigest.getInstance(algorithm);
            if (a != null)
                md.update(a);
            if (b != null)
                md.update(b);
            return md.digest();
        } catch (NoSuchAlgorithmException e) {
            throw new IllegalStateException(e);
        }
    }

    private static final SecureRandom RANDOM = new SecureRandom();
}
