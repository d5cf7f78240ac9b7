/*
 * Gives scripts network helpers: reading and downloading URLs, URL encoding, checksums and SNMP.
 * Proxy addresses and the use-proxy flag live in thread-locals inside XAuthenticator, so each
 * thread running a script has its own settings, and the constructor resets them. Every fetch goes
 * through openConnection, which clears the thread's cookies and picks a proxy by protocol.
 * applyHttpRequest then turns HTTP requests into form POSTs once httpParameter has been called. A
 * JVM-wide default Authenticator answers credential challenges from the user-info part of the
 * proxy or request URL.
 */
package inform.agent.scripts;

import inform.agent.Core;
import inform.agent.ServerSideHost;
import inform.agent.scripts.libs.SNMP;
import inform.agent.scripts.net.ThreadLocalCookieHandler;
import inform.common.SmartScriptableObject;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.OutputStream;
import java.io.UnsupportedEncodingException;
import java.net.Authenticator;
import java.net.HttpURLConnection;
import java.net.InetSocketAddress;
import java.net.MalformedURLException;
import java.net.PasswordAuthentication;
import java.net.ProtocolException;
import java.net.Proxy;
import java.net.URL;
import java.net.URLConnection;
import java.net.URLDecoder;
import java.net.URLEncoder;
import java.nio.charset.Charset;
import java.security.NoSuchAlgorithmException;
import java.util.HashMap;
import java.util.Map;

import org.apache.logging.log4j.util.Strings;
import org.mozilla.javascript.Context;
import org.mozilla.javascript.Scriptable;

public class NetLibrary extends SmartScriptableObject {

  /**
   * Codepage for urlEncode and urlDecode when no string codepage is passed.
   */
  static final String URL_ENCODING = "UTF-8";

  /**
   * Installed by its static block as the process-wide default Authenticator, so the JDK's URL
   * connections ask it for credentials.
   */
  private static class XAuthenticator extends Authenticator {

    private static class XProxy extends Proxy {

      URL url;

      public XProxy(URL url) {
        super(Type.HTTP, new InetSocketAddress(url.getHost(), url.getPort() < 0 ? url.getDefaultPort() : url.getPort()));
        this.url = url;
      }

      /**
       * Splits user-info at the colon: "user:pw" gives user and pw; "user" alone gives an empty
       * password. No user-info means no credentials.
       */
      static PasswordAuthentication getAuthentication(URL url) {
        String auth = url.getUserInfo();
        if (auth == null) {
          return null;
        }
        String[] tmp = auth.split(":");
        return new PasswordAuthentication(tmp[0], (tmp.length > 1 ? tmp[1] : "").toCharArray());
      }

      /**
       * Rebuilds the string the setters accept, without the scheme; the port appears only when one
       * was given.
       */
      @Override
      public String toString() {
        StringBuilder result = new StringBuilder();
        if (url.getUserInfo() != null) {
          result.append(url.getUserInfo()).append('@');
        }
        result.append(url.getHost());
        if (url.getPort() > 0) {
          result.append(':').append(url.getPort());
        }
        return result.toString();
      }

      /**
       * An empty host is treated as no proxy, and getProxyForUrl then connects directly.
       */
      public boolean isDisabled() {
        return Strings.isEmpty(url.getHost());
      }

    }

    /**
     * Per-thread values written by NetLibrary's setters. getProxyForUrl reads them both when
     * opening connections and when answering proxy challenges.
     */
    private static final ThreadLocal<XProxy> FTP_PROXY = new ThreadLocal<>();
    private static final ThreadLocal<XProxy> HTTP_PROXY = new ThreadLocal<>();
    /**
     * An unset value (null) leaves proxying enabled in getProxyForUrl but reads as false in
     * getUseProxy.
     */
    private static final ThreadLocal<Boolean> USE_PROXY = new ThreadLocal<>();

    static {
      // Runs once, when the class is first initialized, for example when the NetLibrary
      // constructor calls setUseProxy; it replaces any earlier default Authenticator.
      ThreadLocalCookieHandler.install();
      Authenticator.setDefault(new XAuthenticator());
    }

    @Override
    protected PasswordAuthentication getPasswordAuthentication() {
      URL url;
      switch (getRequestorType()) {
        case PROXY:
          XProxy proxy = getProxyForUrl(getRequestingURL());
          url = proxy == null ? null : proxy.url;
          break;
        case SERVER:
          url = getRequestingURL();
          break;
        default:
          url = null;
      }
      return url == null ? null : XProxy.getAuthentication(url);
    }

