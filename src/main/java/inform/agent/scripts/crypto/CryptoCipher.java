/*
 * Lets scripts run a key agreement between their own private key and a recipient certificate, pass
 * a random session key wrapped under the agreed key, and then encrypt, decrypt or authenticate
 * data. The sender calls encryptKey and the receiver calls decryptKey; both set secretKey to the
 * agreed key and symKey to the session key. initEncrypter or initDecrypter must then point the
 * shared cipher at the session key before encrypt, decrypt or decryptString is used. createMac
 * needs secretKey to be set first. decryptEnvelopedData is static and opens CAdES enveloped data
 * without any instance state.
 */
package inform.agent.scripts.crypto;

import inform.adt.InformException;
import inform.adt.taggedio.ByteArrayOutputStream;
import inform.agent.scripts.BinaryObject;
import inform.common.SmartScriptableObject;

import java.io.ByteArrayInputStream;
import java.io.IOException;
import java.nio.charset.Charset;
import java.security.InvalidAlgorithmParameterException;
import java.security.InvalidKeyException;
import java.security.NoSuchAlgorithmException;
import java.security.PrivateKey;
import java.security.PublicKey;
import java.security.SecureRandom;
import java.security.cert.X509Certificate;

import javax.crypto.BadPaddingException;
import javax.crypto.Cipher;
import javax.crypto.IllegalBlockSizeException;
import javax.crypto.KeyAgreement;
import javax.crypto.KeyGenerator;
import javax.crypto.Mac;
import javax.crypto.NoSuchPaddingException;
import javax.crypto.SecretKey;
import javax.crypto.spec.IvParameterSpec;

import org.mozilla.javascript.Scriptable;

import ru.CryptoPro.CAdES.EnvelopedSignature;
import ru.CryptoPro.JCP.params.CryptParamsSpec;

/**
 * Объект класса Cipher (Шифратор) инкапсулирует в себе алгоритм шифрования
 * и другие параметры согласования, такие как ключ и спектр.
 * Обеспечивает согласование ключа, шифрование и расшифровку данных.
 */
public class CryptoCipher extends SmartScriptableObject
{
    private final PrivateKey privateKey;
    private final PublicKey publicKey;
    /**
     * Key algorithm passed to generateSecret for the agreed key and to KeyGenerator for the
     * session key.
     */
    private final String algorithmName;
    /**
     * Key from the agreement; it wraps or unwraps the session key and keys each Mac created from
     * this cipher.
     */
    private SecretKey secretKey = null;
    /**
     * Session key, generated by encryptKey or unwrapped by decryptKey, and used by initEncrypter
     * and initDecrypter.
     */
    private SecretKey symKey = null;
    /**
     * Shared cipher. encryptKey, decryptKey and the two init methods each replace it, so encrypt
     * and decrypt use whichever one was set last.
     */
    private javax.crypto.Cipher cipher = null;
    /**
     * Конструктор Cipher
     * @param privateKey собственный закрытый ключ
     * @param certificate сертификат открытого ключа получателя
     * @param algorithmName название алгоритма ключа получателя
     */
    public CryptoCipher(Scriptable scope, CryptoPrivateKey privateKey, CryptoCertificate certificate, String algorithmName) throws NoSuchAlgorithmException, NoSuchPaddingException
    {
        // Both arguments are checked before any state is set; algorithmName is stored unchecked.
        if (privateKey == null) throw new IllegalArgumentException("Не задано значение закрытого ключа");
        if (certificate == null) throw new IllegalArgumentException("Не задано значение сертификата");

        setParentScope(scope);
        this.privateKey = privateKey.privateKey();
        this.publicKey = certificate.certificate().getPublicKey();
        this.algorithmName = algorithmName;
    }

    @Override
    public String getClassName()
    {
        return "Cipher";
    }

