/*
 * Drives the Crypto script library from server scripts, using keys and certificates made with
 * Bouncy Castle. keys() builds the HDImageStore.p12 PKCS#12 store in a temporary folder holding
 * GOST keys a and b and an EC TLS client key. It points user.home at that folder for the class and
 * writes the certificate and data files the scripts read, and restore() sets user.home back. run()
 * puts code before each script that opens that store and loads a, b and certificates ca and cb.
 * Tests compare the script results with values made in Java, such as a digest, a CMS signature, an
 * enveloped message or a local HTTPS server's echo.
 */
package inform.agent.scripts;

import static org.junit.jupiter.api.Assertions.*;

import inform.adt.taggedio.TaggedWriter;
import inform.agent.TestAgent;

import com.sun.net.httpserver.HttpsConfigurator;
import com.sun.net.httpserver.HttpsExchange;
import com.sun.net.httpserver.HttpsParameters;
import com.sun.net.httpserver.HttpsServer;

import java.io.File;
import java.io.FileOutputStream;
import java.net.InetSocketAddress;
import java.math.BigInteger;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.security.KeyPair;
import java.security.KeyPairGenerator;
import java.security.KeyStore;
import java.security.MessageDigest;
import java.security.Security;
import java.security.cert.Certificate;
import java.security.cert.X509Certificate;
import java.util.Base64;
import java.util.Date;

import javax.net.ssl.KeyManagerFactory;
import javax.net.ssl.SSLContext;
import javax.net.ssl.SSLParameters;
import javax.net.ssl.TrustManagerFactory;

import org.bouncycastle.asn1.x500.X500Name;
import org.bouncycastle.asn1.x509.Extension;
import org.bouncycastle.asn1.x509.GeneralName;
import org.bouncycastle.asn1.x509.GeneralNames;
import org.bouncycastle.cert.jcajce.JcaX509CertificateConverter;
import org.bouncycastle.cert.jcajce.JcaX509v3CertificateBuilder;
import org.bouncycastle.cms.CMSAlgorithm;
import org.bouncycastle.cms.CMSEnvelopedDataGenerator;
import org.bouncycastle.cms.CMSProcessableByteArray;
import org.bouncycastle.cms.CMSSignedDataGenerator;
import org.bouncycastle.cms.jcajce.JcaSignerInfoGeneratorBuilder;
import org.bouncycastle.cms.jcajce.JceCMSContentEncryptorBuilder;
import org.bouncycastle.cms.jcajce.JceKeyAgreeRecipientInfoGenerator;
import org.bouncycastle.jce.provider.BouncyCastleProvider;
import org.bouncycastle.jce.spec.ECNamedCurveGenParameterSpec;
import org.bouncycastle.operator.jcajce.JcaContentSignerBuilder;
import org.bouncycastle.operator.jcajce.JcaDigestCalculatorProviderBuilder;
import org.junit.jupiter.api.AfterAll;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;

/**
 * The Crypto script library over the JCP stand-in. The key media store HDImageStore is the PKCS#12 file
 * user.home/HDImageStore.p12 (JCP stand-in), made here in a temporary home with two GOST R 34.10-2012 keys.
 */
class CryptoLibraryTest {
    /**
     * Signature algorithm of GOST R 34.10-2012 with a 256-bit key over a GOST R 34.11-2012 256-bit
     * digest, used for the GOST certificates and the CMS signature.
     */
    static final String SIG = "GOST3411-2012-256WITHECGOST3410-2012-256";
    /**
     * Holds user.home as it was before keys() changed it; restore() writes it back.
     */
    static String oldHome;
    /**
     * a and b are GOST key pairs with certificates certA and certB; client and server are EC pairs
     * for the HTTPS test.
     */
    static KeyPair a, b, client, server;
    static X509Certificate certA, certB, clientCert, serverCert;
    /**
     * The same bytes are written to data.bin, so the Java code and the scripts sign and hash the
     * same data.
     */
    static final byte[] DATA = "данные для подписи".getBytes(StandardCharsets.UTF_8);

