/*
 * Exposes cryptographic and HTTPS helpers to server-side scripts as a scriptable object named
 * "Crypto". Factory methods build key and certificate stores, digests, signatures and ciphers,
 * while other methods parse, extend and verify CMS signed data with Bouncy Castle. HTTPS calls
 * start at createHttpsRequest, whose Request gathers header values and body bytes, opens a
 * connection set up with the stores' key and trust managers, and wraps the reply in a Responce. A
 * group of static functions signs and checks the binary content of metadata nodes with EdDsa,
 * using ServerTask to separate the signable bytes from the stored signature, and the host given to
 * the constructor is the state they share for security checks and node writes.
 */
package inform.agent.scripts;

import inform.adt.DateTime;
import inform.adt.InformException;
import inform.adt.Memory;
import inform.adt.Strings;
import inform.adt.taggedio.ByteArrayOutputStream;
import inform.agent.Core;
import inform.agent.EdDsa;
import inform.agent.ServerSideHost;
import inform.agent.db.types.ValueCaster;
import inform.agent.mtd.AccessMask;
import inform.agent.mtd.MtdEngine;
import inform.agent.mtd.nodes.BasicNode;
import inform.agent.mtd.nodes.Node;
import inform.agent.mtd.nodes.UserRole;
import inform.agent.net.Security;
import inform.agent.scripts.crypto.CryptoCertificate;
import inform.agent.scripts.crypto.CryptoCipher;
import inform.agent.scripts.crypto.CryptoDigest;
import inform.agent.scripts.crypto.CryptoPrivateKey;
import inform.agent.scripts.crypto.CryptoSignature;
import inform.agent.scripts.crypto.CryptoSoapCipher;
import inform.agent.scripts.crypto.CryptoSoapSignature;
import inform.agent.scripts.crypto.CryptoStore;
import inform.agent.scripts.crypto.CryptoUtils;
import inform.agent.scripts.crypto.CryptoXmlCipher;
import inform.agent.scripts.crypto.CryptoXmlSignature;
import inform.common.Base64BinString;
import inform.common.Empty;
import inform.common.SmartScriptableObject;

import java.io.ByteArrayInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.math.BigInteger;
import java.net.Authenticator;
import java.net.HttpURLConnection;
import java.net.MalformedURLException;
import java.net.PasswordAuthentication;
import java.net.URL;
import java.nio.charset.Charset;
import java.security.KeyManagementException;
import java.security.KeyStoreException;
import java.security.NoSuchAlgorithmException;
import java.security.NoSuchProviderException;
import java.security.PrivateKey;
import java.security.UnrecoverableKeyException;
import java.security.cert.Certificate;
import java.security.cert.CertificateException;
import java.security.cert.CertificateFactory;
import java.security.cert.X509Certificate;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collection;
import java.util.Date;
import java.util.Enumeration;
import java.util.Iterator;

import javax.crypto.NoSuchPaddingException;
import javax.net.ssl.HostnameVerifier;
import javax.net.ssl.HttpsURLConnection;
import javax.net.ssl.KeyManagerFactory;
import javax.net.ssl.SSLContext;
import javax.net.ssl.SSLSession;
import javax.net.ssl.TrustManagerFactory;

import org.bouncycastle.asn1.ASN1Encodable;
import org.bouncycastle.asn1.ASN1ObjectIdentifier;
import org.bouncycastle.asn1.ASN1Primitive;
import org.bouncycastle.asn1.ASN1UTCTime;
import org.bouncycastle.asn1.DLSequence;
import org.bouncycastle.asn1.cms.Attribute;
import org.bouncycastle.asn1.cms.AttributeTable;
import org.bouncycastle.cert.X509CertificateHolder;
import org.bouncycastle.cert.jcajce.JcaX509CertificateConverter;
import org.bouncycastle.cms.CMSProcessable;
import org.bouncycastle.cms.CMSProcessableByteArray;
import org.bouncycastle.cms.CMSSignedData;
import org.bouncycastle.cms.CMSSignedDataGenerator;
import org.bouncycastle.cms.CMSTypedData;
import org.bouncycastle.cms.SignerId;
import org.bouncycastle.cms.SignerInformation;
import org.bouncycastle.cms.SignerInformationStore;
import org.bouncycastle.cms.jcajce.JcaSimpleSignerInfoVerifierBuilder;
import org.bouncycastle.util.Store;
import org.mozilla.javascript.Context;
import org.mozilla.javascript.Function;
import org.mozilla.javascript.NativeArray;
import org.mozilla.javascript.Scriptable;
import org.mozilla.javascript.ScriptableObject;
import org.mozilla.javascript.Undefined;
import org.slf4j.impl.AsmoLogger;

/**
 * Instance methods marked FunctionTag become script functions on the "Crypto" object; the static
 * ones use the varargs signature that Rhino passes, which gives them the raw argument array and
 * the calling object.
 */
public class CryptoLibrary extends SmartScriptableObject
{
	/**
	 * Stores the host and attaches the object to the given scope, then defines read-only constants
	 * that scripts can pass back into the factory methods as store types, algorithm names and XML
	 * algorithm URIs.
	 */
	public CryptoLibrary(Scriptable aScope, ServerSideHost ssHost)
	{
		this.ssHost = ssHost;
		setParentScope(aScope);
		
		putConstProperty(this, "STORE_HDD", "HDImageStore");
		putConstProperty(this, "STORE_FLOPPY", "FloppyStore");
		putConstProperty(this, "STORE_J6CF", "J6CFStore");
		putConstProperty(this, "STORE_OCF", "OCFStore");
		putConstProperty(this, "STORE_RUTOKEN", "RutokenStore");
		putConstProperty(this, "GOST_DIGEST_NAME", "GOST3411");
        putConstProperty(this, "GOST_DIGEST_2012_256_NAME", "GOST3411_2012_256");
        putConstProperty(this, "GOST_DIGEST_2012_512_NAME", "GOST3411_2012_512");		
		putConstProperty(this, "GOST_EL_NAME", "GOST3410EL");
        putConstProperty(this, "GOST_EL_2012_256_NAME", "GOST3410_2012_256");
        putConstProperty(this, "GOST_EL_2012_512_NAME", "GOST3410_2012_512");		
		// Taken from GOST_CIPHER_NAME so the script-visible constant and the default used by the
		// create*Cipher methods are the same value.
		putConstProperty(this, "GOST_CIPHER_NAME", GOST_CIPHER_NAME);
		putConstProperty(this, "URI_GOST_TRANSPORT", "urn:ietf:params:xml:ns:cpxmlsec:algorithms:transport-gost2001");
        putConstProperty(this, "URI_GOST_TRANSPORT_2012_256", "urn:ietf:params:xml:ns:cpxmlsec:algorithms:transport-gost2012-256");
        putConstProperty(this, "URI_GOST_TRANSPORT_2012_512", "urn:ietf:params:xml:ns:cpxmlsec:algorithms:transport-gost2012-512");
		putConstProperty(this, "URI_GOST_CIPHER", "urn:ietf:params:xml:ns:cpxmlsec:algorithms:gost28147");
	}
	
