// Stand-in for CryptoPro JCP/CAdES (not on Maven Central): the work is done by BouncyCastle. See README "Stand-ins".
package ru.CryptoPro.JCP;

import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.math.BigInteger;
import java.security.InvalidAlgorithmParameterException;
import java.security.InvalidKeyException;
import java.security.Key;
import java.security.KeyManagementException;
import java.security.KeyStore;
import java.security.KeyStoreException;
import java.security.NoSuchAlgorithmException;
import java.security.Provider;
import java.security.SecureRandom;
import java.security.UnrecoverableKeyException;
import java.security.cert.CertificateException;
import java.security.spec.AlgorithmParameterSpec;

import javax.crypto.KeyAgreement;
import javax.crypto.KeyAgreementSpi;
import javax.crypto.KeyGeneratorSpi;
import javax.crypto.SecretKey;
import javax.crypto.ShortBufferException;
import javax.crypto.spec.IvParameterSpec;
import javax.crypto.spec.SecretKeySpec;
import javax.net.ssl.KeyManager;
import javax.net.ssl.KeyManagerFactory;
import javax.net.ssl.KeyManagerFactorySpi;
import javax.net.ssl.ManagerFactoryParameters;
import javax.net.ssl.SSLContext;
import javax.net.ssl.SSLContextSpi;
import javax.net.ssl.SSLEngine;
import javax.net.ssl.SSLServerSocketFactory;
import javax.net.ssl.SSLSessionContext;
import javax.net.ssl.SSLSocketFactory;
import javax.net.ssl.TrustManager;
import javax.net.ssl.TrustManagerFactory;
import javax.net.ssl.TrustManagerFactorySpi;

import org.bouncycastle.jcajce.provider.keystore.pkcs12.PKCS12KeyStoreSpi;
import org.bouncycastle.jcajce.provider.symmetric.GOST28147;
import org.bouncycastle.jcajce.spec.UserKeyingMaterialSpec;
import org.bouncycastle.jce.provider.BouncyCastleProvider;

import ru.CryptoPro.JCP.params.CryptParamsSpec;

/**
 * STAND-IN for the CryptoPro JCP/JTLS providers (not on Maven Central).
 * Provider "JCP" offers the algorithm names the agent asks for and hands the work to BouncyCastle's GOST
 * implementations: digests GOST3411*, signatures GOST3410EL/GOST3410_2012_*, VKO key agreement GOST3410DH*
 * (the UKM is given as IvParameterSpec, as in JCP), GOST28147 keys, cipher (wrap/unwrap of session keys) and MAC,
 * CPRandom. The key media stores (HDImageStore, FloppyStore, J6CFStore, OCFStore, RutokenStore) are PKCS#12 files
 * {@code <user.home>/<store type>.p12}, read when the store is loaded without a stream; CertStore is PKCS#12 read
 * from the stream given. GostTLS/GostX509 are the JDK's TLS with the JDK's X.509 key and trust managers: no GOST
 * cipher suites.
 */
public final class JCP extends Provider {
    public static final String PROVIDER_NAME = "JCP";

    private final Provider bc = new BouncyCastleProvider();

    /**
     * Only the algorithm names registered in this constructor exist in this stub. getInstance with
     * any other name the JCP provider supports fails with NoSuchAlgorithmException.
     */
    public JCP() {
        super(PROVIDER_NAME, "1.0", "CryptoPro JCP stand-in over BouncyCastle");
        map("MessageDigest", "GOST3411", "GOST3411");
        map("MessageDigest", "GOST3411_2012_256", "GOST3411-2012-256");
        map("MessageDigest", "GOST3411_2012_512", "GOST3411-2012-512");
        map("Signature", "GOST3410EL", "GOST3411WITHECGOST3410");
        map("Signature", "GOST3410_2012_256", "GOST3411-2012-256WITHECGOST3410-2012-256");
        map("Signature", "GOST3410_2012_512", "GOST3411-2012-512WITHECGOST3410-2012-512");
        for (String kind : new String[]{"GOST3410DH", "GOST3410EPH", "GOST3410DHEPH"}) {
            agreement(kind, "ECGOST3410");
            agreement(kind + "_2012_256", "ECGOST3410-2012-256");
            agreement(kind + "_2012_512", "ECGOST3410-2012-512");
        }
        agreement("GOST3410_2012_256", "ECGOST3410-2012-256");
        agreement("GOST3410_2012_512", "ECGOST3410-2012-512");
        put("Cipher.GOST28147", GostCipher.class.getName());
        map("Mac", "GOST28147", "GOST28147MAC");
        map("SecureRandom", "CPRandom", "DEFAULT");
        for (String store : new String[]{"HDImageStore", "FloppyStore", "J6CFStore", "OCFStore", "RutokenStore"})
            putService(new Service(this, "KeyStore", store, MediaStore.class.getName(), null, null) {
                @Override
                public Object newInstance(Object param) {
                    return new MediaStore(new File(System.getProperty("user.home"), store + ".p12"));
                }
            });
        map("KeyStore", "CertStore", "PKCS12");
        put("KeyGenerator.GOST28147", GostKeyGenerator.class.getName());
        put("SSLContext.GostTLS", GostTLS.class.getName());
        put("KeyManagerFactory.GostX509", GostKeyManagerFactory.class.getName());
        put("TrustManagerFactory.GostX509", GostTrustManagerFactory.class.getName());
    }