    @BeforeAll
    static void keys() throws Exception {
        TestAgent.start();
        // Bouncy Castle is added only when no provider named BC is registered yet in this JVM.
        if (Security.getProvider("BC") == null)
            Security.addProvider(new BouncyCastleProvider());
        a = gost();
        b = gost();
        // Serials 1 and 2 keep the two self-signed certificates apart.
        certA = certificate(a, "CN=A", 1);
        certB = certificate(b, "CN=B", 2);
        File home = Files.createTempDirectory("crypto-home").toFile();
        // A BC PKCS#12 store, loaded empty with a null stream before entries are added.
        KeyStore store = KeyStore.getInstance("PKCS12", "BC");
        store.load(null, null);
        // Both GOST keys use the key password 'keypw', which the scripts pass to keyStore and
        // getPrivateKey.
        store.setKeyEntry("a", a.getPrivate(), "keypw".toCharArray(), new Certificate[] {certA});
        store.setKeyEntry("b", b.getPrivate(), "keypw".toCharArray(), new Certificate[] {certB});
        // A 256-bit EC generator makes the TLS key pairs for client and server.
        KeyPairGenerator ec = KeyPairGenerator.getInstance("EC");
        ec.initialize(256);
        client = ec.generateKeyPair();
        server = ec.generateKeyPair();
        clientCert = tlsCertificate(client, "CN=client", false);
        serverCert = tlsCertificate(server, "CN=server", true);
        // Only the client TLS key goes into the store; the server key stays in Java for the HTTPS
        // server.
        store.setKeyEntry("tls", client.getPrivate(), "keypw".toCharArray(), new Certificate[] {clientCert});
        // The store is saved under the password 'storepw', which run() opens it with; the test
        // that uses 'wrong' expects to be refused.
        try (FileOutputStream out = new FileOutputStream(new File(home, "HDImageStore.p12"))) {
            store.store(out, "storepw".toCharArray());
        }
        oldHome = System.getProperty("user.home");
        // user.home is switched once the store file exists, so a lookup of
        // user.home/HDImageStore.p12 finds it.
        System.setProperty("user.home", home.getPath());
        // Written into the agent's work folder, which the scripts read through work:/ paths.
        write("certA.cer", certA.getEncoded());
        write("data.bin", DATA);
    }

    @AfterAll
    static void restore() {
        System.setProperty("user.home", oldHome);
    }

    static KeyPair gost() throws Exception {
        KeyPairGenerator g = KeyPairGenerator.getInstance("ECGOST3410-2012", "BC");
        // Uses the Tc26 256-bit curve, parameter set A.
        g.initialize(new ECNamedCurveGenParameterSpec("Tc26-Gost-3410-12-256-paramSetA"));
        return g.generateKeyPair();
    }

    static X509Certificate certificate(KeyPair pair, String name, int serial) throws Exception {
        // Self-signed, with the same subject and issuer, and valid from one minute ago for one
        // day, so a small clock difference does not make it not yet valid.
        var builder = new JcaX509v3CertificateBuilder(new X500Name(name), BigInteger.valueOf(serial), new Date(System.currentTimeMillis() - 60000),
                new Date(System.currentTimeMillis() + 86400000L), new X500Name(name), pair.getPublic());
        return new JcaX509CertificateConverter().setProvider("BC")
                .getCertificate(builder.build(new JcaContentSignerBuilder(SIG).setProvider("BC").build(pair.getPrivate())));
    }

    static X509Certificate tlsCertificate(KeyPair pair, String name, boolean server) throws Exception {
        // nanoTime as the serial gives the client and server certificates different serials.
        var builder = new JcaX509v3CertificateBuilder(new X500Name(name), BigInteger.valueOf(System.nanoTime()), new Date(System.currentTimeMillis() - 60000),
                new Date(System.currentTimeMillis() + 86400000L), new X500Name(name), pair.getPublic());
        if (server)
            builder.addExtension(Extension.subjectAlternativeName, false, new GeneralNames(new GeneralName(GeneralName.iPAddress, "127.0.0.1")));
        // Signed with SHA256withECDSA through the default providers, unlike the GOST certificates.
        return new JcaX509CertificateConverter().getCertificate(builder.build(new JcaContentSignerBuilder("SHA256withECDSA").build(pair.getPrivate())));
    }