    /**
     * Only an explicit false disables proxying. https shares the HTTP proxy, ftp has its own, and
     * any other protocol such as file gets null and connects directly.
     */
    private static XProxy getProxyForUrl(URL url) {
      Boolean useProxy = USE_PROXY.get();
      if (useProxy != null && !useProxy) {
        return null;
      }
      XProxy proxy = null;
      String protocol = url.getProtocol();
      if ("ftp".equals(protocol)) {
        proxy = FTP_PROXY.get();
      }
      if ("http".equals(protocol)
          || "https".equals(protocol)) {
        proxy = HTTP_PROXY.get();
      }
      if (proxy != null && proxy.isDisabled()) {
        proxy = null;
      }
      return proxy;
    }

    static void cleanup() {
      ThreadLocalCookieHandler.clearLocalCookies();
    }

  }

  /**
   * Null when the task is null; idle then does nothing.
   */
  private final Task task;
  private final ServerSideHost host;

  public NetLibrary(Scriptable scope, Task task) {
    setParentScope(scope);
    this.task = task;
    this.host = task == null ? null : task.getHost();
    // Resets this thread's settings, so a script starts with proxying off and no proxies, whatever
    // an earlier instance on the same thread left. Storing an explicit false means getProxyForUrl
    // returns null until the script sets useProxy to true.
    setUseProxy(false);
    try {
      setHttpProxy(null);
      setFtpProxy(null);
    } catch (MalformedURLException e) {
      // Синтаксис пустой строки не нарушен
      Core.logger.error("Impossible MalformedURLException occurred: {}", e.getMessage());
    }
  }

  /**
   * Called between chunks in downloadTo while a long transfer runs.
   */
  public void idle() {
    if (host != null) {
      host.idle();
    }
  }

  @Override
  public String getClassName() {
    return "Net";
  }

  /**
   * The proxy getters and setters act on the calling thread's values, not on this instance.
   */
  @SmartScriptableObject.PropertyTag
  public String getFtpProxy() {
    XAuthenticator.XProxy proxy = XAuthenticator.FTP_PROXY.get();
    return proxy == null ? null : proxy.toString();
  }

  /**
   * Null or empty clears the setting. Otherwise the value gets a scheme prefix so "host:2121"
   * parses as a URL, and a malformed value throws to the script.
   */
  public void setFtpProxy(String proxy) throws MalformedURLException {
    if (Strings.isEmpty(proxy)) {
      XAuthenticator.FTP_PROXY.remove();
    } else {
      XAuthenticator.FTP_PROXY.set(new XAuthenticator.XProxy(new URL("ftp://" + proxy)));
    }
  }

  @SmartScriptableObject.PropertyTag
  public String getHttpProxy() {
    XAuthenticator.XProxy proxy = XAuthenticator.HTTP_PROXY.get();
    return proxy == null ? null : proxy.toString();
  }

  public void setHttpProxy(String proxy) throws MalformedURLException {
    if (Strings.isEmpty(proxy)) {
      XAuthenticator.HTTP_PROXY.remove();
    } else {
      XAuthenticator.HTTP_PROXY.set(new XAuthenticator.XProxy(new URL("http://" + proxy)));
    }
  }

  @SmartScriptableObject.PropertyTag
  public boolean getUseProxy() {
    Boolean useProxy = XAuthenticator.USE_PROXY.get();
    return useProxy != null && useProxy;
  }

  public void setUseProxy(boolean value) {
    XAuthenticator.USE_PROXY.set(value);
  }

  /**
   * Static, so other code can open URLs with the same proxy choice. It first clears this thread's
   * stored cookies.
   */
  public static URLConnection openConnection(URL url) throws IOException {
    XAuthenticator.cleanup();
    XAuthenticator.XProxy proxy = XAuthenticator.getProxyForUrl(url);
    return proxy != null ? url.openConnection(proxy) : url.openConnection();
  }

  @SmartScriptableObject.FunctionTag
  public Object openTextFile(String pathname, Object cs) throws IOException {
    URL url = Core.mountFS.resolve(new URL(pathname));
    Charset charset = cs instanceof String ? Charset.forName(FileSystemLibrary.resolveUtf16Trable((String) cs)) : FileSystemLibrary.DEFAULT_CHARSET;
    URLConnection conn = openConnection(url);
    applyHttpRequest(conn);
    return new ScriptableTextFileReader(this, new InputStreamReader(conn.getInputStream(), charset));
  }

  @SmartScriptableObject.FunctionTag
  public Object openBinaryFile(String pathname) throws IOException {
    URL url = Core.mountFS.resolve(new URL(pathname));
    URLConnection conn = openConnection(url);
    applyHttpRequest(conn);
    return new ScriptableBinaryFileReader(this, conn.getInputStream());
  }

