package inform.agent.scripts.crypto;

import inform.common.SmartScriptableObject;

import java.security.cert.Certificate;

import org.mozilla.javascript.Scriptable;

/**
 * Сертификат (X.509) для скрипта (Certificate): открытый ключ получателя или отправителя для шифрования и проверки подписи.
 */
public class CryptoCertificate extends SmartScriptableObject
{
    private final Certificate certificate;

    public CryptoCertificate(Scriptable scope, Certificate certificate)
    {
        setParentScope(scope);
        this.certificate = certificate;
    }

    @Override
    public String getClassName()
    {
        return "Certificate";
    }

    public Certificate certificate()
    {
        return certificate;
    }
}
