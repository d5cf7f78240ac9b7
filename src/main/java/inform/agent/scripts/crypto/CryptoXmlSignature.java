/*
 * Signs and verifies XML for scripts with GOST signatures. sign and the SOAP subclass both call
 * createSignature. It picks algorithms from the key, digests the target's exclusive canonical
 * form, signs the canonical SignedInfo, and returns a detached ds:Signature for the caller to
 * insert. verify copies all ds:Signature elements and runs verifySignature on each, which rechecks
 * every Reference digest and then SignatureValue. The first failure makes the whole result false.
 */
package inform.agent.scripts.crypto;

import inform.adt.InformException;
import inform.common.Base64BinString;
import inform.common.SmartScriptableObject;

import java.io.ByteArrayInputStream;
import java.security.Key;
import java.security.MessageDigest;
import java.security.PrivateKey;
import java.security.Signature;
import java.security.cert.Certificate;
import java.security.cert.CertificateFactory;
import java.security.interfaces.ECKey;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import javax.xml.XMLConstants;
import javax.xml.crypto.dsig.CanonicalizationMethod;
import javax.xml.crypto.dsig.Transform;
import javax.xml.crypto.dsig.XMLSignature;

import org.mozilla.javascript.Scriptable;
import org.w3c.dom.Attr;
import org.w3c.dom.Document;
import org.w3c.dom.Element;
import org.w3c.dom.NamedNodeMap;
import org.w3c.dom.Node;
import org.w3c.dom.NodeList;

import ru.CryptoPro.JCP.JCP;

/**
 * Подпись XML (XMLDSig) по ГОСТ Р 34.10 для скрипта (XmlSignature).
 * sign(xml, закрытый ключ, сертификат) - документ с вложенной подписью ds:Signature всего документа (enveloped,
 * exc-c14n); verify(xml[, сертификат]) - проверка всех подписей ds:Signature документа (сертификат - из KeyInfo,
 * если не задан). Алгоритмы - по ключу: ГОСТ Р 34.10-2001 или 34.10-2012 (256/512) с хэшем ГОСТ Р 34.11.
 */
public class CryptoXmlSignature extends SmartScriptableObject
{
    protected static final String DS = XMLSignature.XMLNS;
    private static final String URN = "urn:ietf:params:xml:ns:cpxmlsec:algorithms:";
    // URI метода подписи, URI хэша, имена алгоритмов подписи и хэша в JCP
    private static final String[][] ALGORITHMS = {
        {URN + "gostr34102001-gostr3411", URN + "gostr3411", "GOST3410EL", "GOST3411"},
        {URN + "gostr34102012-gostr34112012-256", URN + "gostr34112012-256", "GOST3410_2012_256", "GOST3411_2012_256"},
        {URN + "gostr34102012-gostr34112012-512", URN + "gostr34112012-512", "GOST3410_2012_512", "GOST3411_2012_512"}};

    public CryptoXmlSignature(Scriptable scope)
    {
        setParentScope(scope);
        // Digests and signatures below are requested from JCP by provider name, so it is
        // registered first.
        CryptoUtils.installProvider();
    }

    @Override
    public String getClassName()
    {
        return "XmlSignature";
    }

    @FunctionTag
    public String sign(Object xml, CryptoPrivateKey privateKey, CryptoCertificate certificate) throws Exception
    {
        Document doc = CryptoUtils.parseXml(xml);
        Element root = doc.getDocumentElement();
        // Reference URI "" stands for the whole document. The signature is appended as the root's
        // last child only after its digest is taken, which matches the enveloped transform that
        // verification applies.
        root.appendChild(createSignature(doc, "", root, true, privateKey, certificate));
        return CryptoUtils.xmlToString(doc);
    }

    @FunctionTag
    public boolean verify(Object xml, Object certificate) throws Exception
    {
        Document doc = CryptoUtils.parseXml(xml);
        NodeList list = doc.getElementsByTagNameNS(DS, "Signature");
        if (list.getLength() == 0)
            throw new InformException("В документе нет подписи");
        // The NodeList is copied because verifySignature removes and reinserts enveloped
        // signatures, which would disturb a live list during the loop.
        List<Element> signatures = new ArrayList<>();
        for (int i = 0; i < list.getLength(); i++)
            signatures.add((Element)list.item(i));
        for (Element signature : signatures)
        {
            // A CryptoCertificate argument is used for every signature. Any other value, including
            // undefined, makes each signature use the certificate in its own KeyInfo.
            Certificate cert = certificate instanceof CryptoCertificate ? ((CryptoCertificate)certificate).certificate() : null;
            if (!verifySignature(doc, signature, cert))
                return false;
        }
        return true;
    }