  @SmartScriptableObject.FunctionTag
  public void downloadTo(String fileUrl, String fileName) throws IOException {
    URL url = Core.mountFS.resolve(new URL(fileUrl));
    // The output file is created or truncated before the connection opens, so a failed download
    // leaves it behind.
    FileOutputStream out = new FileOutputStream(Core.mountFS.resolve(new File(fileName)));
    try {
      URLConnection conn = openConnection(url);
      applyHttpRequest(conn);
      InputStream in = conn.getInputStream();
      try {
        this.idle();
        byte[] buffer = new byte[65536];
        int readen;
        // Reads in 64 KiB chunks until read returns -1, skips writes for zero-length reads and
        // calls idle after each chunk. The finally blocks close input, then output.
        while ((readen = in.read(buffer, 0, buffer.length)) >= 0) {
          if (readen > 0) {
            out.write(buffer, 0, readen);
          }
          this.idle();
        }
      } finally {
        in.close();
      }
    } finally {
      out.close();
    }
  }

  @SmartScriptableObject.FunctionTag
  public String testHttps(String url) throws IOException {
    URL u = Core.mountFS.resolve(new URL(url));
    // Picks the proxy as openConnection does, honouring the thread's useProxy flag.
    XAuthenticator.XProxy proxy = XAuthenticator.getProxyForUrl(u);
    SSLTest test = new SSLTest();
    return test.doGet(url, proxy);
  }

  @SmartScriptableObject.FunctionTag
  public String urlEncode(String url, Object cp) throws UnsupportedEncodingException {
    String codepage = URL_ENCODING;
    if (cp instanceof String) {
      codepage = FileSystemLibrary.resolveUtf16Trable((String) cp);
    }
    return URLEncoder.encode(url, codepage);
  }

  @SmartScriptableObject.FunctionTag
  public String urlDecode(String url, Object cp) throws UnsupportedEncodingException {
    String codepage = URL_ENCODING;
    if (cp instanceof String) {
      codepage = FileSystemLibrary.resolveUtf16Trable((String) cp);
    }
    return URLDecoder.decode(url, codepage);
  }

  @SmartScriptableObject.FunctionTag
  public Object createCRC32() {
    return new TCRC32(this.getParentScope());
  }

  @SmartScriptableObject.FunctionTag
  public Object createMD5() throws NoSuchAlgorithmException {
    return new ScriptDigest(this.getParentScope(), "MD5");
  }

  @SmartScriptableObject.FunctionTag
  public Object createSha1() throws NoSuchAlgorithmException {
    return new ScriptDigest(this.getParentScope(), "SHA-1");
  }

  @SmartScriptableObject.FunctionTag
  public Object createSha256() throws NoSuchAlgorithmException {
    return new ScriptDigest(this.getParentScope(), "SHA-256");
  }

  @SmartScriptableObject.FunctionTag
  public Object createSnmp() throws IOException {
    SNMP result = new SNMP(task, getParentScope());
    task.registerCloseable(result);
    return result;
  }

  /**
   * Filled by httpParameter and never cleared here. Once set, every later HTTP request made
   * through this object is sent as a POST carrying all the collected parameters.
   */
  private Map<String, Object> params;

  /**
   * Non-HTTP connections and an unset parameter map pass through unchanged. The body must be
   * written before the caller reads the response. For example, parameters a=1 and b="x y" give
   * "a=1&b=x+y", in HashMap order. Names are not encoded, and values go through Context.toString,
   * so an undefined value is sent as "undefined". URL-encoded text is ASCII, so its character
   * count equals the byte count used for Content-Length.
   */
  private void applyHttpRequest(URLConnection connection) throws ProtocolException, UnsupportedEncodingException, IOException {
    if (connection instanceof HttpURLConnection && params != null) {
      HttpURLConnection conn = (HttpURLConnection) connection;
      connection.setDoOutput(true);
      StringBuilder sb = new StringBuilder();
      String dlm = "";
      for (Map.Entry<String, Object> entry : params.entrySet()) {
        String name = entry.getKey();
        sb.append(dlm).append(name).append("=");
        String value = Context.toString(entry.getValue());
        sb.append(URLEncoder.encode(value, "UTF-8"));
        dlm = "&";
      }
      String content = sb.toString();
      connection.setDoOutput(true);
      conn.setRequestMethod("POST");
      conn.setRequestProperty("Content-Length", "" + content.length());
      conn.setRequestProperty("Content-Type", "application/x-www-form-urlencoded");
      OutputStream os = conn.getOutputStream();
      os.write(content.getBytes("UTF-8"));
      os.close();
    }
  }

  @SmartScriptableObject.FunctionTag
  public void httpParameter(String name, Object value) {
    if (params == null) {
      params = new HashMap<>();
    }
    params.put(name, value);
  }

}
