/*
 * Encrypts and decrypts XML elements for scripts using GOST 28147-89 data encryption, with the
 * session key carried by GOST R 34.10 key transport. The constructor fixes the transport row and
 * the parameter set. encrypt parses, lets the overridable encryptElements pick elements for
 * encryptElement, and serializes. decrypt collects every xenc:EncryptedData and passes each to
 * decryptElement. Both directions get the key-encryption key from agree, and one SecureRandom
 * supplies the IVs and UKMs.
 */
package inform.agent.scripts.crypto;

import inform.adt.InformException;
import inform.agent.scripts.BinaryObject;
import inform.common.Base64BinString;
import inform.common.SmartScriptableObject;

import java.io.ByteArrayOutputStream;
import java.nio.charset.StandardCharsets;
import java.security.KeyFactory;
import java.security.KeyPair;
import java.security.KeyPairGenerator;
import java.security.NoSuchAlgorithmException;
import java.security.PrivateKey;
import java.security.PublicKey;
import java.security.SecureRandom;
import java.security.interfaces.ECPublicKey;
import java.security.spec.X509EncodedKeySpec;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import javax.crypto.Cipher;
import javax.crypto.KeyAgreement;
import javax.crypto.KeyGenerator;
import javax.crypto.NoSuchPaddingException;
import javax.crypto.SecretKey;
import javax.crypto.spec.IvParameterSpec;
import javax.xml.XMLConstants;
import javax.xml.crypto.dsig.XMLSignature;

import org.bouncycastle.asn1.ASN1ObjectIdentifier;
import org.bouncycastle.asn1.cryptopro.Gost2814789EncryptedKey;
import org.bouncycastle.asn1.cryptopro.GostR3410KeyTransport;
import org.bouncycastle.asn1.cryptopro.GostR3410TransportParameters;
import org.bouncycastle.asn1.x509.SubjectPublicKeyInfo;
import org.bouncycastle.jcajce.spec.GOST28147ParameterSpec;
import org.bouncycastle.jcajce.spec.GOST28147WrapParameterSpec;
import org.mozilla.javascript.Scriptable;
import org.w3c.dom.Document;
import org.w3c.dom.Element;
import org.w3c.dom.Node;
import org.w3c.dom.NodeList;

/**
 * Шифрование XML (XML Encryption) по ГОСТ для скрипта (XmlCipher).
 * encrypt(xml) заменяет корневой элемент на xenc:EncryptedData для владельца сертификата certificate;
 * decrypt(xml) расшифровывает все xenc:EncryptedData документа закрытым ключом privateKey.
 * Данные - ГОСТ 28147-89 (CFB с преобразованием ключа КриптоПро, IV в начале CipherValue); ключ сессии передается
 * в xenc:EncryptedKey как GostR3410-KeyTransport: согласование VKO эфемерного ключа с ключом получателя и
 * экспорт КриптоПро. Набор параметров 28147 - "Z" для ключей 2012, КриптоПро "A" для 2001.
 */
public class CryptoXmlCipher extends SmartScriptableObject
{
    /**
     * Namespace of every xenc element written and searched; add also uses it to pick the xenc
     * prefix.
     */
    protected static final String XENC = "http://www.w3.org/2001/04/xmlenc#";
    private static final String URN = "urn:ietf:params:xml:ns:cpxmlsec:algorithms:";
    private static final String URI_GOST_CIPHER = URN + "gost28147";
    // URI транспорта ключа, алгоритм согласования JCP
    private static final String[][] TRANSPORTS = {
        {URN + "transport-gost2001", "GOST3410DH"},
        {URN + "transport-gost2012-256", "GOST3410DH_2012_256"},
        {URN + "transport-gost2012-512", "GOST3410DH_2012_512"}};
    /**
     * Both the data cipher and the key wrap cipher are requested by these object identifiers
     * rather than by names.
     */
    private static final String GOST28147_CFB = "1.2.643.2.2.21";
    private static final String CRYPTOPRO_KEY_WRAP = "1.2.643.2.2.13.1";
    /**
     * The constructor picks one of these sets, which then serves the data cipher, the key wrap and
     * the written transport parameters. Decryption uses the set recorded in the incoming transport
     * instead.
     */
    private static final String PARAM_SET_A = "1.2.643.2.2.31.1";
    private static final String PARAM_SET_Z = "1.2.643.7.1.2.5.1.1";