    /** Строки ALGORITHMS для ключа ГОСТ: 2001 или 2012 с длиной 256/512 по размеру поля кривой. */
    private static String[] algorithms(Key key) throws InformException
    {
        String name = key.getAlgorithm();
        // The key's algorithm name decides the row; for example, a 2012 key on a curve with a
        // 512-bit field gives row 2, and a 2012 key that is not an ECKey counts as 256.
        if (!name.contains("GOST"))
            throw new InformException("Ключ не ГОСТ: " + name);
        if (!name.contains("2012"))
            return ALGORITHMS[0];
        int size = key instanceof ECKey ? ((ECKey)key).getParams().getCurve().getField().getFieldSize() : 256;
        return ALGORITHMS[size > 256 ? 2 : 1];
    }

    /**
     * Looks up a row by URI in column 0 (signature method) or column 1 (digest method); unknown
     * URIs throw.
     */
    private static String[] algorithms(String uri, int column) throws InformException
    {
        for (String[] row : ALGORITHMS)
            if (row[column].equals(uri))
                return row;
        throw new InformException("Неизвестный алгоритм " + uri);
    }

    private static Element add(Element parent, String name)
    {
        // Every created element gets the ds prefix; the declaration sits on the Signature element.
        Element child = parent.getOwnerDocument().createElementNS(DS, "ds:" + name);
        parent.appendChild(child);
        return child;
    }

    /** Дочерние элементы ds:name. */
    private static List<Element> children(Element parent, String name)
    {
        // Only direct children in the DS namespace match, in document order.
        List<Element> result = new ArrayList<>();
        for (Node node = parent.getFirstChild(); node != null; node = node.getNextSibling())
            if (node instanceof Element && name.equals(node.getLocalName()) && DS.equals(node.getNamespaceURI()))
                result.add((Element)node);
        return result;
    }

    /** Первый дочерний элемент ds:name или null. */
    private static Element find(Element parent, String name)
    {
        // A null parent and no match both yield null; child turns that null into an error naming
        // the element.
        List<Element> list = parent == null ? null : children(parent, name);
        return list == null || list.isEmpty() ? null : list.get(0);
    }

    private static Element child(Element parent, String name) throws InformException
    {
        Element element = find(parent, name);
        if (element == null)
            throw new InformException("В подписи нет элемента " + name);
        return element;
    }

    private static String text(Element parent, String name) throws InformException
    {
        return child(parent, name).getTextContent();
    }

    /**
     * Элемент ds:Signature (еще не вставленный в документ) для ссылки uri на узел target: хэш канонической формы
     * target (при enveloped - без самой подписи, поэтому target хэшируется до вставки подписи), подпись SignedInfo
     * ключом privateKey и сертификат в KeyInfo.
     */
    protected Element createSignature(Document doc, String uri, Element target, boolean enveloped, CryptoPrivateKey privateKey, CryptoCertificate certificate) throws Exception
    {
        if (privateKey == null) throw new InformException("Не задано значение закрытого ключа");
        if (certificate == null) throw new InformException("Не задано значение сертификата");
        PrivateKey key = privateKey.privateKey();
        String[] algorithm = algorithms(key);
        // The digest uses the JCP hash from column 3 of the row chosen by the private key.
        byte[] digest = MessageDigest.getInstance(algorithm[3], JCP.PROVIDER_NAME).digest(CryptoUtils.canonicalize(target, CanonicalizationMethod.EXCLUSIVE));

        Element signature = doc.createElementNS(DS, "ds:Signature");
        signature.setAttributeNS(XMLConstants.XMLNS_ATTRIBUTE_NS_URI, "xmlns:ds", DS);
        Element signedInfo = add(signature, "SignedInfo");
        add(signedInfo, "CanonicalizationMethod").setAttribute("Algorithm", CanonicalizationMethod.EXCLUSIVE);
        add(signedInfo, "SignatureMethod").setAttribute("Algorithm", algorithm[0]);
        Element reference = add(signedInfo, "Reference");
        reference.setAttribute("URI", uri);
        Element transforms = add(reference, "Transforms");
        // verifySignature reads this list back: it flags the enveloped transform and takes the
        // exclusive transform as the canonicalization for the digest.
        if (enveloped)
            add(transforms, "Transform").setAttribute("Algorithm", Transform.ENVELOPED);
        add(transforms, "Transform").setAttribute("Algorithm", CanonicalizationMethod.EXCLUSIVE);
        add(reference, "DigestMethod").setAttribute("Algorithm", algorithm[1]);
        add(reference, "DigestValue").setTextContent(Base64BinString.Encode(digest));

        Signature signer = Signature.getInstance(algorithm[2], JCP.PROVIDER_NAME);
        signer.initSign(key);
        // SignedInfo is canonicalized while its Signature is still detached. Exclusive
        // canonicalization depends only on the namespaces the subtree uses, so verification gets
        // the same bytes once the signature is inside the document.
        signer.update(CryptoUtils.canonicalize(signedInfo, CanonicalizationMethod.EXCLUSIVE));
        add(signature, "SignatureValue").setTextContent(Base64BinString.Encode(signer.sign()));
        // KeyInfo holds the signer's certificate as Base64 DER, which verify falls back to when no
        // certificate is passed.
        add(add(add(signature, "KeyInfo"), "X509Data"), "X509Certificate").setTextContent(Base64BinString.Encode(certificate.certificate().getEncoded()));
        return signature;
    }