	/**
	 * The name scripts see as this object's class.
	 */
	@Override
    public String getClassName() { return "Crypto"; }
	
	/**
	 * The key password is kept on the KeyStoreInfo and is read later, when an HTTPS request builds
	 * its key managers; the store password goes to CryptoStore unchanged.
	 */
	@FunctionTag 
	public KeyStoreInfo keyStore(String aStoreType, String aStorePassword, String aKeyPassword) throws KeyStoreException, NoSuchProviderException, IOException, NoSuchAlgorithmException, CertificateException
	{
		return new KeyStoreInfo(this, aStoreType, aStorePassword, aKeyPassword);
	}
	
	/**
	 * The resulting store is what createHttpsRequest takes as its trust store.
	 */
	@FunctionTag 
	public CertStoreInfo certStore(String aStoreFile, String aStorePassword) throws KeyStoreException, NoSuchProviderException, IOException, NoSuchAlgorithmException, CertificateException
	{
		return new CertStoreInfo(this, aStoreFile, aStorePassword);
	}
	
	/**
	 * Either store may be null; a key store without a trust store is only rejected when an https
	 * URL is opened, in initConnection.
	 */
	@FunctionTag 
	public Request createHttpsRequest(KeyStoreInfo keyStore, CertStoreInfo trustStore)
	{
		return new Request(this, keyStore, trustStore);
	}
	
	/**
	 * The provider is always "JCP"; only the algorithm name comes from the script.
	 */
	@FunctionTag 
	public CryptoDigest createDigest(String algorithmName) throws NoSuchAlgorithmException, NoSuchProviderException
	{
        return new CryptoDigest(this, algorithmName, "JCP");
	}
	
	@FunctionTag 
	public CryptoSignature createSignature(String algorithmName) throws NoSuchAlgorithmException, NoSuchProviderException
	{
		return new CryptoSignature(this, algorithmName, "JCP");
	}
	
	/**
	 * The algorithm is typed Object so a script can leave it out: any non-string value, such as
	 * undefined or null, falls back to GOST_CIPHER_NAME. E.g. createCipher(key, cert) uses
	 * "GOST28147", while createCipher(key, cert, "X") uses "X".
	 */
	@FunctionTag 
	public CryptoCipher createCipher(CryptoPrivateKey privateKey, CryptoCertificate certificate, Object algorithmName) throws NoSuchAlgorithmException, NoSuchPaddingException
	{
		String algName = algorithmName instanceof String ? (String)algorithmName : GOST_CIPHER_NAME; 
		return new CryptoCipher(this, privateKey, certificate, algName);
	}
	
	/**
	 * Same default rule for the algorithm as createCipher; exchKeyAlgName is passed through as
	 * given.
	 */
	@FunctionTag 
	public CryptoXmlCipher createXmlCipher(CryptoPrivateKey privateKey, CryptoCertificate certificate, String exchKeyAlgName, Object algorithmName) throws NoSuchAlgorithmException, NoSuchPaddingException
	{
		String algName = algorithmName instanceof String ? (String)algorithmName : GOST_CIPHER_NAME; 
		return new CryptoXmlCipher(this, privateKey, certificate, exchKeyAlgName, algName);
	}
	
	/**
	 * Same default rule for the algorithm as createCipher; exchKeyAlgName is passed through as
	 * given.
	 */
	@FunctionTag 
	public CryptoSoapCipher createSoapCipher(CryptoPrivateKey privateKey, CryptoCertificate certificate, String exchKeyAlgName, Object algorithmName) throws NoSuchAlgorithmException, NoSuchPaddingException
	{
		String algName = algorithmName instanceof String ? (String)algorithmName : GOST_CIPHER_NAME; 
		return new CryptoSoapCipher(this, privateKey, certificate, exchKeyAlgName, algName);
	}
	
	@FunctionTag 
	public CryptoXmlSignature createXmlSignature() 
	{
		return new CryptoXmlSignature(this);
	}
	
	@FunctionTag 
	public CryptoSoapSignature createSoapSignature() 
	{
		return new CryptoSoapSignature(this);
	}
	
    /**
     * Decodes base64 text into one X.509 certificate and returns null when the decoder yields null
     * or zero bytes, so callers must handle a null result; bytes that are not a certificate raise
     * CertificateException from the factory.
     */
    Certificate buildCertificateFromBase64(String base64) throws CertificateException
    {
        byte[] data = Base64BinString.Decode(base64);
        if (data == null || data.length == 0)
            return null;
        
        CertificateFactory instance = CertificateFactory.getInstance("X509");
        return (Certificate)instance.generateCertificate(new ByteArrayInputStream(data));
    }
	
	/**
	 * A non-string argument, including undefined, yields null rather than an error. A string that
	 * decodes to nothing still returns a CryptoCertificate, one that wraps a null certificate.
	 */
	@FunctionTag
	public CryptoCertificate certificateFromBase64(Object val) throws CertificateException
	{
		if (val instanceof String)
		{
			String base64 = (String)val;
			Certificate certificate = buildCertificateFromBase64(base64);
			return new CryptoCertificate(this, certificate);
		}
		else
			return null;
	}
	
	/**
	 * Same as certificateFromBase64 but takes raw certificate bytes from a BinaryObject; an empty
	 * buffer or an argument of any other type returns null.
	 */
	@FunctionTag
	public CryptoCertificate certificateFromBinary(Object val) throws CertificateException
	{
		if (val instanceof BinaryObject)
		{
			BinaryObject bin = (BinaryObject)val;
			byte[] data = bin.toByteArray();
			if (data == null || data.length == 0)
				return null;
			CertificateFactory instance = CertificateFactory.getInstance("X509");
			Certificate certificate = (Certificate)instance.generateCertificate(new ByteArrayInputStream(data));
			return new CryptoCertificate(this, certificate);
		}
		else
			return null;
	}
	
