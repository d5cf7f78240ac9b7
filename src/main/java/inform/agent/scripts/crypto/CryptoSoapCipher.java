/*
 * Encrypts SOAP messages with the XmlCipher pipeline and changes only what gets encrypted.
 * Inherited encrypt parses the text, calls encryptElements, and serializes the result. Here
 * encryptElements takes the element children of the Body returned by CryptoSoapSignature.soapBody.
 * Decryption is inherited unchanged.
 */
package inform.agent.scripts.crypto;

import java.security.NoSuchAlgorithmException;
import java.util.ArrayList;
import java.util.List;

import javax.crypto.NoSuchPaddingException;

import org.mozilla.javascript.Scriptable;
import org.w3c.dom.Document;
import org.w3c.dom.Element;
import org.w3c.dom.Node;

/**
 * Шифрование сообщения SOAP по ГОСТ для скрипта (SoapCipher): encrypt(xml) заменяет каждый элемент внутри
 * soap:Body на xenc:EncryptedData (конверт и заголовок остаются открытыми); decrypt(xml) - как у XmlCipher.
 */
public class CryptoSoapCipher extends CryptoXmlCipher
{
    public CryptoSoapCipher(Scriptable scope, CryptoPrivateKey privateKey, CryptoCertificate certificate, String exchKeyAlgName, String algorithmName) throws NoSuchAlgorithmException, NoSuchPaddingException
    {
        super(scope, privateKey, certificate, exchKeyAlgName, algorithmName);
    }

    @Override
    public String getClassName()
    {
        return "SoapCipher";
    }

    @Override
    protected void encryptElements(Document doc) throws Exception
    {
        // The Body's element children are copied to a list first because encryptElement replaces
        // each one in the tree, which would break a walk along the sibling chain. Text nodes stay
        // in place, and an element-free Body leaves the message unencrypted.
        List<Element> elements = new ArrayList<>();
        for (Node node = CryptoSoapSignature.soapBody(doc).getFirstChild(); node != null; node = node.getNextSibling())
            if (node instanceof Element)
                elements.add((Element)node);
        for (Element element : elements)
            encryptElement(element);
    }
}
