/*
 * Checks two web-facing paths of the agent. First, icons fetched over a real HTTP connection to
 * the loopback port of the agent that TestAgent starts, covering size selection, the caching
 * header, conditional requests and bad paths. Second, where JWT.getEncodedJwtOrNullFrom looks for
 * a token, using fake servlet requests built from dynamic proxies. The JWT test changes the static
 * Ini.jwtKeysDir and puts it back afterwards.
 */
package inform.agent.web;

import static org.junit.jupiter.api.Assertions.*;

import inform.agent.Ini;
import inform.agent.TestAgent;

import java.awt.image.BufferedImage;
import java.io.ByteArrayInputStream;
import java.lang.reflect.Proxy;
import java.net.HttpURLConnection;
import java.net.URL;
import java.util.Map;

import javax.imageio.ImageIO;
import javax.servlet.http.Cookie;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpSession;

import org.junit.jupiter.api.Test;

/** IconServlet over HTTP, JWT taken from HTTP requests */
class HttpTest {
    /**
     * openConnection does not send anything yet, so headers set here still go out when the caller
     * first reads the response code or stream.
     */
    static HttpURLConnection get(String path, long ifModifiedSince) throws Exception {
        TestAgent.start();
        HttpURLConnection c = (HttpURLConnection) new URL("http://127.0.0.1:" + Ini.HttpPort + path).openConnection();
        // A value of 0 leaves the If-Modified-Since header off, which makes the request
        // unconditional.
        c.setIfModifiedSince(ifModifiedSince);
        return c;
    }

    @Test
    void iconsAreServedAsPngOfTheNearestSize() throws Exception {
        HttpURLConnection c = get("/icons/16/900001", 0);
        assertEquals(200, c.getResponseCode());
        // 86400 seconds is one day.
        assertEquals("public, max-age=86400", c.getHeaderField("Cache-Control"));
        BufferedImage small = ImageIO.read(new ByteArrayInputStream(c.getInputStream().readAllBytes()));
        assertEquals(16, small.getWidth());
        // getRGB returns ARGB, so this is an opaque red pixel in the top-left corner.
        assertEquals(0xFFFF0000, small.getRGB(0, 0));
        BufferedImage big = ImageIO.read(get("/icons/20/900001", 0).getInputStream());
        // A request for 20 pixels is expected to return the 32-pixel image rather than the
        // 16-pixel one, although 16 is numerically closer.
        assertEquals(32, big.getWidth());

        // not changed since the build: 304; no such icon or a bad path: 404
        c = get("/icons/16/900001", System.currentTimeMillis() + 60000);
        // A time one minute in the future is later than any build time, so the server must answer
        // "not modified".
        assertEquals(304, c.getResponseCode());
        assertEquals(404, get("/icons/16/900002", 0).getResponseCode());
        // A missing id segment and a non-numeric size are both rejected as not found, not as a
        // server error.
        assertEquals(404, get("/icons/16", 0).getResponseCode());
        assertEquals(404, get("/icons/big/900001", 0).getResponseCode());
    }

    /** an HTTP request that has only the given headers and cookies */
    static HttpServletRequest request(Map<String, String> headers, Cookie... cookies) {
        // Every session method returns null; a method with a primitive return type would throw
        // NullPointerException through this proxy.
        HttpSession session = (HttpSession) Proxy.newProxyInstance(HttpTest.class.getClassLoader(), new Class<?>[] { HttpSession.class },
                (p, m, a) -> null);
        return (HttpServletRequest) Proxy.newProxyInstance(HttpTest.class.getClassLoader(), new Class<?>[] { HttpServletRequest.class },
                (p, m, a) -> switch (m.getName()) {
                    // The lookup uses the exact map key, so it is case-sensitive, unlike header
                    // lookup in a real container.
                    case "getHeader" -> headers.get((String) a[0]);
                    // No cookies gives null, as the servlet API does for a request without
                    // cookies.
                    case "getCookies" -> cookies.length == 0 ? null : cookies;
                    case "getSession" -> session;
                    default -> null;
                });
    }

    @Test
    void jwtIsTakenFromCookieHeaderOrBearer() {
        // Ini.jwtKeysDir is static, so it is restored in finally to keep other tests unaffected.
        String old = Ini.jwtKeysDir;
        try {
            Ini.jwtKeysDir = null;
            // Without a keys folder the header is ignored and no token is returned.
            assertNull(JWT.getEncodedJwtOrNullFrom(request(Map.of(JWT.HEADER_NAME, "h"))), "JWT off without a keys folder");
            Ini.jwtKeysDir = "keys";
            // The priority is cookie, then JWT header, then an Authorization Bearer value with its
            // prefix stripped; any other scheme gives null.
            assertEquals("c", JWT.getEncodedJwtOrNullFrom(request(Map.of(JWT.HEADER_NAME, "h"), new Cookie(JWT.COOKIE_NAME, "c"))));
            assertEquals("h", JWT.getEncodedJwtOrNullFrom(request(Map.of(JWT.HEADER_NAME, "h", "Authorization", "Bearer b"))));
            assertEquals("b", JWT.getEncodedJwtOrNullFrom(request(Map.of("Authorization", "Bearer b"))));
            assertNull(JWT.getEncodedJwtOrNullFrom(request(Map.of("Authorization", "Basic x"))));
        } finally {
            Ini.jwtKeysDir = old;
        }
    }
}