	/**
	 * Re-encodes a CMS signed message with one more certificate. Signers, CRLs, attribute
	 * certificates and the certificates already present are copied into a new generator, and the
	 * new one is appended unless a certificate with the same serial number is already there. A
	 * null argument returns null, and the result keeps the message's detached or encapsulated
	 * form.
	 */
	@FunctionTag
    public BinaryObject addCertificateToSignature(BinaryObject sign, BinaryObject cert) throws Exception
	{
        byte[] signData = null;
        // copyOf trims the internal buffer to getSize() bytes, so spare capacity past the data is
        // not parsed as part of the message.
        if (sign != null)
            signData = Arrays.copyOf(sign.getInternalBuffer(), sign.getSize());
        if (signData == null)
            return null;
        
        byte[] certData = null;
        if (cert != null)
            certData = Arrays.copyOf(cert.getInternalBuffer(), cert.getSize());
        if (certData == null)
            return null;
        
        // Bytes that are not a certificate are rejected here, before the CMS is parsed; the same
        // bytes are parsed again below as a Bouncy Castle holder.
        CertificateFactory instance = CertificateFactory.getInstance("X509");
        Certificate certificate = (Certificate)instance.generateCertificate(new ByteArrayInputStream(certData));
        if (certificate == null)
            return null;
        
        CMSSignedData cms = new CMSSignedData(signData);
        CMSSignedDataGenerator gen = new CMSSignedDataGenerator();
        CMSTypedData signedContent = (CMSTypedData)cms.getSignedContent();
        gen.addCRLs(cms.getCRLs());
        // The existing signer infos are reused as they are, so no private key is needed and the
        // original signature values are kept.
        gen.addSigners(cms.getSignerInfos());
        gen.addAttributeCertificates(cms.getAttributeCertificates());
        
        Store<X509CertificateHolder> certs = cms.getCertificates();
        gen.addCertificates(certs);
        
        X509CertificateHolder holder = new X509CertificateHolder(certData);
        // Duplicates are matched by serial number alone: a certificate from a different issuer
        // that has an equal serial counts as present and is not added.
        boolean addCertificate = true;
        if (certs != null)
        {
            // A null selector makes getMatches return every certificate in the store.
            Collection<X509CertificateHolder> certCollection = certs.getMatches(null);
            if (certCollection != null)
            {
                BigInteger serialNumber = holder.getSerialNumber();
                Iterator<X509CertificateHolder> it = certCollection.iterator();
                while (it.hasNext()) 
                {
                    X509CertificateHolder next = it.next();
                    if (next != null && next.getSerialNumber().equals(serialNumber))
                    {
                        addCertificate = false;
                        break;
                    }
                }
            }
        }
        
        if (addCertificate)
            gen.addCertificate(holder);
        
        // The original encapsulated bytes are wrapped again; when the message carries no content,
        // null is passed and the encapsulate flag is false, so the output stays detached.
        CMSSignedData generate = gen.generate(new CMSProcessableByteArray(signedContent == null ? null : (byte[])signedContent.getContent()), !cms.isDetachedSignature());
        return new BinaryObject(generate.getEncoded());
    }
	
	/**
	 * A null argument returns null; malformed bytes throw from the CMSSignedData constructor
	 * inside parse.
	 */
	@FunctionTag
    public CryptoSignatureInfo signatureInfo(BinaryObject sign) throws Exception
	{
        byte[] data = null;
        if (sign != null)
            data = Arrays.copyOf(sign.getInternalBuffer(), sign.getSize());
        if (data == null)
            return null;

        CryptoSignatureInfo info = new CryptoSignatureInfo(this);
        info.parse(data);
        return info;
    }
	
	/**
	 * Checks a detached CMS signature over objData, and every signer must pass for the result to
	 * be true. Each signer's certificate is looked up inside the signature first, and cert64 is
	 * used only when none is found there. It returns false as soon as one signer fails or its
	 * check throws, and also when the message has no signers, because result starts as false.
	 */
	@FunctionTag
    public boolean testSign(BinaryObject objSign, BinaryObject objData, Object cert64) throws Exception
    {
        boolean result = false;
        if (objSign == null)
            throw new InformException("\u041e\u0448\u0438\u0431\u043a\u0430 \u0432\u044b\u043f\u043e\u043b\u043d\u0435\u043d\u0438\u044f testSign: \u043d\u0435 \u0437\u0430\u0434\u0430\u043d \u043a\u043e\u043d\u0442\u0435\u043d\u0442 \u043f\u043e\u0434\u043f\u0438\u0441\u0438 \u0434\u043b\u044f \u043f\u0440\u043e\u0432\u0435\u0440\u043a\u0438");
        if (objData == null)
            throw new InformException("\u041e\u0448\u0438\u0431\u043a\u0430 \u0432\u044b\u043f\u043e\u043b\u043d\u0435\u043d\u0438\u044f testSign: \u043d\u0435 \u0437\u0430\u0434\u0430\u043d\u044b \u0434\u0430\u043d\u043d\u044b\u0435 \u043f\u043e\u0434\u043f\u0438\u0441\u0438 \u0434\u043b\u044f \u043f\u0440\u043e\u0432\u0435\u0440\u043a\u0438");
        
        byte[] data = objData.toByteArray();
        
        byte[] signature = objSign.toByteArray();
        
        CMSProcessable signedContent = new CMSProcessableByteArray(data);
        // The data is supplied as external content, so signature bytes that do not carry the
        // content are still checked against objData.
        CMSSignedData signedData = new CMSSignedData(signedContent, signature);
        Store<X509CertificateHolder> certStoreInSing = signedData.getCertificates();
        SignerInformationStore  signers = signedData.getSignerInfos();
        Collection<SignerInformation> signerCollection = signers.getSigners();
        for (SignerInformation signer : signerCollection)
        {
            X509Certificate certificate = null;
            SignerId sid = signer.getSID();
            // Certificates are matched against the signer's id, and the first one that converts to
            // an X509Certificate is used.
            final Collection certCollection = certStoreInSing == null ? null : certStoreInSing.getMatches(sid);
            if (certCollection != null)
            {
                final Iterator iterator = certCollection.iterator();
                while (iterator.hasNext())
                {
                    X509CertificateHolder certHolder = (X509CertificateHolder)iterator.next();
                    certificate = new JcaX509CertificateConverter().getCertificate(certHolder);
                    if (certificate != null)
                        break;
                }
            }
            // With the fallback certificate, a serial number that differs from the signer id is
            // only logged as a warning; verification still runs with that certificate.
            if (certificate == null && cert64 instanceof String)
            {
                certificate = (X509Certificate)buildCertificateFromBase64((String)cert64);
                BigInteger serial1 = certificate.getSerialNumber();
                BigInteger serial2 = sid.getSerialNumber();
                if (!Arrays.equals(serial1.toByteArray(), serial2.toByteArray()))
                    Core.logger.warn("\u041e\u0448\u0438\u0431\u043a\u0430 \u0432\u044b\u043f\u043e\u043b\u043d\u0435\u043d\u0438\u044f testSign: ID \u0441\u0435\u0440\u0442\u0438\u0444\u0438\u043a\u0430\u0442\u0430 \u043d\u0435 \u0441\u043e\u043e\u0442\u0432\u0435\u0442\u0441\u0442\u0432\u0443\u0435\u0442 ID \u0441\u0435\u0440\u0442\u0438\u0444\u0438\u043a\u0430\u0442\u0430 \u043f\u043e\u0434\u043f\u0438\u0441\u0438");
            }
            // With no certificate at all this throws instead of returning false.
            if (certificate == null)
                throw new InformException("\u041e\u0448\u0438\u0431\u043a\u0430 \u0432\u044b\u043f\u043e\u043b\u043d\u0435\u043d\u0438\u044f testSign: \u041e\u0442\u0441\u0443\u0442\u0441\u0442\u0432\u0443\u0435\u0442 \u0441\u0435\u0440\u0442\u0438\u0444\u0438\u043a\u0430\u0442 \u043f\u043e\u0434\u043f\u0438\u0441\u0438");
                 
            try
            {   
                // Any exception from building the verifier or from verify is logged and becomes a
                // false result instead of propagating.
                result = signer.verify(new JcaSimpleSignerInfoVerifierBuilder().build(certificate));
                if (!result)
                    return result;
            }
            catch (Exception ex)
            {
                Core.logger.warn("\u041e\u0448\u0438\u0431\u043a\u0430 \u0432\u044b\u043f\u043e\u043b\u043d\u0435\u043d\u0438\u044f testSign: " + ex.getMessage());
                return result;
            }
        }
        return result;
    }

