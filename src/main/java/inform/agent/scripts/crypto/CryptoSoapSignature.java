/*
 * Signs SOAP messages by reusing XmlSignature.createSignature on the Body rather than the whole
 * document; verify is inherited. soapBody and soapChild locate Envelope, Header and Body, and
 * CryptoSoapCipher also calls soapBody. sign adds a Header if there is none, gives Body a wsu:Id
 * to reference, and places a new Security block holding the signature in the Header.
 */
package inform.agent.scripts.crypto;

import inform.adt.InformException;

import javax.xml.XMLConstants;

import org.mozilla.javascript.Scriptable;
import org.w3c.dom.Document;
import org.w3c.dom.Element;
import org.w3c.dom.Node;

/**
 * Подпись сообщения SOAP (WS-Security) по ГОСТ Р 34.10 для скрипта (SoapSignature).
 * sign(xml, закрытый ключ, сертификат) подписывает soap:Body (ссылка по wsu:Id, exc-c14n) и кладет ds:Signature
 * в soap:Header/wsse:Security; verify(xml[, сертификат]) - как у XmlSignature.
 */
public class CryptoSoapSignature extends CryptoXmlSignature
{
    private static final String WSSE = "http://docs.oasis-open.org/wss/2004/01/oasis-200401-wss-wssecurity-secext-1.0.xsd";
    private static final String WSU = "http://docs.oasis-open.org/wss/2004/01/oasis-200401-wss-wssecurity-utility-1.0.xsd";

    public CryptoSoapSignature(Scriptable scope)
    {
        super(scope);
    }

    @Override
    public String getClassName()
    {
        return "SoapSignature";
    }

    /** Дочерний элемент конверта SOAP с именем name (в пространстве имен конверта) или null. */
    static Element soapChild(Element envelope, String name)
    {
        // Only direct children in the envelope's own namespace match, and the first match is
        // returned.
        for (Node node = envelope.getFirstChild(); node != null; node = node.getNextSibling())
            if (node instanceof Element && name.equals(node.getLocalName()) && envelope.getNamespaceURI().equals(node.getNamespaceURI()))
                return (Element)node;
        return null;
    }

    /** soap:Body конверта документа. */
    static Element soapBody(Document doc) throws InformException
    {
        Element envelope = doc.getDocumentElement();
        // The root must be namespaced with local name Envelope, whatever that namespace is, and
        // Body is searched for in the same namespace; any miss leaves body null and throws below.
        Element body = envelope.getNamespaceURI() == null || !envelope.getLocalName().equals("Envelope") ? null : soapChild(envelope, "Body");
        if (body == null)
            throw new InformException("Документ не является сообщением SOAP: нет элемента Envelope/Body");
        return body;
    }

    @Override
    @FunctionTag
    public String sign(Object xml, CryptoPrivateKey privateKey, CryptoCertificate certificate) throws Exception
    {
        Document doc = CryptoUtils.parseXml(xml);
        Element body = soapBody(doc);
        Element envelope = doc.getDocumentElement();
        Element header = soapChild(envelope, "Header");
        if (header == null)
        {
            // A missing Header takes the envelope's namespace and prefix and goes before Body; for
            // example, a soap:Envelope root gives soap:Header.
            header = doc.createElementNS(envelope.getNamespaceURI(), envelope.getPrefix() == null ? "Header" : envelope.getPrefix() + ":Header");
            envelope.insertBefore(header, body);
        }
        // An existing wsu:Id is reused; otherwise Id "body" is set, giving reference "#body",
        // which verifySignature resolves through findById. This must precede createSignature
        // because Body's digest includes the attribute.
        String id = body.getAttributeNS(WSU, "Id");
        if (id.isEmpty())
        {
            id = "body";
            body.setAttributeNS(XMLConstants.XMLNS_ATTRIBUTE_NS_URI, "xmlns:wsu", WSU);
            body.setAttributeNS(WSU, "wsu:Id", id);
        }
        // Each call appends a fresh Security element, and the signature is non-enveloped because
        // it sits in the Header, outside the signed Body.
        Element security = doc.createElementNS(WSSE, "wsse:Security");
        security.setAttributeNS(XMLConstants.XMLNS_ATTRIBUTE_NS_URI, "xmlns:wsse", WSSE);
        header.appendChild(security);
        security.appendChild(createSignature(doc, "#" + id, body, false, privateKey, certificate));
        return CryptoUtils.xmlToString(doc);
    }
}