    static void write(String name, byte[] bytes) throws Exception {
        Files.write(new File(TestAgent.home, name).toPath(), bytes);
    }

    static String b64(X509Certificate cert) throws Exception {
        // Base64 of the DER encoding, pasted into scripts as a string literal.
        return Base64.getEncoder().encodeToString(cert.getEncoded());
    }

    /** runs a script with the keys a, b and certificates ca, cb (from base64) and cbin (from a file) in scope */
    static Object run(String body) throws Throwable {
        // The prefix opens the STORE_HDD store with 'storepw' and 'keypw', loads keys a and b,
        // builds ca and cb from base64, and defines bin() to read a work:/ file as a binary
        // buffer. The body runs after it, and its return value is returned.
        return TestAgent.runScript("var ks = Crypto.keyStore(Crypto.STORE_HDD, 'storepw', 'keypw');\n"
                + "var a = ks.getPrivateKey('a', 'keypw'), b = ks.getPrivateKey('b', 'keypw');\n"
                + "var ca = Crypto.certificateFromBase64('" + b64(certA) + "'), cb = Crypto.certificateFromBase64('" + b64(certB) + "');\n"
                + "function bin(name) { return FileSystem.openBinaryFile('work:/' + name).readAll(); }\n" + body);
    }

    static byte[] bytes(Object binary) {
        // Binary results of a script arrive as a BinaryObject and are unwrapped to bytes.
        return ((BinaryObject)binary).toByteArray();
    }

    @Test
    void opensKeyStoreAndLoadsCertificates() throws Throwable {
        // A missing key alias and a null base64 certificate both give null, and join renders null
        // as an empty field; that yields the two empty fields between true;true and the
        // verification result.
        Object r = run("var fromFile = Crypto.certificateFromBinary(bin('certA.cer'));\n"
                + "var r = [a != null && b != null, fromFile != null, ks.getPrivateKey('nobody', 'keypw'), Crypto.certificateFromBase64(null)];\n"
                + "var s = Crypto.createSignature(Crypto.GOST_EL_2012_256_NAME); s.initSign(a); s.update('x'); var sign = s.sign();\n"
                + "var v = Crypto.createSignature(Crypto.GOST_EL_2012_256_NAME); v.initVerify(fromFile); v.update('x'); r.push(v.verify(sign));\n"
                + "try { Crypto.keyStore(Crypto.STORE_HDD, 'wrong', 'keypw'); r.push('opened'); } catch (e) { r.push('refused'); }\n"
                + "return r.join(';');");
        assertEquals("true;true;;;true;refused", r);
    }

    @Test
    void hashesWithGostDigests() throws Throwable {
        // d hashes 'abc' and then data.bin. e hashes 'abc', finishes, resets and then takes the
        // same input as d, so equal values show that reset discards the first digest.
        Object v = run("var d = Crypto.createDigest(Crypto.GOST_DIGEST_2012_256_NAME); d.update('abc'); d.update(bin('data.bin')); d.finish();\n"
                + "var e = Crypto.createDigest(Crypto.GOST_DIGEST_2012_256_NAME); e.update('abc'); e.finish(); e.reset(); e.update('abc'); e.update(bin('data.bin')); e.finish();\n"
                + "if (!d.value.isEqual(e.value)) throw 'reset'; return d.value;");
        // The Java digest is fed 'abc' and then DATA, the same sequence the script used.
        MessageDigest md = MessageDigest.getInstance("GOST3411-2012-256", "BC");
        md.update("abc".getBytes(StandardCharsets.UTF_8));
        assertArrayEquals(md.digest(DATA), bytes(v));
    }