	/**
	 * The host of the running script. The static functions reach it by casting thisObj, so they
	 * work only when called on a CryptoLibrary instance.
	 */
	private final ServerSideHost ssHost;
	
    /**
     * A script array whose public put and delete calls do nothing, so script writes are ignored.
     * Java code fills it through the package-private _put methods, which call the NativeArray
     * implementations directly.
     */
    private static class ReadOnlyArray extends NativeArray
    {
        ReadOnlyArray(long aLength)
        {
            super(aLength);
        }
        
        void _put(String id, Scriptable start, Object value)
        {
            super.put(id, start, value);
        }
        void _put(int index, Scriptable start, Object value)
        {
            super.put(index, start, value);
        }

        @Override
        public void put(String id, Scriptable start, Object value)
        {
        }
        
        @Override
        public void put(int index, Scriptable start, Object value)
        {
        }

        @Override
        public void delete(int index)
        {
        }
    }
	
    private static class KeyStoreInfo extends CryptoStore
    {
        public KeyStoreInfo(Scriptable aScope, String storeType, Object storePassword, Object keyPassword) throws KeyStoreException, NoSuchProviderException, IOException, NoSuchAlgorithmException, CertificateException
        {
            // No file is given for a key store; only the type and the store password reach
            // CryptoStore.
            super(aScope, storeType, null, storePassword);
            // A missing, non-string or empty password is stored as null, e.g. "" gives null and
            // "abc" stays "abc".
            this.keyPassword = keyPassword instanceof String && !((String)keyPassword).isEmpty() ? (String)keyPassword : null;
        }
        
        @Override
        public String getClassName() { return "KeyStore"; }
        
        /**
         * The password is given per call, and an empty or non-string value becomes a null char
         * array; an alias with no key gives null instead of a CryptoPrivateKey.
         */
        @FunctionTag 
        public CryptoPrivateKey getPrivateKey(String aliasName, Object keyPassword) throws KeyStoreException, NoSuchAlgorithmException, UnrecoverableKeyException
        {
            char[] pass = keyPassword instanceof String && !((String)keyPassword).isEmpty() ? ((String)keyPassword).toCharArray() : null;
            PrivateKey pk = (PrivateKey)keyStore.getKey(aliasName, pass);
            return pk == null ? null : new CryptoPrivateKey(this, pk);
        }
        
        /**
         * Read by Request.initConnection when it builds key managers for TLS client
         * authentication.
         */
        private String keyPassword = null;
    }

    private static class CertStoreInfo extends CryptoStore
    {
        public CertStoreInfo(Scriptable aScope, String storeFile, Object storePassword) throws KeyStoreException, NoSuchProviderException, IOException, NoSuchAlgorithmException, CertificateException
        {
            // The store type is fixed to "CertStore", and only the file and password vary.
            super(aScope, "CertStore", storeFile, storePassword);
        }

        @Override
        public String getClassName() { return "CertStore"; }
    }
    
    /**
     * A plain scriptable object used as a name-to-value map, both for request headers that scripts
     * fill and for the headers of a response.
     */
    static class Headers extends ScriptableObject
    {
        @Override
        public String getClassName() { return "Headers"; }
    }
    
    /**
     * Body bytes and headers stay on the object across calls, and each post or get opens a new
     * connection. A second post therefore sends the body already sent plus anything written since.
     */
    private static class Request extends SmartScriptableObject
    {
    	public Request(Scriptable aScope, KeyStoreInfo keyStore, CertStoreInfo trustStore)
    	{
    		setParentScope(aScope);
    		this.keyStore = keyStore;
    		this.trustStore = trustStore;
    		// Defined as a constant property, so scripts set entries with request.headers["Name"]
    		// = value but cannot replace the object itself.
    		putConstProperty(this, "headers", headers);
    	}
    	
    	@Override
        public String getClassName() { return "HttpsRequest"; }
    	
    	/**
    	 * Affects only later write calls; null resets the charset to UTF-8, and an unknown name
    	 * throws from Charset.forName.
    	 */
    	@FunctionTag 
    	public void setEncoding(Object codepage)
    	{
    		charset = Charset.forName(codepage == null ? "UTF-8" : (String)codepage);
    	}
    	
    	/**
    	 * Appends the converted bytes to the body; a value that CryptoUtils converts to null is
    	 * ignored and does not create the body, so post then sends no request body.
    	 */
    	@FunctionTag 
    	public void write(Object data) throws Exception
    	{
    		byte[] value = CryptoUtils.dataAsBytes(data, charset);
    		if (value == null)
    			return;
    		if (this.content == null)
    			this.content = new ByteArrayOutputStream();
    		content.write(value);
            content.flush();
    	}
    	
    	/**
    	 * Only headers with a non-null value are set, each through toString, so a number is sent
    	 * as its text form.
    	 */
    	private void setupConnectionHeaders(HttpURLConnection con)
    	{
    		for (Object name : headers.getIds())
    		{
    			Object v = headers.get(name);
    			if (v != null)
    				con.setRequestProperty(name.toString(), v.toString());
    		}
    	}
    	
    	/**
    	 * The output stream is opened only when a body exists. A failure to close it is logged
    	 * rather than thrown, and the response is still read.
    	 */
    	@FunctionTag 
    	public Responce post(String url) throws MalformedURLException, IOException, NoSuchAlgorithmException, KeyStoreException, NoSuchProviderException, CertificateException, UnrecoverableKeyException, KeyManagementException
    	{
    		HttpURLConnection con = initConnection(url);
    		con.setRequestMethod("POST");
    		setupConnectionHeaders(con);
            OutputStream output = null;
            if (this.content != null)
            {
    	        con.setDoOutput(true);
                try 
                {
                    output = con.getOutputStream();
                    // выствляем значения параметров запроса
                    output.write(content.toByteArray());
                    output.flush();
    	        } 
    	        finally 
    	        {
    	            if (output != null)
	                {
	                	try
	                	{
	                		output.close();
	                	}
	                	catch(IOException ex)
	                	{
	                		Core.logger.log(AsmoLogger.Level.ERROR, null, ex);
	                	}
	                }
    	        }
            }
            return initResponce(con);
    	}
    	
    	/**
    	 * Sends no body even when write was called; the buffered body is used only by post.
    	 */
    	@FunctionTag 
    	public Responce get(String url) throws MalformedURLException, IOException, NoSuchAlgorithmException, KeyStoreException, NoSuchProviderException, CertificateException, UnrecoverableKeyException, KeyManagementException
    	{
    		HttpURLConnection con = initConnection(url);
    		con.setRequestMethod("GET");
    		setupConnectionHeaders(con);
            return initResponce(con);
    	}

