package ru.CryptoPro.JCP;

import java.security.InvalidAlgorithmParameterException;
import java.security.KeyManagementException;
import java.security.KeyStore;
import java.security.KeyStoreException;
import java.security.NoSuchAlgorithmException;
import java.security.Provider;
import java.security.SecureRandom;
import java.security.UnrecoverableKeyException;
import java.security.spec.AlgorithmParameterSpec;

import javax.crypto.KeyGeneratorSpi;
import javax.crypto.SecretKey;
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

import org.bouncycastle.jce.provider.BouncyCastleProvider;

import ru.CryptoPro.JCP.params.CryptParamsSpec;

/**
 * STAND-IN for the CryptoPro JCP/JTLS providers (not on Maven Central), see DESIGN §1.
 * Provider "JCP" offers the algorithm names the agent asks for and hands the work to BouncyCastle's GOST
 * implementations: digests GOST3411*, signatures GOST3410EL/GOST3410_2012_*, VKO key agreement GOST3410DH*,
 * GOST28147 keys, cipher and MAC, CPRandom. The key media stores (HDImageStore, FloppyStore, J6CFStore, OCFStore,
 * RutokenStore) and CertStore are PKCS#12 files. GostTLS/GostX509 are the JDK's TLS with the JDK's X.509 key and
 * trust managers: no GOST cipher suites.
 */
public final class JCP extends Provider {
    public static final String PROVIDER_NAME = "JCP";

    public JCP() {
        super(PROVIDER_NAME, "1.0", "CryptoPro JCP stand-in over BouncyCastle");
        Provider bc = new BouncyCastleProvider();
        map(bc, "MessageDigest", "GOST3411", "GOST3411");
        map(bc, "MessageDigest", "GOST3411_2012_256", "GOST3411-2012-256");
        map(bc, "MessageDigest", "GOST3411_2012_512", "GOST3411-2012-512");
        map(bc, "Signature", "GOST3410EL", "GOST3411WITHECGOST3410");
        map(bc, "Signature", "GOST3410_2012_256", "GOST3411-2012-256WITHECGOST3410-2012-256");
        map(bc, "Signature", "GOST3410_2012_512", "GOST3411-2012-512WITHECGOST3410-2012-512");
        for (String kind : new String[]{"GOST3410DH", "GOST3410EPH", "GOST3410DHEPH"}) {
            map(bc, "KeyAgreement", kind, "ECGOST3410");
            map(bc, "KeyAgreement", kind + "_2012_256", "ECGOST3410-2012-256");
            map(bc, "KeyAgreement", kind + "_2012_512", "ECGOST3410-2012-512");
        }
        map(bc, "KeyAgreement", "GOST3410_2012_256", "ECGOST3410-2012-256");
        map(bc, "KeyAgreement", "GOST3410_2012_512", "ECGOST3410-2012-512");
        map(bc, "Cipher", "GOST28147", "GOST28147");
        map(bc, "Mac", "GOST28147", "GOST28147MAC");
        map(bc, "SecureRandom", "CPRandom", "DEFAULT");
        for (String store : new String[]{"HDImageStore", "FloppyStore", "J6CFStore", "OCFStore", "RutokenStore", "CertStore"})
            map(bc, "KeyStore", store, "PKCS12");
        put("KeyGenerator.GOST28147", GostKeyGenerator.class.getName());
        put("SSLContext.GostTLS", GostTLS.class.getName());
        put("KeyManagerFactory.GostX509", GostKeyManagerFactory.class.getName());
        put("TrustManagerFactory.GostX509", GostTrustManagerFactory.class.getName());
    }

    private void map(Provider bc, String type, String name, String bcName) {
        put(type + "." + name, bc.getService(type, bcName).getClassName());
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