    private final PrivateKey privateKey;
    /**
     * This is the recipient key for encryption; in decryption it is the sender key only when the
     * transport carries no ephemeral key.
     */
    private final PublicKey publicKey;
    /**
     * Matched TRANSPORTS row: index 0 is the URI written into EncryptedKey, and index 1 is the JCP
     * agreement name used by agree.
     */
    private final String[] transport;
    private final String paramSet;
    private final SecureRandom random = new SecureRandom();

    /**
     * @param privateKey собственный закрытый ключ (для расшифровки)
     * @param certificate сертификат получателя (для шифрования)
     * @param exchKeyAlgName алгоритм транспорта ключа: URI (URI_GOST_TRANSPORT*) или имя согласования JCP (GOST3410DH*)
     * @param algorithmName алгоритм шифрования данных: GOST28147 или URI_GOST_CIPHER
     */
    public CryptoXmlCipher(Scriptable scope, CryptoPrivateKey privateKey, CryptoCertificate certificate, String exchKeyAlgName, String algorithmName) throws NoSuchAlgorithmException, NoSuchPaddingException
    {
        setParentScope(scope);
        CryptoUtils.installProvider();
        this.privateKey = privateKey == null ? null : privateKey.privateKey();
        this.publicKey = certificate == null ? null : certificate.certificate().getPublicKey();
        // exchKeyAlgName may match either column, so "GOST3410DH_2012_256" and the
        // transport-gost2012-256 URI select the same row; no match throws.
        String[] found = null;
        for (String[] row : TRANSPORTS)
            if (row[0].equals(exchKeyAlgName) || row[1].equals(exchKeyAlgName))
                found = row;
        if (found == null)
            throw new NoSuchAlgorithmException("Неизвестный алгоритм транспорта ключа " + exchKeyAlgName);
        // algorithmName must be one of these two names; the data cipher is GOST28147_CFB in both
        // cases.
        if (!algorithmName.equals("GOST28147") && !algorithmName.equals(URI_GOST_CIPHER))
            throw new NoSuchAlgorithmException("Неизвестный алгоритм шифрования " + algorithmName);
        transport = found;
        // An agreement name containing 2012 gives PARAM_SET_Z, and GOST3410DH gives PARAM_SET_A.
        paramSet = transport[1].contains("2012") ? PARAM_SET_Z : PARAM_SET_A;
    }

    @Override
    public String getClassName()
    {
        return "XmlCipher";
    }

    @FunctionTag
    public String encrypt(Object xml) throws Exception
    {
        Document doc = CryptoUtils.parseXml(xml);
        encryptElements(doc);
        return CryptoUtils.xmlToString(doc);
    }

    @FunctionTag
    public String decrypt(Object xml) throws Exception
    {
        if (privateKey == null) throw new InformException("Не задано значение закрытого ключа");
        Document doc = CryptoUtils.parseXml(xml);
        // The NodeList is copied first because decryptElement removes each EncryptedData, which
        // would shrink a live list mid-loop and skip entries.
        NodeList list = doc.getElementsByTagNameNS(XENC, "EncryptedData");
        List<Element> encrypted = new ArrayList<>();
        for (int i = 0; i < list.getLength(); i++)
            encrypted.add((Element)list.item(i));
        for (Element data : encrypted)
            decryptElement(data);
        return CryptoUtils.xmlToString(doc);
    }

    /** Что шифровать: корневой элемент документа. */
    protected void encryptElements(Document doc) throws Exception
    {
        // With the root replaced, the resulting document's root is EncryptedData.
        encryptElement(doc.getDocumentElement());
    }

    private static Element add(Element parent, String ns, String name)
    {
        // The prefix follows the namespace: XENC gives xenc:, and any other namespace gives ds:.
        Element child = parent.getOwnerDocument().createElementNS(ns, (ns.equals(XENC) ? "xenc:" : "ds:") + name);
        parent.appendChild(child);
        return child;
    }