    	/**
    	 * TLS is set up only when at least one store was given and the URL opened an HTTPS
    	 * connection; plain http connections come back untouched. At that point a trust store is
    	 * required, while the key store is optional and supplies the client key managers.
    	 */
    	private HttpURLConnection initConnection(String url) throws MalformedURLException, IOException, NoSuchAlgorithmException, KeyStoreException, NoSuchProviderException, CertificateException, UnrecoverableKeyException, KeyManagementException
    	{
    		HttpURLConnection con =  (HttpURLConnection)NetLibrary.openConnection(new URL(url));
            if ((keyStore != null || trustStore != null) && con instanceof HttpsURLConnection)
            {
                SSLContext sslContext = SSLContext.getInstance(PROTOKOL_TLS);
                // The key managers are built with the password kept on the key store, not with the
                // one given to getPrivateKey.
                KeyManagerFactory kmf = keyStore != null ? keyStore.getKeyManagerFactory(ALGORITM_TLS, keyStore.keyPassword) : null;
                if (trustStore == null)
                    throw new IllegalArgumentException("\u041d\u0435 \u043e\u043f\u0440\u0435\u0434\u0435\u043b\u0435\u043d\u043e \u0445\u0440\u0430\u043d\u0438\u043b\u0438\u0449\u0435 \u0434\u043e\u0432\u0435\u0440\u0435\u043d\u043d\u044b\u0445 \u0441\u0435\u0440\u0442\u0438\u0444\u0438\u043a\u0430\u0442\u043e\u0432");
                TrustManagerFactory tmf = trustStore.getTrustManagerFactory(ALGORITM_TLS);
                // Delegates to the platform's default verifier and only adds a warning that names
                // both the requested host and the session's peer host when the check fails.
                HostnameVerifier hostnameVerifier = new HostnameVerifier() 
                {
                    @Override
                    public boolean verify(String hostName, SSLSession sslSession) 
                    {
                        String sessionHostName = sslSession.getPeerHost();
                        boolean result = HttpsURLConnection.getDefaultHostnameVerifier().verify(hostName, sslSession);
                        if (!result)
                            Core.logger.log(AsmoLogger.Level.WARN, String.format("\u041e\u0448\u0438\u0431\u043a\u0430 \u043f\u0440\u043e\u0432\u0435\u0440\u043a\u0438 \u0438\u043c\u0435\u043d\u0438 \u0445\u043e\u0441\u0442\u0430 '%s' \u0434\u043b\u044f \u0443\u0437\u043b\u0430 \u0441\u043e\u0435\u0434\u0438\u043d\u0435\u043d\u0438\u044f '%s'", hostName, sessionHostName));
                        return result;
                    }
                };
                ((HttpsURLConnection)con).setHostnameVerifier(hostnameVerifier);
                // Null key managers mean no client certificate is offered, and a null SecureRandom
                // lets the context choose its default source.
                sslContext.init(kmf == null ? null : kmf.getKeyManagers(), tmf.getTrustManagers(), null);
                ((HttpsURLConnection)con).setSSLSocketFactory(sslContext.getSocketFactory());
            }
            
            return con;
    	}

    	/**
    	 * getResponseCode makes the connection send the request, so headers and body must already
    	 * be set. The whole body is read into memory, from the input stream for 2xx codes and from
    	 * the error stream otherwise. When there is no stream the body is an empty array, not
    	 * null.
    	 */
    	private Responce initResponce(HttpURLConnection con) throws IOException
    	{
    		int responseCode = con.getResponseCode();
            byte[] responceBody = null;
            InputStream inputStream = null;
            try
    		{
    			// E.g. 200 and 299 read the input stream, while 199, 300 and 404 read the error
    			// stream, which may be null.
    			inputStream = responseCode >= 200 && responseCode <  300 ? con.getInputStream() : con.getErrorStream();
    			ByteArrayOutputStream buf = new ByteArrayOutputStream();
    			int length;
    			byte[] arr = new byte[1024];
    			if (inputStream != null)
    				while ((length = inputStream.read(arr)) != -1) 
    				{
    					buf.write(arr, 0, length);
    				}
    			buf.flush();
    			responceBody = buf.toByteArray();
    			buf.close();
            }
    		finally
    		{
    			if (inputStream != null)
    			{
    				try
    				{
    					inputStream.close();
    				}
    				catch(IOException ex)
    				{
    					Core.logger.log(AsmoLogger.Level.ERROR, null, ex);
    				}
    			}
    		}

            // The connection is kept so response headers can be read later.
            return new Responce(responseCode, responceBody, con);
    	}

    	/**
    	 * Created once per request and shared with scripts through the constant "headers"
    	 * property.
    	 */
    	private Headers headers = new Headers();
        private ByteArrayOutputStream content;
    	
        private final KeyStoreInfo keyStore;
        private final CertStoreInfo trustStore;
        
        /**
         * UTF-8 until setEncoding is called.
         */
        private Charset charset = Charset.forName("UTF-8"); 
    }
    
    /**
     * Holds the status and the full body read in initResponce, plus the connection, which is used
     * for header lookups.
     */
    private static class Responce extends SmartScriptableObject
    {
    	private Responce(int status, byte[] content, HttpURLConnection connection)
    	{
    		this.status = status;
    		this.content = content;
    		this.connection = connection;
    	}
    	
    	@Override
        public String getClassName() { return "Responce"; }
    	
    	@PropertyTag
    	public int getStatus()
    	{
    		return status;
    	}
    	
    	/**
    	 * True only for status 200 to 299, e.g. 204 gives true and 304 gives false.
    	 */
    	@PropertyTag
    	public boolean getOk()
    	{
    		return status >= 200 && status < 300;
    	}
    	
    	/**
    	 * Returns a new wrapper each time the property is read.
    	 */
    	@PropertyTag 
    	public BinaryObject getAsBinary()
    	{
    		return new BinaryObject(content);
    	}
    	
    	@PropertyTag 
    	public String getAsString()
    	{
    		return new String(content, Charset.forName("UTF-8"));
    	}
    	
    	/**
    	 * A null codepage decodes as UTF-8, the same as asString.
    	 */
    	@FunctionTag 
    	public String toString(Object codepage)
    	{
    		return new String(content, Charset.forName(codepage == null ? "UTF-8" : (String)codepage));
    	}
    	
    	@FunctionTag
    	public String header(String key)
    	{
    		return connection.getHeaderField(key);
    	}
    	