    @Test
    void signsAndVerifiesWithGost() throws Throwable {
        // The signature made with a verifies against ca, which holds a's public key, and fails
        // against cb, which gives true;false.
        Object r = run("var s = Crypto.createSignature(Crypto.GOST_EL_2012_256_NAME); s.initSign(a); s.update(bin('data.bin'));\n"
                + "var sign = s.sign();\n"
                + "var v = Crypto.createSignature(Crypto.GOST_EL_2012_256_NAME); v.initVerify(ca); v.update(bin('data.bin'));\n"
                + "var ok = v.verify(sign);\n"
                + "var w = Crypto.createSignature(Crypto.GOST_EL_2012_256_NAME); w.initVerify(cb); w.update(bin('data.bin'));\n"
                + "return ok + ';' + w.verify(sign);");
        assertEquals("true;false", r);
    }

    /** detached CMS over DATA signed by a, without certificates */
    static byte[] cms() throws Exception {
        // Passing false to generate makes the CMS detached, so it holds the signature but not
        // DATA, and no certificates are added to it.
        CMSSignedDataGenerator g = new CMSSignedDataGenerator();
        g.addSignerInfoGenerator(new JcaSignerInfoGeneratorBuilder(new JcaDigestCalculatorProviderBuilder().setProvider("BC").build())
                .build(new JcaContentSignerBuilder(SIG).setProvider("BC").build(a.getPrivate()), certA));
        return g.generate(new CMSProcessableByteArray(DATA), false).getEncoded();
    }

    @Test
    void inspectsCmsAndAddsCertificate() throws Throwable {
        write("sign.p7s", cms());
        // The expected 1,0,,01,,true means one signer, no certificates, no signer certificate,
        // signId 01 (certA's serial is 1), no embedded data, and a signing time within 0.01 day of
        // the time pasted into the script. Adding certA twice still leaves one certificate.
        Object r = run("var sign = bin('sign.p7s'); var info = Crypto.signatureInfo(sign); var s = info.signer(0);\n"
                + "var before = [info.signerCount, info.certificates.length, s.certificate, s.signId, info.data, Math.abs(s.signTime - " + inform.adt.DateTime.currentDateTime() + ") < 0.01];\n"
                + "var withCert = Crypto.addCertificateToSignature(sign, bin('certA.cer'));\n"
                + "var again = Crypto.addCertificateToSignature(withCert, bin('certA.cer'));\n"
                + "var info2 = Crypto.signatureInfo(again);\n"
                + "return before.join(',') + ';' + info2.certificates.length + ';' + info2.signer(0).certificate.isEqual(bin('certA.cer'));");
        assertEquals("1,0,,01,,true;1;true", r);
    }

    @Test
    void verifiesCms() throws Throwable {
        write("sign.p7s", cms());
        write("other.bin", "другие данные".getBytes(StandardCharsets.UTF_8));
        // testSign checks against a given base64 certificate, or otherwise against a certificate
        // carried in the signature; with neither it throws.
        Object r = run("var sign = bin('sign.p7s'); var r = [];\n"
                + "r.push(Crypto.testSign(sign, bin('data.bin'), '" + b64(certA) + "'));\n"
                + "r.push(Crypto.testSign(sign, bin('other.bin'), '" + b64(certA) + "'));\n"
                + "r.push(Crypto.testSign(Crypto.addCertificateToSignature(sign, bin('certA.cer')), bin('data.bin')));\n"
                + "r.push(Crypto.testSign(sign, bin('data.bin'), '" + b64(certB) + "'));\n"
                + "try { Crypto.testSign(sign, bin('data.bin')); r.push('no error'); } catch (e) { r.push('no certificate'); }\n"
                + "return r.join(';');");
        assertEquals("true;false;true;false;no certificate", r);
    }

