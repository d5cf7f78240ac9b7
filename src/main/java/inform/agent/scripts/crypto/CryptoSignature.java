/*
 * Signs data or checks a signature for scripts, using the algorithm and provider the caller names.
 * initSign or initVerify must be called first and sets the mode; update then adds bytes, and
 * sign() or verify() completes the operation. Both return the Signature to its state after the
 * last init, so a new round of update can begin without calling init again.
 */
package inform.agent.scripts.crypto;

import inform.adt.InformException;
import inform.agent.scripts.BinaryObject;
import inform.common.SmartScriptableObject;

import java.security.NoSuchAlgorithmException;
import java.security.NoSuchProviderException;
import java.security.Signature;

import org.mozilla.javascript.Scriptable;

/**
 * Электронная подпись (ГОСТ Р 34.10) для скрипта (Signature): initSign(закрытый ключ) или initVerify(сертификат),
 * затем update(данные[, кодировка]) и sign() - значение подписи, или verify(подпись) - результат проверки.
 */
public class CryptoSignature extends SmartScriptableObject
{
    private final Signature signature;

    public CryptoSignature(Scriptable scope, String algorithmName, String providerName) throws NoSuchAlgorithmException, NoSuchProviderException
    {
        setParentScope(scope);
        // The provider is installed before getInstance, which throws NoSuchProviderException for
        // an unregistered provider name.
        CryptoUtils.installProvider();
        signature = Signature.getInstance(algorithmName, providerName);
    }

    @Override
    public String getClassName()
    {
        return "Signature";
    }

    @FunctionTag
    public void initSign(CryptoPrivateKey privateKey) throws Exception
    {
        // A missing key or certificate gives a clear error before the Signature is touched.
        if (privateKey == null) throw new InformException("Не задано значение закрытого ключа");
        signature.initSign(privateKey.privateKey());
    }

    @FunctionTag
    public void initVerify(CryptoCertificate certificate) throws Exception
    {
        if (certificate == null) throw new InformException("Не задано значение сертификата");
        signature.initVerify(certificate.certificate());
    }

    @FunctionTag
    public void update(Object data, Object codepage) throws Exception
    {
        byte[] v = CryptoUtils.dataAsBytes(data, codepage);
        if (v == null) return;
        signature.update(v);
    }

    @FunctionTag
    public BinaryObject sign() throws Exception
    {
        // Without initSign first, the Signature object throws SignatureException here.
        return new BinaryObject(signature.sign());
    }

    @FunctionTag
    public boolean verify(BinaryObject sign) throws Exception
    {
        if (sign == null) throw new InformException("Не задано значение подписи");
        // Needs initVerify first. Badly encoded signature bytes may throw SignatureException
        // instead of returning false.
        return signature.verify(sign.toByteArray());
    }
}