    	/**
    	 * Built on the first read and cached. The loop walks header indices from 0 and stops at
    	 * the first index where both the key and the value are null. An entry with a value but a
    	 * null key, such as the status line that HttpURLConnection reports at index 0, is skipped
    	 * without ending the loop.
    	 */
    	@PropertyTag 
    	public Scriptable getHeaders()
    	{
    		if (headers != null)
    			return headers;
    		
    		int index = 0;
    		Headers result = new Headers();
    		String val, value;
    		// headers end when both the key and the value are missing
    		while (true)
    		{
    			val = connection.getHeaderField(index);
    			value = val;
    			// A header whose key is present but whose value is missing is stored as an empty
    			// string.
    			if (value == null)
    				value = "";
    			String key = connection.getHeaderFieldKey(index);
    			if (key != null)
    				result.putConst(key, result, value);
    			if (key == null && val == null)
    				break;
    			index++;
    		}
    		
        	headers = result;
    		
    		return result; 
    	}
    	
    	Headers headers = null;
    	
    	private final int status;
    	private final byte[] content;
    	private final HttpURLConnection connection;
    }
    
    /**
     * Returns the same stored user and password for every authentication request it receives.
     */
    static class ProxyAuthenticator extends Authenticator 
    {
        private final String user, password;

        public ProxyAuthenticator(String user, String password)
        {
            this.user = user;
            this.password = password;
        }

        @Override
        protected PasswordAuthentication getPasswordAuthentication() 
        {
            return new PasswordAuthentication(user, password.toCharArray());
        }
    }

	/**
	 * The first argument becomes the license content only when it is a string that Strings.isVoid
	 * does not treat as void; otherwise an empty License is returned, and extra arguments are
	 * ignored.
	 */
	@FunctionTag
    public static Object createLicense(Context cx, Scriptable thisObj, Object[] args, Function funObj)
    {
        License result = new License();
		String licKey = null;
		if (args.length != 0)
		{
        	Object key = args[0];
        	if (key instanceof String)
        		licKey = (String)key;
		}
		
		if (!Strings.isVoid(licKey))
		{
        	result.setLicenseContent(licKey);
        }
        return result;
    }
	
	/**
	 * Re-signs the binary content of a metadata node and writes it back. Only the ADMIN role may
	 * call it, with the node id in args[0] and the signing key in args[1]. ServerTask splits the
	 * content into the signable bytes, written into contentToSign, and the signature currently
	 * embedded, and EdDsa signs those bytes. The node is written only when the new signature
	 * differs from the one already there.
	 */
	@FunctionTag
    public static Object signServerModuleNode(Context cx, Scriptable thisObj, Object[] args, Function funObj) throws Exception
    {
        CryptoLibrary self = (CryptoLibrary)thisObj;
        Security security = self.ssHost.security();
        if (security.role() != UserRole.ADMIN)
            throw new InformException("\u0412\u0430\u043c \u0437\u0430\u043f\u0440\u0435\u0449\u0435\u043d\u043e \u043f\u043e\u0434\u043f\u0438\u0441\u0430\u043d\u0438\u0435 \u0443\u0437\u043b\u043e\u0432");

        if (args != null && args.length >= 2)
        {
        	double nodeId = ValueCaster.toDouble(args[0]);
        	
        	BasicNode node = MtdEngine.getRealNode(nodeId);
        	if (AccessMask.accessDenied(1073741824, security.accessMask(node)))
 	            MtdEngine.throwDetailError("\u0412\u0430\u043c \u0437\u0430\u043f\u0440\u0435\u0449\u0435\u043d\u043e \u0438\u0437\u043c\u0435\u043d\u0435\u043d\u0438\u0435 \u0443\u0437\u043b\u0430", nodeId);
 	        // The node must have type 47 and binary content; any other node is reported through
 	        // MtdEngine.throwError.
 	        if (node.getType() != 47)
 	        	MtdEngine.throwError(nodeId, " \u043d\u0435 \u044f\u0432\u043b\u044f\u0435\u0442\u0441\u044f \u0440\u0430\u0441\u0447\u0435\u0442\u043d\u044b\u043c \u043c\u043e\u0434\u0443\u043b\u0435\u043c");

        	BasicNode.NodeContent nodeContent = node.getNodeContent(0, true);

        	if (nodeContent.dslContent != null)
	        	MtdEngine.throwError(nodeId, " \u0434\u043e\u043b\u0436\u0435\u043d \u0438\u043c\u0435\u0442\u044c \u0431\u0438\u043d\u0430\u0440\u043d\u044b\u0439 \u043a\u043e\u043d\u0442\u0435\u043d\u0442 (\u0430 \u043d\u0435 \u0442\u0435\u043a\u0441\u0442\u043e\u0432\u044b\u0439-dsl)");
            
            // Missing content is treated as an empty array, so a module with no content can still
            // be signed.
            byte[] content = nodeContent.content != null ? nodeContent.content : Empty.byteArray;
            ByteArrayOutputStream contentToSign = new ByteArrayOutputStream(content.length);
            byte[] sign = ServerTask.getSignableContent(content, contentToSign);
            // Only the first size() bytes of the internal buffer are signed, not its spare
            // capacity.
            byte[] signature = EdDsa.createSignature(ValueCaster.toString(args[1]), contentToSign.internalBuffer(), contentToSign.size());
            
            // не меняем подпись на такую же
            if (Arrays.equals(sign, signature))
            	return Undefined.instance;
            	
            byte[] newContent = ServerTask.getSignedContent(content, signature);
            
            // The write passes the content time read above, together with the caller's context,
            // user, session and security from the host.
            MtdEngine.setNodeContent(self.ssHost.getSSContext(), self.ssHost, nodeId, nodeContent.lastContentTime, newContent, null, self.ssHost.getUserID(), self.ssHost.getSessionID(), self.ssHost.security());
            
        }
        else
            throw new InformException("\u041d\u0435 \u0437\u0430\u0434\u0430\u043d ID \u0443\u0437\u043b\u0430 \u0440\u0430\u0441\u0447\u0435\u0442\u043d\u043e\u0433\u043e \u043c\u043e\u0434\u0443\u043b\u044f \u0438 \u043a\u043b\u044e\u0447 \u043f\u043e\u0434\u043f\u0438\u0441\u0438");
        
        return Undefined.instance;
    }
	
