package inform.agent.scripts.crypto;

import inform.agent.scripts.BinaryObject;
import inform.agent.scripts.FileSystemLibrary;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.StringReader;
import java.io.StringWriter;
import java.nio.charset.Charset;
import java.nio.charset.StandardCharsets;
import java.security.Provider;
import java.security.Security;

import javax.xml.XMLConstants;
import javax.xml.crypto.Data;
import javax.xml.crypto.OctetStreamData;
import javax.xml.crypto.dsig.TransformService;
import javax.xml.parsers.DocumentBuilderFactory;
import javax.xml.transform.OutputKeys;
import javax.xml.transform.Result;
import javax.xml.transform.Transformer;
import javax.xml.transform.TransformerFactory;
import javax.xml.transform.dom.DOMSource;
import javax.xml.transform.stream.StreamResult;

import org.bouncycastle.jce.provider.BouncyCastleProvider;
import org.mozilla.javascript.Context;
import org.mozilla.javascript.Undefined;
import org.w3c.dom.Document;
import org.w3c.dom.Node;
import org.xml.sax.InputSource;

import ru.CryptoPro.JCP.JCP;

/**
 * Общие функции библиотеки Crypto: данные скрипта как байты, шестнадцатеричная запись,
 * регистрация провайдера JCP, разбор, запись и каноникализация XML.
 */
public class CryptoUtils
{
    private CryptoUtils()
    {
    }

    /**
     * Регистрирует провайдер JCP (один раз): сразу перед BouncyCastle, чтобы имена ГОСТ
     * (GOST28147 и др.), запрошенные без провайдера, доставались JCP.
     */
    public static synchronized void installProvider()
    {
        if (Security.getProvider(JCP.PROVIDER_NAME) != null)
            return;
        if (Security.getProvider(BouncyCastleProvider.PROVIDER_NAME) == null)
            Security.addProvider(new BouncyCastleProvider());
        Provider[] providers = Security.getProviders();
        for (int i = 0; i < providers.length; i++)
        {
            if (providers[i].getName().equals(BouncyCastleProvider.PROVIDER_NAME))
            {
                Security.insertProviderAt(new JCP(), i + 1);
                return;
            }
        }
    }

    /**
     * Данные скрипта как байты: BinaryObject - его содержимое, строка (и прочее значение, приведенное к строке) -
     * в кодировке codepage (имя или Charset, по умолчанию UTF-8); null и undefined - null.
     */
    public static byte[] dataAsBytes(Object data, Object codepage) throws Exception
    {
        if (data == null || Undefined.isUndefined(data))
            return null;
        if (data instanceof BinaryObject)
            return ((BinaryObject)data).toByteArray();
        Charset charset = StandardCharsets.UTF_8;
        if (codepage instanceof Charset)
            charset = (Charset)codepage;
        else if (codepage instanceof String && !((String)codepage).isEmpty())
            charset = Charset.forName(FileSystemLibrary.resolveUtf16Trable((String)codepage));
        return Context.toString(data).getBytes(charset);
    }

    /** Байты строкой шестнадцатеричных цифр (строчные буквы). */
    public static String bytesToHex(byte[] bytes)
    {
        StringBuilder result = new StringBuilder(bytes.length * 2);
        for (byte b : bytes)
        {
            result.append(Character.forDigit((b >> 4) & 0xF, 16));
            result.append(Character.forDigit(b & 0xF, 16));
        }
        return result.toString();
    }

    /** XML из строки или BinaryObject (с учетом пространств имен, без DOCTYPE). */
    public static Document parseXml(Object xml) throws Exception
    {
        DocumentBuilderFactory factory = DocumentBuilderFactory.newInstance();
        factory.setNamespaceAware(true);
        factory.setFeature("http://apache.org/xml/features/disallow-doctype-decl", true);
        InputSource source = xml instanceof BinaryObject
            ? new InputSource(new ByteArrayInputStream(((BinaryObject)xml).toByteArray()))
            : new InputSource(new StringReader(Context.toString(xml)));
        return factory.newDocumentBuilder().parse(source);
    }

    private static void writeXml(Node node, Result result) throws Exception
    {
        TransformerFactory factory = TransformerFactory.newInstance();
        factory.setFeature(XMLConstants.FEATURE_SECURE_PROCESSING, true);
        Transformer transformer = factory.newTransformer();
        transformer.setOutputProperty(OutputKeys.OMIT_XML_DECLARATION, "yes");
        transformer.setOutputProperty(OutputKeys.ENCODING, "UTF-8");
        transformer.transform(new DOMSource(node), result);
    }

    /** Узел (документ или элемент со своими пространствами имен) как текст XML без объявления. */
    public static String xmlToString(Node node) throws Exception
    {
        StringWriter writer = new StringWriter();
        writeXml(node, new StreamResult(writer));
        return writer.toString();
    }

    /** Узел как XML в UTF-8 без объявления. */
    public static byte[] xmlToBytes(Node node) throws Exception
    {
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        writeXml(node, new StreamResult(out));
        return out.toByteArray();
    }

    /**
     * Каноническая форма узла по алгоритму algorithm (URI каноникализации XMLDSig, без комментариев).
     * Узел каноникализуется отдельно от документа, что для исключающей каноникализации (exc-c14n) дает тот же результат.
     */
    public static byte[] canonicalize(Node node, String algorithm) throws Exception
    {
        TransformService c14n = TransformService.getInstance(algorithm, "DOM");
        c14n.init(null);
        Data data = c14n.transform(new OctetStreamData(new ByteArrayInputStream(xmlToBytes(node))), null);
        return ((OctetStreamData)data).getOctetStream().readAllBytes();
    }
}