    @Test
    void encryptsWithKeyAgreementAndMacs() throws Throwable {
        // a encrypts for b: createCipher takes its own private key and the peer's certificate, and
        // the 8-byte UKM and IV made here are reused on the receiving side.
        Object r = run("var send = Crypto.createCipher(a, cb, 'GOST28147'); var ukm = send.generateIV(8);\n"
                + "var wrapped = send.encryptKey('GOST3410DH_2012_256', 'GOST28147', ukm);\n"
                + "var iv = send.generateIV(8); send.initEncrypter('GOST28147/CFB/NoPadding', iv);\n"
                + "var secret = send.encrypt('секретный текст', 'windows-1251');\n"
                + "var mac = send.createMac('GOST28147'); mac.update(secret); mac.finish();\n"
                + "var recv = Crypto.createCipher(b, ca); recv.decryptKey(wrapped, 'GOST3410DH_2012_256', 'GOST28147', ukm);\n"
                + "recv.initDecrypter('GOST28147/CFB/NoPadding', iv);\n"
                + "var plain = recv.decryptString(secret, 'windows-1251');\n"
                + "var mac2 = recv.createMac('GOST28147'); mac2.update(secret); mac2.finish();\n"
                + "var other = ''; try { Crypto.createCipher(a, ca).decryptKey(wrapped, 'GOST3410DH_2012_256', 'GOST28147', ukm); } catch (e) { other = 'refused'; }\n"
                + "return [plain, mac.value.isEqual(mac2.value), other, secret.size].join(';');");
        // The 15 characters of the text take one byte each in windows-1251, and CFB with NoPadding
        // keeps the ciphertext the same length, so secret.size is 15. Unwrapping with a and ca is
        // refused because the key was wrapped for b.
        assertEquals("секретный текст;true;refused;15", r);
    }

    @Test
    void decryptsEnvelopedData() throws Throwable {
        // Builds a CMS enveloped message for certB using an ephemeral GOST key, key agreement with
        // the CryptoPro key wrap, a fixed 8-byte UKM, and GOST 28147 in CFB mode for the content.
        CMSEnvelopedDataGenerator g = new CMSEnvelopedDataGenerator();
        KeyPair ephemeral = gost();
        g.addRecipientInfoGenerator(new JceKeyAgreeRecipientInfoGenerator(CMSAlgorithm.ECDHGOST3410_2012_256, ephemeral.getPrivate(),
                ephemeral.getPublic(), CMSAlgorithm.GOST28147_CRYPTOPRO_WRAP).setUserKeyingMaterial(new byte[] {1, 2, 3, 4, 5, 6, 7, 8}).addRecipient(certB).setProvider("BC"));
        byte[] enveloped = g.generate(new CMSProcessableByteArray(DATA),
                new JceCMSContentEncryptorBuilder(CMSAlgorithm.GOST28147_GCFB).setProvider("BC").build()).getEncoded();
        write("enveloped.p7m", enveloped);
        // b with cb is the recipient and gets DATA back; a with ca is not a recipient, so the call
        // throws.
        Object r = run("var plain = Crypto.decryptEnvelopedData(b, cb, bin('enveloped.p7m'));\n"
                + "var other = ''; try { Crypto.decryptEnvelopedData(a, ca, bin('enveloped.p7m')); } catch (e) { other = 'not a recipient'; }\n"
                + "return [plain.isEqual(bin('data.bin')), other].join(';');");
        assertEquals("true;not a recipient", r);
    }