	/**
	 * Checks a module node's embedded signature and returns undefined when it is valid. The node
	 * must exist with type 47 and binary content, and the content and its embedded signature must
	 * not be empty; each failure is reported through MtdEngine.throwError. Unlike signing, there
	 * is no role or access check.
	 */
	@FunctionTag
    public static Object verifyServerModuleNodeSign(Context cx, Scriptable thisObj, Object[] args, Function funObj) throws Exception
    {
        if (args == null ||  args.length == 0)
            throw new InformException("\u041d\u0435 \u0437\u0430\u0434\u0430\u043d ID \u0443\u0437\u043b\u0430 \u0440\u0430\u0441\u0447\u0435\u0442\u043d\u043e\u0433\u043e \u043c\u043e\u0434\u0443\u043b\u044f");
    	
        double nodeId = ValueCaster.toDouble(args[0]);
        
    	BasicNode node = MtdEngine.getRealNode(nodeId);
 	    if (node.getType() != 47)
 	    	MtdEngine.throwError(nodeId, " \u043d\u0435 \u044f\u0432\u043b\u044f\u0435\u0442\u0441\u044f \u0440\u0430\u0441\u0447\u0435\u0442\u043d\u044b\u043c \u043c\u043e\u0434\u0443\u043b\u0435\u043c");

    	BasicNode.NodeContent nodeContent = node.getNodeContent(0, true);
    	if (nodeContent.dslContent != null)
        	MtdEngine.throwError(nodeId, " \u0434\u043e\u043b\u0436\u0435\u043d \u0438\u043c\u0435\u0442\u044c \u0431\u0438\u043d\u0430\u0440\u043d\u044b\u0439 \u043a\u043e\u043d\u0442\u0435\u043d\u0442 (\u0430 \u043d\u0435 \u0442\u0435\u043a\u0441\u0442\u043e\u0432\u044b\u0439-dsl)");
    	if (Memory.isVoid(nodeContent.content)) 
    		MtdEngine.throwError(nodeId, " \u043d\u0435 \u043f\u043e\u0434\u043f\u0438\u0441\u0430\u043d");

        ByteArrayOutputStream contentToSign = new ByteArrayOutputStream(nodeContent.content.length);
        byte[] sign = ServerTask.getSignableContent(nodeContent.content, contentToSign);
    	if (Memory.isVoid(sign)) 
    		MtdEngine.throwError(nodeId, " \u043d\u0435 \u043f\u043e\u0434\u043f\u0438\u0441\u0430\u043d");

        try
        {
    		// Any Throwable from verifySign, errors included, is reported as not signed.
    		EdDsa.verifySign(sign, sign.length, contentToSign.internalBuffer(), contentToSign.size());
        }
        catch(Throwable e)
    	{
    		MtdEngine.throwError(nodeId, " \u043d\u0435 \u043f\u043e\u0434\u043f\u0438\u0441\u0430\u043d");
    	}
        
        return Undefined.instance;
    }

	/**
	 * Resolves the node and reports an invalid or missing signature through throwDetailError,
	 * using the same checks as isServerModuleNodeSignValid.
	 */
	public static void checkServerModuleNodeSignValid(double nodeId)
	{
    	BasicNode serverTaskNode = MtdEngine.getRealNode(nodeId);
    	if (!isServerModuleNodeSignValid(serverTaskNode))
 	       MtdEngine.throwDetailError("\u041f\u043e\u0434\u043f\u0438\u0441\u044c \u043c\u043e\u0434\u0443\u043b\u044f \u043b\u0438\u0446\u0435\u043d\u0437\u0438\u0440\u043e\u0432\u0430\u043d\u0438\u044f \u043d\u0435 \u0434\u0435\u0439\u0441\u0442\u0432\u0438\u0442\u0435\u043b\u044c\u043d\u0430", nodeId);
	}

	/**
	 * An id with no node gives false before the real node is looked up, so an unknown id is never
	 * an error here.
	 */
	public static boolean isServerModuleNodeSignValid(double nodeId)
	{
    	Node node = MtdEngine.getNode(nodeId);
		if (node == null)
			return false;
		BasicNode serverTaskNode = node.getRealNode();
		return isServerModuleNodeSignValid(serverTaskNode);
    }
	
    /**
     * Returns false rather than raising on every failure: a null node, a wrong type, dsl content,
     * empty content, an empty signature, or any Throwable from splitting or verifying. Since
     * verifySign signals failure only by throwing, reaching the end means the signature checked
     * out.
     */
    private static boolean isServerModuleNodeSignValid(BasicNode serverTaskNode)
    {
    	if (serverTaskNode == null || serverTaskNode.getType() != 47)
    		return false;
    	
    	BasicNode.NodeContent nodeContent = serverTaskNode.getNodeContent(0, true);
    	if (nodeContent.dslContent != null)
    		return false;
    	if (Memory.isVoid(nodeContent.content))
            return false;
        
        ByteArrayOutputStream contentToSign = new ByteArrayOutputStream(nodeContent.content.length);
        try
        {  
        	byte[] sign = ServerTask.getSignableContent(nodeContent.content, contentToSign);
			if (Memory.isVoid(sign))
				return false;
			
			EdDsa.verifySign(sign, sign.length, contentToSign.internalBuffer(), contentToSign.size());
        }
        catch(Throwable e)
    	{
    		return false;
    	}
            
        return true;
    }

    /**
     * Delegates to CryptoCipher.decryptEnvelopedData and wraps the returned bytes for scripts.
     */
    @FunctionTag
    public BinaryObject decryptEnvelopedData(CryptoPrivateKey privateKey, CryptoCertificate certificate, BinaryObject data) throws
            Exception {
        byte[] decryptedByteData = CryptoCipher.decryptEnvelopedData(privateKey, certificate, data);
        return new BinaryObject(decryptedByteData);
    }

	/**
	 * Shared by the constructor's script constant and the default algorithm of the create*Cipher
	 * methods.
	 */
	public static final String GOST_CIPHER_NAME = "GOST28147";

    /**
     * The names for SSLContext.getInstance and for the stores' key and trust manager factories; an
     * installed provider must supply them, or initConnection throws NoSuchAlgorithmException.
     */
    private static final String PROTOKOL_TLS = "GostTLS";
    private static final String ALGORITM_TLS = "GostX509";
    
    /**
     * A per-signer view filled by init. The sign time stays 0 and the id stays "" when the signer
     * lacks them.
     */
    private static class CryptoSignerInfo extends SmartScriptableObject
    {
    	/**
    	 * The certificate store of the whole message, searched by the signer's id to find its
    	 * certificate.
    	 */
    	private Store<X509CertificateHolder> certs;
    	private byte[] certificate;
    	/**
    	 * Set through DateTime.fromUnixTime from the signing time attribute; 0 means no such time
    	 * was found.
    	 */
    	private double signTime = 0;
    	private String signId = "";
    	private ReadOnlyArray signedAttributes;
	    private ReadOnlyArray unsignedAttributes;
        
        public CryptoSignerInfo(Scriptable aScope, CMSSignedData cms)
    	{
    		setParentScope(aScope);
    		if (cms != null)
    			certs = cms.getCertificates();
    	}
    	
        @Override
        public String getClassName() { return "SignerInfo"; }
        
    	@PropertyTag
    	public double getSignTime()
    	{
    		return signTime;
    	}
    	
    	@PropertyTag
    	public String getSignId()
    	{
    		return signId;
    	}
    	
    	@PropertyTag 
    	public BinaryObject getCertificate()
    	{
    		return certificate == null ? null : new BinaryObject(certificate);
    	}
    	
    	@PropertyTag
    	public NativeArray getSignedAttributes()
    	{
    		return signedAttributes;
    	}
    	