    /**
     * Согласование ключа с получателем и шифрование ключа сессии
     * @param exchKeyAlgName название алгоритма согласования ключа
     * @param cipherAlgName название алгоритма шифрования ключа сессии
     * @param iv вектор инициализации для согласования (может отсутствовать)
     * @return Зашифрованный ключ сессии
     */
    @FunctionTag
    public BinaryObject encryptKey(String exchKeyAlgName, String cipherAlgName, BinaryObject iv)
           throws NoSuchAlgorithmException, InvalidKeyException, InvalidAlgorithmParameterException, NoSuchPaddingException, IllegalBlockSizeException
    {
        KeyAgreement ka = KeyAgreement.getInstance(exchKeyAlgName);
        // Without an IV, the agreement is initialised with a null parameter spec.
        IvParameterSpec spec = null;
        if (iv != null)
            spec = new IvParameterSpec(iv.getInternalBuffer());

        ka.init(privateKey, spec);
        // A single phase with the recipient's public key completes the two-party agreement.
        ka.doPhase(publicKey, true);
        secretKey = ka.generateSecret(algorithmName);

        // Генерируем случайный ключ сессии
        KeyGenerator kg = KeyGenerator.getInstance(algorithmName);

        // Для алгоритмов ГОСТ 2012 задаём параметры ключа сессии
        if (exchKeyAlgName.equals("GOST3410_2012_256") || exchKeyAlgName.equals("GOST3410DH_2012_256")
                || exchKeyAlgName.equals("GOST3410EPH_2012_256") || exchKeyAlgName.equals("GOST3410DHEPH_2012_256")
                || exchKeyAlgName.equals("GOST3410_2012_512") || exchKeyAlgName.equals("GOST3410DH_2012_512")
                || exchKeyAlgName.equals("GOST3410EPH_2012_512") || exchKeyAlgName.equals("GOST3410DHEPH_2012_512"))
            kg.init(CryptParamsSpec.getInstance(14));
        // For any other exchange algorithm the generator keeps its default parameters; each call
        // produces a fresh session key.
        symKey = kg.generateKey();

        cipher  = javax.crypto.Cipher.getInstance(cipherAlgName);
        // The session key is wrapped under the agreed key, while symKey keeps the plain key for
        // initEncrypter.
        cipher.init(javax.crypto.Cipher.WRAP_MODE, secretKey);

        byte[] wrap = cipher.wrap(symKey);

        return new BinaryObject(wrap);
    }

    /**
     * Дешифрование ключа сессии
     * @param wrappeSessiondKey зашифрованный отправителем ключ сессии
     * @param exchKeyAlgName название алгоритма согласования ключа
     * @param cipherAlgName название алгоритма шифрования ключа сессии
     * @param iv вектор инициализации для согласования (может отсутствовать)
     */
    @FunctionTag
    public void decryptKey(BinaryObject wrappeSessiondKey, String exchKeyAlgName, String cipherAlgName, BinaryObject iv)
            throws NoSuchAlgorithmException, InvalidKeyException, InvalidAlgorithmParameterException, NoSuchPaddingException
    {
        KeyAgreement ka = KeyAgreement.getInstance(exchKeyAlgName);
        IvParameterSpec spec = null;
        if (iv != null)
            spec = new IvParameterSpec(iv.getInternalBuffer());

        ka.init(privateKey, spec);
        ka.doPhase(publicKey, true);
        // With the receiver's private key and the sender's certificate, the agreement gives the
        // same key the sender derived, provided the same algorithms and IV are passed.
        secretKey = ka.generateSecret(algorithmName);

        cipher  = javax.crypto.Cipher.getInstance(cipherAlgName);
        cipher.init(javax.crypto.Cipher.UNWRAP_MODE, secretKey);

        // Unwrapping restores the sender's session key into symKey. Nothing is returned, and
        // initDecrypter must run next before any decryption.
        symKey = (SecretKey)cipher.unwrap(wrappeSessiondKey.getInternalBuffer(), null, javax.crypto.Cipher.SECRET_KEY);
    }

    @FunctionTag
    public BinaryObject initEncrypter(String cipherAlgName, BinaryObject iv)
        throws InvalidKeyException, InvalidAlgorithmParameterException, NoSuchAlgorithmException, NoSuchPaddingException
    {
        cipher = Cipher.getInstance(cipherAlgName);

        IvParameterSpec spec = null;
        if (iv != null)
            spec = new IvParameterSpec(iv.getInternalBuffer());
        // spec is null only when iv was not given, so both init methods require an IV.
        if (spec == null) throw new InformException("spec is null (#fsert)");

        // Mode 1 is Cipher.ENCRYPT_MODE, used with the session key from encryptKey or decryptKey.
        cipher.init(1, symKey, spec);

        // Returns the IV the cipher is using, here the one passed in, so the caller can send it
        // along.
        return new BinaryObject(cipher.getIV());
    }

    @FunctionTag
    public void initDecrypter(String cipherAlgName, BinaryObject iv)
        throws InvalidKeyException, InvalidAlgorithmParameterException, NoSuchAlgorithmException, NoSuchPaddingException
    {
        cipher = Cipher.getInstance(cipherAlgName);

        IvParameterSpec spec = null;
        if (iv != null)
            spec = new IvParameterSpec(iv.getInternalBuffer());
        if (spec == null) throw new InformException("spec is null (#fsert)");

        // Mode 2 is Cipher.DECRYPT_MODE, and the IV must match the sender's.
        cipher.init(2, symKey, spec);
    }