    /**
     * Returns the first child with this namespace and local name; absence throws, so malformed
     * input stops decryption.
     */
    private static Element child(Element parent, String ns, String name) throws InformException
    {
        for (Node node = parent.getFirstChild(); node != null; node = node.getNextSibling())
            if (node instanceof Element && name.equals(node.getLocalName()) && ns.equals(node.getNamespaceURI()))
                return (Element)node;
        throw new InformException("В зашифрованных данных нет элемента " + name);
    }

    private static String cipherValue(Element parent) throws InformException
    {
        return child(child(parent, XENC, "CipherData"), XENC, "CipherValue").getTextContent();
    }

    private SecretKey agree(PrivateKey key, PublicKey peer, byte[] ukm) throws Exception
    {
        // VKO agreement: the UKM is passed as IvParameterSpec, and one final phase with the peer
        // key yields a GOST28147 key-encryption key. Encryption pairs the ephemeral private key
        // with the recipient public key, and decryption pairs the recipient private key with the
        // ephemeral public key, so both sides derive the same key.
        KeyAgreement agreement = KeyAgreement.getInstance(transport[1]);
        agreement.init(key, new IvParameterSpec(ukm));
        agreement.doPhase(peer, true);
        return agreement.generateSecret("GOST28147");
    }

    /** Заменяет элемент на xenc:EncryptedData. */
    protected void encryptElement(Element element) throws Exception
    {
        if (publicKey == null) throw new InformException("Не задано значение сертификата");
        Document doc = element.getOwnerDocument();
        // A fresh session key for each element, so every EncryptedData carries its own
        // EncryptedKey.
        SecretKey sessionKey = KeyGenerator.getInstance("GOST28147").generateKey();

        byte[] iv = new byte[8];
        random.nextBytes(iv);
        Cipher cipher = Cipher.getInstance(GOST28147_CFB);
        cipher.init(Cipher.ENCRYPT_MODE, sessionKey, new GOST28147ParameterSpec(new ASN1ObjectIdentifier(paramSet), iv));
        ByteArrayOutputStream value = new ByteArrayOutputStream();
        // The CipherValue layout is the IV followed by the ciphertext of the element serialized as
        // UTF-8 XML; decryptElement splits it at byte 8.
        value.write(iv);
        value.write(cipher.doFinal(CryptoUtils.xmlToBytes(element)));

        // транспорт ключа сессии: эфемерная пара ключей с параметрами ключа получателя
        KeyPairGenerator generator = KeyPairGenerator.getInstance(publicKey.getAlgorithm());
        // The cast requires an EC recipient key; its curve parameters let the ephemeral key take
        // part in agreement with it.
        generator.initialize(((ECPublicKey)publicKey).getParams());
        KeyPair ephemeral = generator.generateKeyPair();
        byte[] ukm = new byte[8];
        random.nextBytes(ukm);
        // The wrap reuses the parameter set and UKM of the agreement, and the UKM is stored in the
        // transport so the recipient can repeat both steps.
        Cipher wrapper = Cipher.getInstance(CRYPTOPRO_KEY_WRAP);
        wrapper.init(Cipher.WRAP_MODE, agree(ephemeral.getPrivate(), publicKey, ukm), new GOST28147WrapParameterSpec(new ASN1ObjectIdentifier(paramSet), ukm));
        byte[] wrapped = wrapper.wrap(sessionKey);
        // The wrapped bytes split into the first 32 as the encrypted key and the remainder as its
        // MAC; decryptElement concatenates them back before unwrapping.
        GostR3410KeyTransport keyTransport = new GostR3410KeyTransport(
            new Gost2814789EncryptedKey(Arrays.copyOf(wrapped, 32), Arrays.copyOfRange(wrapped, 32, wrapped.length)),
            new GostR3410TransportParameters(new ASN1ObjectIdentifier(paramSet), SubjectPublicKeyInfo.getInstance(ephemeral.getPublic().getEncoded()), ukm));

        Element data = doc.createElementNS(XENC, "xenc:EncryptedData");
        data.setAttributeNS(XMLConstants.XMLNS_ATTRIBUTE_NS_URI, "xmlns:xenc", XENC);
        data.setAttribute("Type", XENC + "Element");
        add(data, XENC, "EncryptionMethod").setAttribute("Algorithm", URI_GOST_CIPHER);
        Element keyInfo = add(data, XMLSignature.XMLNS, "KeyInfo");
        keyInfo.setAttributeNS(XMLConstants.XMLNS_ATTRIBUTE_NS_URI, "xmlns:ds", XMLSignature.XMLNS);
        Element encryptedKey = add(keyInfo, XENC, "EncryptedKey");
        add(encryptedKey, XENC, "EncryptionMethod").setAttribute("Algorithm", transport[0]);
        // The DER key transport goes into the EncryptedKey CipherValue, and the IV-prefixed data
        // goes into the outer one, both in Base64.
        add(add(encryptedKey, XENC, "CipherData"), XENC, "CipherValue").setTextContent(Base64BinString.Encode(keyTransport.getEncoded()));
        add(add(data, XENC, "CipherData"), XENC, "CipherValue").setTextContent(Base64BinString.Encode(value.toByteArray()));
        element.getParentNode().replaceChild(data, element);
    }