    	/**
    	 * Returns null for a missing or empty table, so scripts get null rather than an empty
    	 * array. Each entry is stored under its dotted identifier string with the encoding of the
    	 * attribute's first value, e.g. a key "1.2.3" is read as attrs["1.2.3"], not by index,
    	 * although the array length is preset to the attribute count.
    	 */
    	private ReadOnlyArray createAttributes(AttributeTable attributes) throws IOException
    	{
    		int size = attributes == null ? 0 : attributes.size();
            ReadOnlyArray result = null;
            if (size > 0)
        	{
            	result = new ReadOnlyArray(size);
				for(Object key : attributes.toHashtable().keySet())
				{
					if (key instanceof ASN1ObjectIdentifier)
					{
						ASN1ObjectIdentifier identifier = (ASN1ObjectIdentifier)key;
						String id = identifier.getId();
						assert id != null;
						// The attribute is looked up again by a new identifier built from the same
						// dotted string.
						Attribute value = attributes.get(new ASN1ObjectIdentifier(id));
						assert value != null;
						ASN1Encodable[] values = value.getAttributeValues();
						// Only the first value is kept, and the assertions run only when
						// assertions are enabled, so a multi-valued attribute silently keeps its
						// first value.
						assert values != null && values.length == 1;
						
						result._put(id, result, new BinaryObject(values[0].toASN1Primitive().getEncoded()));
					}
				}
        	}
            return result;
    	}
    	
	    @PropertyTag
        public NativeArray getUnsignedAttributes()
        {
        	return unsignedAttributes;
        }
        
		/**
		 * The order matters: signed attributes are built first because the sign time is read from
		 * them, and the certificate comes from the message store first, from an unsigned attribute
		 * only when the store has no match.
		 */
		public void init(SignerInformation signer) throws Exception
        {
        	SignerId sid = signer.getSID();
        	
        	// BigInteger.toByteArray adds a leading zero sign byte when the top bit is set, e.g.
        	// serial 255 becomes the two bytes 0x00 0xFF, so that byte is part of the hex text.
        	String hex = CryptoUtils.bytesToHex(sid.getSerialNumber().toByteArray());
        	if (!hex.isEmpty())
        		signId = hex;
        	
        	signedAttributes = createAttributes(signer.getSignedAttributes());
        	
        	// The signed attribute with this identifier is decoded, and only a UTCTime value sets
        	// the sign time; any other encoding leaves it at 0.
        	Object attValue = signedAttributes == null ? null : signedAttributes.get("1.2.840.113549.1.9.5", signedAttributes);
            if (attValue instanceof BinaryObject)
            {
                ASN1Primitive key = ASN1Primitive.fromByteArray(((BinaryObject)attValue).toByteArray());
                if (key instanceof ASN1UTCTime)
                {
                    Date d = ((ASN1UTCTime)key).getDate();
                    signTime = DateTime.fromUnixTime(d.getTime());
                }
            }
            
        	if (certs != null)
        	{
        	    // Only the first certificate that matches the signer id is kept, as its encoded
        	    // bytes.
        	    Collection<X509CertificateHolder> certCollection = certs.getMatches(signer.getSID());
	        	if (certCollection != null && certCollection.iterator().hasNext())
	        		certificate = certCollection.iterator().next().getEncoded();
        	}
        	
            unsignedAttributes = createAttributes(signer.getUnsignedAttributes());
			// The fallback takes the encoding of the first element of the sequence held in the
			// unsigned attribute with this identifier, and only when that attribute decodes to a
			// DLSequence.
			if (certificate == null && unsignedAttributes != null)
			{
				Object att = unsignedAttributes.get("1.2.840.113549.1.9.16.2.23");
				ASN1Primitive key = att instanceof BinaryObject ? ASN1Primitive.fromByteArray(((BinaryObject)att).toByteArray()) : null;
            	if (key instanceof DLSequence)
            	{
            		DLSequence sec = (DLSequence)key;
					Enumeration enumObjects = sec.getObjects();
					if (enumObjects.hasMoreElements())
					{
						Object nextObject = enumObjects.nextElement();
						assert nextObject instanceof ASN1Encodable;
						ASN1Encodable encodable = (ASN1Encodable)nextObject;
						certificate = encodable.toASN1Primitive().getEncoded();
					}
            	}
			}
        }
    }
    
 // Класс описания информации в подписи 
    private static class CryptoSignatureInfo extends SmartScriptableObject
    {
    	/**
    	 * The encapsulated content, left null for a detached signature, in which case the data
    	 * property gives null.
    	 */
    	private byte[] signedData = null;
    	/**
    	 * Filled by parse in the order the message lists its signers.
    	 */
    	private ArrayList<CryptoSignerInfo> signers = new ArrayList<>();
    	/**
    	 * Null when the message has no certificate store; otherwise it holds the encoding of each
    	 * certificate in store order.
    	 */
    	ReadOnlyArray certificates;
    	
    	public CryptoSignatureInfo(Scriptable aScope)
    	{
    		setParentScope(aScope);
    	}
    	
    	@Override
        public String getClassName() { return "SignatureInfo"; }
    	
    	@PropertyTag 
    	public BinaryObject getData()
    	{
    		return signedData == null ? null : new BinaryObject(signedData);
    	}
    	
    	@PropertyTag 
    	public int getSignerCount()
    	{
    		return signers.size();
    	}
    	
    	/**
    	 * An index out of range gives null, e.g. with two signers, signer(2) and signer(-1) both
    	 * return null.
    	 */
    	@FunctionTag 
    	public CryptoSignerInfo signer(int index)
    	{
    		if (index >= 0 && index < signers.size())
				return signers.get(index);
    		return null;
    	}
    	
    	@PropertyTag 
    	public NativeArray getCertificates()
    	{
    		return certificates; 
    	}
    	
		/**
		 * Meant to be called once per object: a second call replaces the data and certificates but
		 * adds its signers to those already held.
		 */
		public void parse(byte[] signData) throws Exception
    	{
	        CMSSignedData cms = new CMSSignedData(signData);
	        if (!cms.isDetachedSignature())
	        {
	        	Object content = cms.getSignedContent().getContent();
	        	assert content instanceof byte[];
	        	signedData = (byte[])content;
	        }
	        
	        Store<X509CertificateHolder> certs = cms.getCertificates();
	        if (certs != null)
	        {
	        	Collection<X509CertificateHolder> certCollection = certs.getMatches(null);
	        	if (certCollection != null)
	        	{
	        		Iterator<X509CertificateHolder> it = certCollection.iterator();
	        		// Starts empty, and each certificate is appended at the current size, so the
	        		// indices run 0, 1, 2 in store order.
	        		certificates = new ReadOnlyArray(0);
	        		while (it.hasNext()) 
	        		{
	        			X509CertificateHolder next = it.next();
	        			if (next != null)
	        				certificates._put(certificates.size(), certificates, new BinaryObject(next.getEncoded()));
	        		}
	        	}
	        }
	    	
	    	// Entries that are not SignerInformation are skipped.
	    	Iterator it = cms.getSignerInfos().iterator();
	        while(it.hasNext())
	        {
	        	Object next = it.next();
	        	if (!(next instanceof SignerInformation))
	        		continue;
        		// Each signer gets the whole message so it can search the message's certificates
        		// by its own id.
        		CryptoSignerInfo signer = new CryptoSignerInfo(this, cms);
        		signer.init((SignerInformation)next);
            	signers.add(signer);
	        }
    	}
    }

}
