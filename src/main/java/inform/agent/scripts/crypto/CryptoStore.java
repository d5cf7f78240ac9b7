package inform.agent.scripts.crypto;

import inform.agent.Core;
import inform.common.SmartScriptableObject;

import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.security.KeyStore;
import java.security.KeyStoreException;
import java.security.NoSuchAlgorithmException;
import java.security.NoSuchProviderException;
import java.security.UnrecoverableKeyException;
import java.security.cert.CertificateException;

import javax.net.ssl.KeyManagerFactory;
import javax.net.ssl.TrustManagerFactory;

import org.mozilla.javascript.Scriptable;

import ru.CryptoPro.JCP.JCP;

/**
 * Хранилище ключей или сертификатов провайдера JCP. Без файла (storeFile = null) хранилище - ключевой носитель
 * типа storeType (HDImageStore, FloppyStore, ...), который провайдер находит сам; с файлом - хранилище,
 * прочитанное из файла (путь - через точки монтирования агента). Пустой пароль - без пароля.
 */
public abstract class CryptoStore extends SmartScriptableObject
{
    protected final KeyStore keyStore;

    public CryptoStore(Scriptable scope, String storeType, String storeFile, Object storePassword) throws KeyStoreException, NoSuchProviderException, IOException, NoSuchAlgorithmException, CertificateException
    {
        setParentScope(scope);
        CryptoUtils.installProvider();
        keyStore = KeyStore.getInstance(storeType, JCP.PROVIDER_NAME);
        char[] password = toPassword(storePassword);
        if (storeFile == null)
            keyStore.load(null, password);
        else
        {
            try (InputStream in = new FileInputStream(Core.mountFS.resolve(new File(storeFile))))
            {
                keyStore.load(in, password);
            }
        }
    }

    private static char[] toPassword(Object password)
    {
        return password instanceof String && !((String)password).isEmpty() ? ((String)password).toCharArray() : null;
    }

    /** Менеджеры ключей TLS (алгоритм провайдера JCP, например GostX509) над ключами хранилища. */
    public KeyManagerFactory getKeyManagerFactory(String algorithm, String keyPassword) throws NoSuchAlgorithmException, NoSuchProviderException, KeyStoreException, UnrecoverableKeyException
    {
        KeyManagerFactory factory = KeyManagerFactory.getInstance(algorithm, JCP.PROVIDER_NAME);
        factory.init(keyStore, toPassword(keyPassword));
        return factory;
    }

    /** Менеджеры доверия TLS (алгоритм провайдера JCP) над сертификатами хранилища. */
    public TrustManagerFactory getTrustManagerFactory(String algorithm) throws NoSuchAlgorithmException, NoSuchProviderException, KeyStoreException
    {
        TrustManagerFactory factory = TrustManagerFactory.getInstance(algorithm, JCP.PROVIDER_NAME);
        factory.init(keyStore);
        return factory;
    }
}