    /** Заменяет xenc:EncryptedData (Type Element или Content) расшифрованными узлами. */
    private void decryptElement(Element data) throws Exception
    {
        Element encryptedKey = child(child(data, XMLSignature.XMLNS, "KeyInfo"), XENC, "EncryptedKey");
        GostR3410KeyTransport keyTransport = GostR3410KeyTransport.getInstance(Base64BinString.Decode(cipherValue(encryptedKey)));
        GostR3410TransportParameters parameters = keyTransport.getTransportParameters();
        // ключ отправителя: эфемерный из параметров транспорта, иначе - из сертификата
        PublicKey sender = publicKey;
        // The ephemeral key is rebuilt from its DER encoding by a KeyFactory named by the
        // algorithm OID of its key info.
        if (parameters.getEphemeralPublicKey() != null)
        {
            SubjectPublicKeyInfo info = parameters.getEphemeralPublicKey();
            sender = KeyFactory.getInstance(info.getAlgorithm().getAlgorithm().getId()).generatePublic(new X509EncodedKeySpec(info.getEncoded()));
        }
        if (sender == null) throw new InformException("Не задано значение сертификата");
        byte[] ukm = parameters.getUkm();
        Gost2814789EncryptedKey sessionKey = keyTransport.getSessionEncryptedKey();
        Cipher wrapper = Cipher.getInstance(CRYPTOPRO_KEY_WRAP);
        // Unwrapping and data decryption take the 28147 parameter set from the received transport,
        // not from this instance.
        wrapper.init(Cipher.UNWRAP_MODE, agree(privateKey, sender, ukm), new GOST28147WrapParameterSpec(parameters.getEncryptionParamSet(), ukm));
        SecretKey key = (SecretKey)wrapper.unwrap(org.bouncycastle.util.Arrays.concatenate(sessionKey.getEncryptedKey(), sessionKey.getMacKey()), "GOST28147", Cipher.SECRET_KEY);

        // The first 8 bytes are the IV; for example, a 108-byte value gives 8 IV bytes and 100
        // ciphertext bytes.
        byte[] value = Base64BinString.Decode(cipherValue(data));
        Cipher cipher = Cipher.getInstance(GOST28147_CFB);
        cipher.init(Cipher.DECRYPT_MODE, key, new GOST28147ParameterSpec(parameters.getEncryptionParamSet(), Arrays.copyOf(value, 8)));
        byte[] plain = cipher.doFinal(value, 8, value.length - 8);

        // содержимое разбирается внутри элемента-обертки: так подходят и элемент, и содержимое (Type Content)
        ByteArrayOutputStream wrapped = new ByteArrayOutputStream();
        wrapped.write("<x>".getBytes(StandardCharsets.UTF_8));
        wrapped.write(plain);
        wrapped.write("</x>".getBytes(StandardCharsets.UTF_8));
        // Only the holder's children are kept; the <x> element itself is discarded.
        Element holder = CryptoUtils.parseXml(new BinaryObject(wrapped.toByteArray())).getDocumentElement();
        // Parent and next sibling are captured before removal, so the decrypted nodes land in
        // order at the old position; a null next appends them at the end.
        Node parent = data.getParentNode(), next = data.getNextSibling();
        parent.removeChild(data);
        for (Node node = holder.getFirstChild(); node != null; node = node.getNextSibling())
            parent.insertBefore(data.getOwnerDocument().importNode(node, true), next);
    }
}