    @Test
    void signsAndEncryptsXmlAndSoap() throws Throwable {
        // The envelope is pasted into the script inside single quotes, so it must contain no
        // single quote.
        String soap = "<s:Envelope xmlns:s=\"http://schemas.xmlsoap.org/soap/envelope/\"><s:Body><m:Pay xmlns:m=\"urn:x\">100</m:Pay></s:Body></s:Envelope>";
        // Expected order: the XML signature verifies, fails after 100 becomes 900, and fails
        // against cb. The SOAP signature adds wsse:Security, verifies, and fails after the change.
        // The XML cipher's output no longer contains the plain text and decrypts back. The SOAP
        // cipher keeps s:Body, hides >100< and decrypts back. Decrypting with a is refused.
        Object r = run("var xml = '<doc><item id=\"1\">Сумма 100</item></doc>'; var soap = '" + soap + "'; var r = [];\n"
                + "var xs = Crypto.createXmlSignature(); var signed = xs.sign(xml, a, ca);\n"
                + "r.push(xs.verify(signed), xs.verify(signed.replace('100', '900')), xs.verify(signed, cb));\n"
                + "var ss = Crypto.createSoapSignature(); var ssigned = ss.sign(soap, a, ca);\n"
                + "r.push(ssigned.indexOf('wsse:Security') > 0, ss.verify(ssigned), ss.verify(ssigned.replace('>100<', '>900<')));\n"
                + "var enc = Crypto.createXmlCipher(null, cb, Crypto.URI_GOST_TRANSPORT_2012_256).encrypt(xml);\n"
                + "var dec = Crypto.createXmlCipher(b, null, Crypto.URI_GOST_TRANSPORT_2012_256).decrypt(enc);\n"
                + "r.push(enc.indexOf('Сумма') < 0, dec);\n"
                + "var senc = Crypto.createSoapCipher(null, cb, 'GOST3410DH_2012_256', Crypto.URI_GOST_CIPHER).encrypt(soap);\n"
                + "r.push(senc.indexOf('s:Body') > 0 && senc.indexOf('>100<') < 0, Crypto.createSoapCipher(b, null, 'GOST3410DH_2012_256').decrypt(senc));\n"
                + "try { Crypto.createXmlCipher(a, null, Crypto.URI_GOST_TRANSPORT_2012_256).decrypt(enc); r.push('decrypted by a'); } catch (e) { r.push('refused'); }\n"
                + "return r.join(';');");
        assertEquals("true;false;false;true;true;false;true;<doc><item id=\"1\">Сумма 100</item></doc>;true;" + soap + ";refused", r);
    }

    /** HTTPS requests over the JDK's TLS (the GostTLS stand-in) with an EC client key from the same key store */
    @Test
    void httpsRequestWithClientCertificate() throws Throwable {
        // The server side uses the JDK's SUN provider, holding the server key and trusting the
        // client certificate.
        KeyStore serverKeys = KeyStore.getInstance("PKCS12", "SUN");
        serverKeys.load(null, null);
        serverKeys.setKeyEntry("server", server.getPrivate(), "pw".toCharArray(), new Certificate[] {serverCert});
        serverKeys.setCertificateEntry("client", clientCert);
        KeyManagerFactory kmf = KeyManagerFactory.getInstance("SunX509");
        kmf.init(serverKeys, "pw".toCharArray());
        TrustManagerFactory tmf = TrustManagerFactory.getInstance("PKIX");
        tmf.init(serverKeys);
        SSLContext context = SSLContext.getInstance("TLS");
        context.init(kmf.getKeyManagers(), tmf.getTrustManagers(), null);
        // Port 0 lets the system pick a free port, which is read back for the URL.
        HttpsServer https = HttpsServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
        https.setHttpsConfigurator(new HttpsConfigurator(context) {
            @Override
            public void configure(HttpsParameters params) {
                SSLParameters ssl = context.getDefaultSSLParameters();
                // Client authentication is required, so a request without a client key does not
                // complete the handshake.
                ssl.setNeedClientAuth(true);
                params.setSSLParameters(ssl);
            }
        });
        https.createContext("/", exchange -> {
            // The handler echoes the method, the client certificate subject, the X-Test header and
            // the body, joined by ';', and answers 201 with an X-Reply header.
            String peer = ((X509Certificate)((HttpsExchange)exchange).getSSLSession().getPeerCertificates()[0]).getSubjectX500Principal().getName();
            byte[] reply = (exchange.getRequestMethod() + ";" + peer + ";" + exchange.getRequestHeaders().getFirst("X-Test") + ";"
                    + new String(exchange.getRequestBody().readAllBytes(), StandardCharsets.UTF_8)).getBytes(StandardCharsets.UTF_8);
            exchange.getResponseHeaders().add("X-Reply", "yes");
            exchange.sendResponseHeaders(201, reply.length);
            exchange.getResponseBody().write(reply);
            exchange.close();
        });
        https.start();
        try {
            // The script's trust store holds only the server certificate, under the password
            // 'trustpw'.
            KeyStore trust = KeyStore.getInstance("PKCS12", "BC");
            trust.load(null, null);
            trust.setCertificateEntry("server", serverCert);
            try (FileOutputStream out = new FileOutputStream(new File(TestAgent.home, "trust.p12"))) {
                trust.store(out, "trustpw".toCharArray());
            }
            String url = "https://127.0.0.1:" + https.getAddress().getPort() + "/api";
            // ks from run() supplies the client key. The POST carries the X-Test header and a
            // body, while the GET has neither, which gives null and an empty body in the second
            // echo; a request without a key store is refused.
            Object r = run("var trust = Crypto.certStore('work:/trust.p12', 'trustpw');\n"
                    + "var q = Crypto.createHttpsRequest(ks, trust); q.headers['X-Test'] = 'J65'; q.write('тело');\n"
                    + "var p = q.post('" + url + "'); var g = Crypto.createHttpsRequest(ks, trust).get('" + url + "');\n"
                    + "var anonymous = ''; try { Crypto.createHttpsRequest(null, trust).get('" + url + "'); anonymous = 'served'; } catch (e) { anonymous = 'refused'; }\n"
                    + "return [p.status, p.ok, p.asString, p.header('X-Reply'), g.asString, anonymous].join('|');");
            assertEquals("201|true|POST;CN=client;J65;тело|yes|GET;CN=client;null;|refused", r);
        } finally {
            // Stops the server without waiting for exchanges still in progress.
            https.stop(0);
        }
    }

