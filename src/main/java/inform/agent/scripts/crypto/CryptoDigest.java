/*
 * Computes a hash for scripts, using the algorithm and provider the caller names. update adds
 * bytes; finish computes the hash and stores it, and value returns it until reset. finish also
 * resets the MessageDigest, so updates after finish start a new hash while value still holds the
 * previous result.
 */
package inform.agent.scripts.crypto;

import inform.agent.scripts.BinaryObject;
import inform.common.SmartScriptableObject;

import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;
import java.security.NoSuchProviderException;

import org.mozilla.javascript.Scriptable;

/**
 * Хэш (ГОСТ Р 34.11) для скрипта (Digest): update(данные[, кодировка]) добавляет данные,
 * finish() завершает вычисление, value - значение хэша, reset() начинает заново.
 */
public class CryptoDigest extends SmartScriptableObject
{
    private final MessageDigest digest;
    private byte[] value = null;

    public CryptoDigest(Scriptable scope, String algorithmName, String providerName) throws NoSuchAlgorithmException, NoSuchProviderException
    {
        setParentScope(scope);
        // The provider is installed before getInstance, which throws NoSuchProviderException when
        // no provider with that name is registered.
        CryptoUtils.installProvider();
        digest = MessageDigest.getInstance(algorithmName, providerName);
    }

    @Override
    public String getClassName()
    {
        return "Digest";
    }

    @FunctionTag
    public void update(Object data, Object codepage) throws Exception
    {
        byte[] v = CryptoUtils.dataAsBytes(data, codepage);
        // Data that dataAsBytes turns into null is skipped.
        if (v == null) return;
        digest.update(v);
    }

    @FunctionTag
    public void reset()
    {
        digest.reset();
        value = null;
    }

    @FunctionTag
    public void finish()
    {
        value = digest.digest();
    }

    @PropertyTag
    public BinaryObject getValue()
    {
        // Null until finish is called, and again after reset.
        return value == null ? null : new BinaryObject(value);
    }
}
