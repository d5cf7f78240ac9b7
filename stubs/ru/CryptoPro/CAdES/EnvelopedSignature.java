// Stand-in for CryptoPro JCP/CAdES (not on Maven Central): the work is done by BouncyCastle. See README "Stand-ins".
package ru.CryptoPro.CAdES;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.security.PrivateKey;
import java.security.cert.X509Certificate;

import org.bouncycastle.cms.CMSEnvelopedData;
import org.bouncycastle.cms.CMSException;
import org.bouncycastle.cms.KeyAgreeRecipientInformation;
import org.bouncycastle.cms.Recipient;
import org.bouncycastle.cms.RecipientInformation;
import org.bouncycastle.cms.jcajce.JceKeyAgreeEnvelopedRecipient;
import org.bouncycastle.cms.jcajce.JceKeyAgreeRecipientId;
import org.bouncycastle.cms.jcajce.JceKeyTransEnvelopedRecipient;
import org.bouncycastle.cms.jcajce.JceKeyTransRecipientId;

/**
 * STAND-IN for CryptoPro CAdES (not on Maven Central): only the members the agent calls.
 * Зашифрованное сообщение CMS (EnvelopedData), расшифровка - BouncyCastle.
 */
public class EnvelopedSignature {
    private final CMSEnvelopedData data;

    public EnvelopedSignature(InputStream in) throws CMSException, IOException {
        data = new CMSEnvelopedData(in);
    }

    /** Расшифровать для получателя с сертификатом certificate и ключом key, результат - в out. */
    public void decrypt(X509Certificate certificate, PrivateKey key, OutputStream out) throws CMSException, IOException {
        RecipientInformation info = data.getRecipientInfos().get(new JceKeyTransRecipientId(certificate));
        if (info == null)
            info = data.getRecipientInfos().get(new JceKeyAgreeRecipientId(certificate));
        if (info == null)
            throw new CMSException("no recipient for certificate " + certificate.getSerialNumber().toString(16));
        Recipient recipient = info instanceof KeyAgreeRecipientInformation
            ? new JceKeyAgreeEnvelopedRecipient(key).setProvider("BC")
            : new JceKeyTransEnvelopedRecipient(key).setProvider("BC");
        out.write(info.getContent(recipient));
    }
}