    /**
     * Шифрование сообщения
     * @param data сообщение
     * @return зашифрованный блок
     */
    @FunctionTag
    public BinaryObject encrypt(Object data, Object codepage) throws Exception
    {
        byte[] value = CryptoUtils.dataAsBytes(data, codepage);
        // If the conversion gives null, the method returns null without touching the cipher.
        if (value == null) return null;

        // doFinal processes the whole message in one step and returns the cipher to its
        // initialised state, so each call handles one complete message.
        return new BinaryObject(cipher.doFinal(value, 0, value.length));
    }

    /**
     * Расшифровывает пакет, который пришёл от отправителя
     * @param data зашифрованный пакет
     * @return расшифрованный пакет
     */
    @FunctionTag
    public BinaryObject decrypt(BinaryObject data)
        throws IOException, IllegalBlockSizeException, BadPaddingException
    {
        if (data == null) return null;
        byte[] value = data.getInternalBuffer();
        // Null input or a null buffer yields null; otherwise the whole buffer is decrypted as one
        // message.
        if (value == null) return null;

        return new BinaryObject(cipher.doFinal(value, 0, value.length));
    }

    @FunctionTag
    public String decryptString(BinaryObject data, Object codepage)
            throws IOException, IllegalBlockSizeException, BadPaddingException
    {
        if (data == null) return null;
        byte[] value = data.getInternalBuffer();
        if (value == null) return null;

        // The plaintext is decoded with codepage when it is a non-empty String, otherwise with
        // UTF-8; for example, codepage "" or a number both give UTF-8.
        return new String(cipher.doFinal(value, 0, value.length),
                Charset.forName(((codepage instanceof String)&&(!((String)codepage).isEmpty())) ? (String) codepage : "UTF-8"));
    }

    /**
     * Генерируем случайный IV
     */
    @FunctionTag
    public BinaryObject generateIV(int length) throws NoSuchAlgorithmException {
        // length sets the IV size in bytes, and a negative value throws
        // NegativeArraySizeException.
        byte[] iv = new byte[length];

        // The random source is requested by name, and the call throws NoSuchAlgorithmException
        // when no installed provider offers it.
        SecureRandom random = SecureRandom.getInstance("CPRandom");
        random.nextBytes(iv);

        return new BinaryObject(iv);
    }

    @FunctionTag
    public CryptoMac createMac(String algorithmName) throws NoSuchAlgorithmException, InvalidKeyException
    {
        // The Mac is an inner object keyed with this cipher's current secretKey, so encryptKey or
        // decryptKey must have run first.
        return new CryptoMac(algorithmName);
    }

    private class CryptoMac extends SmartScriptableObject
    {
        /**
         * Keyed once in the constructor, so later changes to the outer secretKey do not affect it.
         */
        final javax.crypto.Mac mac;
        /**
         * Result of the last finish call, null until finish has run.
         */
        private byte[] value;

        CryptoMac(String algorithmName) throws NoSuchAlgorithmException, InvalidKeyException
        {
            if (CryptoCipher.this.secretKey == null) throw new IllegalArgumentException("Не инициализирован ключ сессии");

            mac = Mac.getInstance(algorithmName);
            mac.init(CryptoCipher.this.secretKey);
        }

        @Override
        public String getClassName()
        {
            return "Mac";
        }

        @FunctionTag
        public void update(Object data, Object codepage) throws Exception
        {
            byte[] v = CryptoUtils.dataAsBytes(data, codepage);
            if (v == null) return;
            // Data that converts to null is skipped and leaves the MAC unchanged.
            mac.update(v);
        }

        @FunctionTag
        public void reset()
        {
            // Drops the data fed since the last finish but keeps the key.
            mac.reset();
        }

        @PropertyTag
        public BinaryObject getValue()
        {
            return new BinaryObject(value);
        }

        @FunctionTag
        public void finish()
        {
            // doFinal also resets the Mac, so updates after finish start a new computation with
            // the same key.
            value = mac.doFinal();
        }
    }

    public static byte[] decryptEnvelopedData(CryptoPrivateKey privateKey,
                                              CryptoCertificate certificate, BinaryObject data) throws Exception
    {
        // No instance state is used, and null arguments fail with InformException before any
        // parsing.
        if(privateKey == null) throw new InformException("Не задано значение закрытого ключа");
        if(certificate == null) throw new InformException("Не задано значение сертификата");
        if(data == null) throw new InformException("Не заданы данные");

        ByteArrayOutputStream decryptedByteDataStream = new ByteArrayOutputStream();

        // Обработка данных
        byte[] envelopedByteData = data.toByteArray();
        EnvelopedSignature signature = new EnvelopedSignature(new ByteArrayInputStream(envelopedByteData));
        // Decryption writes the plaintext into decryptedByteDataStream, whose bytes are then
        // returned.
        signature.decrypt((X509Certificate)certificate.certificate(), privateKey.privateKey(), decryptedByteDataStream);
        return decryptedByteDataStream.toByteArray();
    }
}
