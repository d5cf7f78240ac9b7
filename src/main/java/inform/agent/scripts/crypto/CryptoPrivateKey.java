package inform.agent.scripts.crypto;

import inform.common.SmartScriptableObject;

import java.security.PrivateKey;

import org.mozilla.javascript.Scriptable;

/**
 * Закрытый ключ из хранилища ключей для скрипта (PrivateKey): передается в createSignature/createCipher и т.п.
 */
public class CryptoPrivateKey extends SmartScriptableObject
{
    private final PrivateKey privateKey;

    public CryptoPrivateKey(Scriptable scope, PrivateKey privateKey)
    {
        setParentScope(scope);
        this.privateKey = privateKey;
    }

    @Override
    public String getClassName()
    {
        return "PrivateKey";
    }

    public PrivateKey privateKey()
    {
        return privateKey;
    }
}