    private void map(String type, String name, String bcName) {
        put(type + "." + name, bc.getService(type, bcName).getClassName());
    }

    private void agreement(String name, String bcName) {
        putService(new Service(this, "KeyAgreement", name, VkoAgreement.class.getName(), null, null) {
            @Override
            public Object newInstance(Object param) throws NoSuchAlgorithmException {
                return new VkoAgreement(KeyAgreement.getInstance(bcName, bc));
            }
        });
    }

    /**
     * Согласование ключей VKO (BouncyCastle). Как в JCP, UKM задается IvParameterSpec (8 байт); без него UKM = 1,
     * нулевой UKM тоже заменяется на 1 (RFC 7836).
     */
    public static final class VkoAgreement extends KeyAgreementSpi {
        private final KeyAgreement agreement;

        VkoAgreement(KeyAgreement agreement) {
            this.agreement = agreement;
        }

        @Override
        protected void engineInit(Key key, SecureRandom random) throws InvalidKeyException {
            try {
                engineInit(key, null, random);
            } catch (InvalidAlgorithmParameterException e) {
                throw new InvalidKeyException(e);
            }
        }

        @Override
        protected void engineInit(Key key, AlgorithmParameterSpec params, SecureRandom random) throws InvalidKeyException, InvalidAlgorithmParameterException {
            byte[] ukm;
            if (params == null)
                ukm = new byte[8];
            else if (params instanceof IvParameterSpec)
                ukm = ((IvParameterSpec) params).getIV();
            else if (params instanceof UserKeyingMaterialSpec)
                ukm = ((UserKeyingMaterialSpec) params).getUserKeyingMaterial();
            else
                throw new InvalidAlgorithmParameterException("IvParameterSpec (UKM) expected");
            if (new BigInteger(1, ukm).signum() == 0) {
                ukm = new byte[Math.max(ukm.length, 8)];
                ukm[0] = 1;
            }
            agreement.init(key, new UserKeyingMaterialSpec(ukm), random);
        }

        @Override
        protected Key engineDoPhase(Key key, boolean lastPhase) throws InvalidKeyException {
            return agreement.doPhase(key, lastPhase);
        }

        @Override
        protected byte[] engineGenerateSecret() {
            return agreement.generateSecret();
        }

        @Override
        protected int engineGenerateSecret(byte[] sharedSecret, int offset) throws ShortBufferException {
            return agreement.generateSecret(sharedSecret, offset);
        }

        @Override
        protected SecretKey engineGenerateSecret(String algorithm) throws NoSuchAlgorithmException, InvalidKeyException {
            return agreement.generateSecret(algorithm);
        }
    }

    /** Шифр ГОСТ 28147-89 (режимы и дополнения - BouncyCastle); unwrap без имени алгоритма дает ключ GOST28147, как в JCP. */
    public static final class GostCipher extends GOST28147.ECB {
        @Override
        protected Key engineUnwrap(byte[] wrappedKey, String wrappedKeyAlgorithm, int wrappedKeyType) throws InvalidKeyException, NoSuchAlgorithmException {
            return super.engineUnwrap(wrappedKey, wrappedKeyAlgorithm == null ? "GOST28147" : wrappedKeyAlgorithm, wrappedKeyType);
        }
    }

    /** Ключевой носитель: файл PKCS#12, который читается при загрузке хранилища без потока. */
    public static final class MediaStore extends PKCS12KeyStoreSpi.BCPKCS12KeyStore {
        private final File file;