    @Test
    void signsServerModuleNodeWithOwnKeyButVerifiesOnlyVendorSignatures() throws Throwable {
        // An Ed25519 private key is written in its encoded form to module.key in the work folder.
        KeyPair ed = KeyPairGenerator.getInstance("Ed25519").generateKeyPair();
        File key = new File(TestAgent.home, "module.key");
        Files.write(key.toPath(), ed.getPrivate().getEncoded());
        // Module node content: the script text under tag 1 and an int under tag 2.
        inform.adt.taggedio.ByteArrayOutputStream content = new inform.adt.taggedio.ByteArrayOutputStream();
        TaggedWriter w = new TaggedWriter(content);
        w.putString(1, "function onExecute() {}");
        w.putInt32(2, 7);
        w.flush();
        double id = TestAgent.addNode(47, 0, "signed module " + System.nanoTime());
        TestAgent.setContent(id, content.toByteArray(), null);
        double folder = TestAgent.addNode(0, 0, "folder " + System.nanoTime());
        // The node is signed with the own key, but verifyServerModuleNodeSign then reports it as
        // not signed, and signing a folder node (type 0) is refused because it is not a server
        // module.
        Object r = run("Crypto.signServerModuleNode(" + id + ", '" + key.getPath() + "'); var r = [];\n"
                + "try { Crypto.verifyServerModuleNodeSign(" + id + "); r.push('verified'); } catch (e) { r.push(String(e.message || e)); }\n"
                + "try { Crypto.signServerModuleNode(" + folder + ", '" + key.getPath() + "'); r.push('signed'); } catch (e) { r.push(String(e.message || e)); }\n"
                + "return r.join('|');");
        String[] parts = r.toString().split("\\|");
        assertTrue(parts[0].contains("не подписан"), parts[0]);
        assertTrue(parts[1].contains("не является расчетным модулем"), parts[1]);

        // Reads the stored content back and splits it into the signable bytes and the signature,
        // which must verify with the Ed25519 public key.
        byte[] signed = inform.agent.mtd.MtdEngine.getRealNode(id).getNodeContent(0, true).content;
        inform.adt.taggedio.ByteArrayOutputStream signable = new inform.adt.taggedio.ByteArrayOutputStream();
        byte[] signature = ServerTask.getSignableContent(signed, signable);
        assertNotNull(signature);
        java.security.Signature v = java.security.Signature.getInstance("Ed25519");
        v.initVerify(ed.getPublic());
        v.update(signable.toByteArray());
        assertTrue(v.verify(signature));
        // A signature that verifies with the own key is still not accepted by
        // isServerModuleNodeSignValid, matching the verify failure above.
        assertFalse(CryptoLibrary.isServerModuleNodeSignValid(id));
    }
}