    /** Элемент с атрибутом Id (ID, id, wsu:Id) равным id. */
    private static Element findById(Document doc, String id) throws InformException
    {
        // Scans every element in document order and matches any attribute whose local name, or
        // qualified name when there is none, is id in any case; the first match wins. For example,
        // "body" matches wsu:Id="body".
        NodeList elements = doc.getElementsByTagName("*");
        for (int i = 0; i < elements.getLength(); i++)
        {
            NamedNodeMap attributes = elements.item(i).getAttributes();
            for (int j = 0; j < attributes.getLength(); j++)
            {
                Attr attr = (Attr)attributes.item(j);
                String name = attr.getLocalName() != null ? attr.getLocalName() : attr.getName();
                if (name.equalsIgnoreCase("id") && attr.getValue().equals(id))
                    return attr.getOwnerElement();
            }
        }
        throw new InformException("Не найден элемент подписи с Id " + id);
    }

    private static boolean verifySignature(Document doc, Element signature, Certificate certificate) throws Exception
    {
        // Every Reference is checked before SignatureValue, so a digest mismatch returns false
        // without using any certificate.
        Element signedInfo = child(signature, "SignedInfo");
        for (Element reference : children(signedInfo, "Reference"))
        {
            String uri = reference.getAttribute("URI");
            // An empty URI means the root; otherwise the first character is dropped before the Id
            // lookup, so "#body" looks up "body".
            Element target = uri.isEmpty() ? doc.getDocumentElement() : findById(doc, uri.substring(1));
            // Without Transforms the digest uses inclusive canonicalization. Otherwise enveloped
            // is flagged, and the last other algorithm becomes the canonicalization.
            String c14n = CanonicalizationMethod.INCLUSIVE;
            boolean enveloped = false;
            Element transforms = find(reference, "Transforms");
            if (transforms != null)
                for (Element transform : children(transforms, "Transform"))
                {
                    String algorithm = transform.getAttribute("Algorithm");
                    if (algorithm.equals(Transform.ENVELOPED))
                        enveloped = true;
                    else
                        c14n = algorithm;
                }
            // enveloped: подпись исключается из документа на время хэширования
            Node parent = signature.getParentNode(), next = signature.getNextSibling();
            // The removal is undone right after hashing at the captured position, leaving the
            // document intact for the next reference and signature; a null next reinserts at the
            // end.
            if (enveloped)
                parent.removeChild(signature);
            byte[] data = CryptoUtils.canonicalize(target, c14n);
            if (enveloped)
                parent.insertBefore(signature, next);
            String digestUri = child(reference, "DigestMethod").getAttribute("Algorithm");
            // The hash comes from the DigestMethod URI via column 1, independently of
            // SignatureMethod.
            byte[] digest = MessageDigest.getInstance(algorithms(digestUri, 1)[3], JCP.PROVIDER_NAME).digest(data);
            if (!Arrays.equals(digest, Base64BinString.Decode(text(reference, "DigestValue"))))
                return false;
        }
        if (certificate == null)
        {
            // Without a passed certificate, KeyInfo/X509Data/X509Certificate must be present; any
            // missing level throws.
            byte[] encoded = Base64BinString.Decode(text(child(child(signature, "KeyInfo"), "X509Data"), "X509Certificate"));
            certificate = CertificateFactory.getInstance("X.509").generateCertificate(new ByteArrayInputStream(encoded));
        }
        // SignedInfo is canonicalized by its own declared method, and the signature algorithm
        // comes from the SignatureMethod URI via column 0.
        String c14n = child(signedInfo, "CanonicalizationMethod").getAttribute("Algorithm");
        String signatureUri = child(signedInfo, "SignatureMethod").getAttribute("Algorithm");
        Signature verifier = Signature.getInstance(algorithms(signatureUri, 0)[2], JCP.PROVIDER_NAME);
        verifier.initVerify(certificate);
        verifier.update(CryptoUtils.canonicalize(signedInfo, c14n));
        return verifier.verify(Base64BinString.Decode(text(signature, "SignatureValue")));
    }
}