        MediaStore(File file) {
            this.file = file;
        }

        @Override
        public void engineLoad(InputStream stream, char[] password) throws IOException, NoSuchAlgorithmException, CertificateException {
            // Given a stream, or when the .p12 file is absent, loading goes straight to the
            // PKCS#12 reader. A null stream with no file therefore yields an empty store in this
            // stub, whereas the JCP media stores list the key containers found on their media.
            if (stream != null || !file.isFile()) {
                super.engineLoad(stream, password);
                return;
            }
            try (InputStream in = new FileInputStream(file)) {
                super.engineLoad(in, password);
            }
        }
    }

    /** Ключ ГОСТ 28147-89: 256 случайных бит; параметры CryptParamsSpec принимаются. */
    public static final class GostKeyGenerator extends KeyGeneratorSpi {
        private SecureRandom random = new SecureRandom();

        @Override
        protected void engineInit(SecureRandom random) {
            if (random != null)
                this.random = random;
        }

        @Override
        protected void engineInit(AlgorithmParameterSpec params, SecureRandom random) throws InvalidAlgorithmParameterException {
            if (params != null && !(params instanceof CryptParamsSpec))
                throw new InvalidAlgorithmParameterException("CryptParamsSpec expected");
            engineInit(random);
        }

        @Override
        protected void engineInit(int keySize, SecureRandom random) {
            if (keySize != 256)
                throw new IllegalArgumentException("GOST28147 key size is 256");
            engineInit(random);
        }

        @Override
        protected SecretKey engineGenerateKey() {
            byte[] key = new byte[32];
            random.nextBytes(key);
            return new SecretKeySpec(key, "GOST28147");
        }
    }

    public static final class GostTLS extends SSLContextSpi {
        private final SSLContext context;

        public GostTLS() throws NoSuchAlgorithmException {
            context = SSLContext.getInstance("TLS");
        }

        @Override
        protected void engineInit(KeyManager[] km, TrustManager[] tm, SecureRandom sr) throws KeyManagementException {
            // The key and trust managers are handed unchanged to the JDK TLS context, so only keys
            // and cipher suites that the JDK's TLS supports take part in handshakes.
            context.init(km, tm, sr);
        }

        @Override
        protected SSLSocketFactory engineGetSocketFactory() {
            return context.getSocketFactory();
        }

        @Override
        protected SSLServerSocketFactory engineGetServerSocketFactory() {
            return context.getServerSocketFactory();
        }

        @Override
        protected SSLEngine engineCreateSSLEngine() {
            return context.createSSLEngine();
        }

        @Override
        protected SSLEngine engineCreateSSLEngine(String host, int port) {
            return context.createSSLEngine(host, port);
        }

        @Override
        protected SSLSessionContext engineGetServerSessionContext() {
            return context.getServerSessionContext();
        }

        @Override
        protected SSLSessionContext engineGetClientSessionContext() {
            return context.getClientSessionContext();
        }
    }

    public static final class GostKeyManagerFactory extends KeyManagerFactorySpi {
        private final KeyManagerFactory factory;

        public GostKeyManagerFactory() throws NoSuchAlgorithmException {
            factory = KeyManagerFactory.getInstance("SunX509");
        }

        @Override
        protected void engineInit(KeyStore ks, char[] password) throws KeyStoreException, NoSuchAlgorithmException, UnrecoverableKeyException {
            factory.init(ks, password);
        }

        @Override
        protected void engineInit(ManagerFactoryParameters spec) throws InvalidAlgorithmParameterException {
            factory.init(spec);
        }

        @Override
        protected KeyManager[] engineGetKeyManagers() {
            return factory.getKeyManagers();
        }
    }

    public static final class GostTrustManagerFactory extends TrustManagerFactorySpi {
        private final TrustManagerFactory factory;

        public GostTrustManagerFactory() throws NoSuchAlgorithmException {
            factory = TrustManagerFactory.getInstance("PKIX");
        }

        @Override
        protected void engineInit(KeyStore ks) throws KeyStoreException {
            factory.init(ks);
        }

        @Override
        protected void engineInit(ManagerFactoryParameters spec) throws InvalidAlgorithmParameterException {
            factory.init(spec);
        }

        @Override
        protected TrustManager[] engineGetTrustManagers() {
            return factory.getTrustManagers();
        }
    }
}
