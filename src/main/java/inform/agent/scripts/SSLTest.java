/*
 * Opens an HTTPS connection to the given URL, directly or through the given proxy, and builds a
 * plain-text report of the negotiated cipher suite, each server certificate, the response status
 * and the body length. The connection is disconnected in the finally block whether the report
 * completes or an exception escapes.
 */
package inform.agent.scripts;

import java.io.IOException;
import java.io.InputStream;
import java.net.Proxy;
import java.net.URL;
import java.security.cert.Certificate;
import java.security.cert.X509Certificate;

import javax.net.ssl.HttpsURLConnection;

/**
 * Проверка HTTPS-узла: соединение (через прокси, если задан), ответ сервера, набор шифров и цепочка сертификатов.
 */
public class SSLTest {

    /**
     * @param proxy прокси или null
     * @return текстовый отчёт о соединении
     */
    public String doGet(String url, Proxy proxy) throws IOException {
        StringBuilder report = new StringBuilder();
        URL u = new URL(url);
        // The cast requires an https URL; any other scheme gives a connection that is not an
        // HttpsURLConnection, and the cast throws ClassCastException.
        HttpsURLConnection conn = (HttpsURLConnection) (proxy != null ? u.openConnection(proxy) : u.openConnection());
        try {
            // The handshake must happen first, because getCipherSuite and getServerCertificates
            // throw IllegalStateException on a connection that is not yet connected.
            conn.connect();
            report.append("URL: ").append(url).append('\n');
            if (proxy != null)
                report.append("Proxy: ").append(proxy).append('\n');
            report.append("Cipher suite: ").append(conn.getCipherSuite()).append('\n');
            Certificate[] chain = conn.getServerCertificates();
            for (int i = 0; i < chain.length; i++) {
                report.append("Certificate ").append(i).append(": ");
                // A certificate that is not X.509 is reported only by its type string.
                if (chain[i] instanceof X509Certificate) {
                    X509Certificate c = (X509Certificate) chain[i];
                    report.append(c.getSubjectX500Principal().getName())
                        .append("\n  issuer: ").append(c.getIssuerX500Principal().getName())
                        .append("\n  valid: ").append(c.getNotBefore()).append(" - ").append(c.getNotAfter())
                        .append("\n  algorithm: ").append(c.getSigAlgName());
                } else
                    report.append(chain[i].getType());
                report.append('\n');
            }
            report.append("Response: ").append(conn.getResponseCode()).append(' ').append(conn.getResponseMessage()).append('\n');
            // For status 400 and above, getInputStream would throw IOException, so the error
            // stream is read instead; it may be null when the server sends no body.
            InputStream in = conn.getResponseCode() < 400 ? conn.getInputStream() : conn.getErrorStream();
            if (in != null) {
                try (InputStream body = in) {
                    // The body is read in full only to count its bytes, and the stream is closed
                    // before disconnect runs.
                    report.append("Content length: ").append(body.readAllBytes().length).append('\n');
                }
            }
        } finally {
            conn.disconnect();
        }
        return report.toString();
    }
}
