package inform.agent.web;

import static org.junit.jupiter.api.Assertions.*;

import inform.agent.Ini;
import inform.agent.TestAgent;

import java.awt.image.BufferedImage;
import java.io.ByteArrayInputStream;
import java.lang.reflect.Proxy;
import java.net.HttpURLConnection;
import java.net.URL;
import java.nio.file.Files;
import java.nio.file.Path;
import java.security.KeyPair;
import java.security.KeyPairGenerator;
import java.util.Base64;
import java.util.Date;
import java.util.Map;

import javax.imageio.ImageIO;
import javax.servlet.http.Cookie;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpSession;

import org.junit.jupiter.api.Test;

import io.jsonwebtoken.JwtException;
import io.jsonwebtoken.Jwts;

/** J15 IconServlet over HTTP, J10 JWT from trusted issuers */
class HttpTest {
    static HttpURLConnection get(String path, long ifModifiedSince) throws Exception {
        TestAgent.start();
        HttpURLConnection c = (HttpURLConnection) new URL("http://127.0.0.1:" + Ini.HttpPort + path).openConnection();
        c.setIfModifiedSince(ifModifiedSince);
        return c;
    }

    @Test
    void iconsAreServedAsPngOfTheNearestSize() throws Exception {
        HttpURLConnection c = get("/icons/16/900001", 0);
        assertEquals(200, c.getResponseCode());
        assertEquals("public, max-age=86400", c.getHeaderField("Cache-Control"));
        BufferedImage small = ImageIO.read(new ByteArrayInputStream(c.getInputStream().readAllBytes()));
        assertEquals(16, small.getWidth());
        assertEquals(0xFFFF0000, small.getRGB(0, 0));
        BufferedImage big = ImageIO.read(get("/icons/20/900001", 0).getInputStream());
        assertEquals(32, big.getWidth());

        // not changed since the build: 304; no such icon or a bad path: 404
        c = get("/icons/16/900001", System.currentTimeMillis() + 60000);
        assertEquals(304, c.getResponseCode());
        assertEquals(404, get("/icons/16/900002", 0).getResponseCode());
        assertEquals(404, get("/icons/16", 0).getResponseCode());
        assertEquals(404, get("/icons/big/900001", 0).getResponseCode());
    }

    static String token(KeyPair keys, String issuer, String user, long issuedAgoMs, long livesMs) {
        long now = System.currentTimeMillis();
        return Jwts.builder().issuer(issuer).subject(user).issuedAt(new Date(now - issuedAgoMs))
                .expiration(new Date(now - issuedAgoMs + livesMs)).signWith(keys.getPrivate()).compact();
    }

    /** an HTTP request that has only the given headers and cookies */
    static HttpServletRequest request(Map<String, String> headers, Cookie... cookies) {
        HttpSession session = (HttpSession) Proxy.newProxyInstance(HttpTest.class.getClassLoader(), new Class<?>[] { HttpSession.class },
                (p, m, a) -> null);
        return (HttpServletRequest) Proxy.newProxyInstance(HttpTest.class.getClassLoader(), new Class<?>[] { HttpServletRequest.class },
                (p, m, a) -> switch (m.getName()) {
                    case "getHeader" -> headers.get((String) a[0]);
                    case "getCookies" -> cookies.length == 0 ? null : cookies;
                    case "getSession" -> session;
                    default -> null;
                });
    }

    @Test
    void jwtOfATrustedIssuerGivesTheUser() throws Exception {
        TestAgent.start();
        KeyPairGenerator g = KeyPairGenerator.getInstance("RSA");
        g.initialize(2048);
        KeyPair keys = g.generateKeyPair(), other = g.generateKeyPair();
        Path dir = Files.createTempDirectory("jwt");
        Files.writeString(dir.resolve("idp.pem"), "-----BEGIN PUBLIC KEY-----\n"
                + Base64.getMimeEncoder().encodeToString(keys.getPublic().getEncoded()) + "\n-----END PUBLIC KEY-----\n");
        JWT.addSource("idp.test", "{\"iss\":\"https://idp.test\",\"key_file\":\"idp.pem\",\"kty\":\"RSA\"}", dir);
        assertTrue(JWT.isSourceTrusted("https://idp.test"));
        assertFalse(JWT.isSourceTrusted("https://other.test"));

        JWT jwt = new JWT(token(keys, "https://idp.test/realm", "ivanov", 0, 7200_000), "https://idp.test");
        assertEquals("ivanov", jwt.username);
        assertTrue(jwt.secondsToLive() > 3500 && jwt.secondsToLive() <= 3600, "lifetime capped at an hour: " + jwt.secondsToLive());
        // the default origin takes the issuer from the token
        assertEquals("ivanov", new JWT(token(keys, "https://idp.test/realm", "ivanov", 0, 60_000), JWT.DEFAULT_TRUSTED_ORIGIN).username);

        // another key, another issuer, expired, or issued in the future: refused
        assertThrows(JwtException.class, () -> new JWT(token(other, "https://idp.test/realm", "ivanov", 0, 60_000), "https://idp.test"));
        assertThrows(JwtException.class, () -> new JWT(token(keys, "https://evil.test", "ivanov", 0, 60_000), "https://idp.test"));
        assertThrows(JwtException.class, () -> new JWT(token(keys, "https://idp.test", "ivanov", 120_000, 60_000), "https://idp.test"));
        assertThrows(JwtException.class, () -> new JWT(token(keys, "https://idp.test", "ivanov", -60_000, 120_000), "https://idp.test"));
    }

    @Test
    void jwtIsTakenFromCookieHeaderOrBearer() {
        String old = Ini.jwtKeysDir;
        try {
            Ini.jwtKeysDir = null;
            assertNull(JWT.getEncodedJwtOrNullFrom(request(Map.of(JWT.HEADER_NAME, "h"))), "JWT off without a keys folder");
            Ini.jwtKeysDir = "keys";
            assertEquals("c", JWT.getEncodedJwtOrNullFrom(request(Map.of(JWT.HEADER_NAME, "h"), new Cookie(JWT.COOKIE_NAME, "c"))));
            assertEquals("h", JWT.getEncodedJwtOrNullFrom(request(Map.of(JWT.HEADER_NAME, "h", "Authorization", "Bearer b"))));
            assertEquals("b", JWT.getEncodedJwtOrNullFrom(request(Map.of("Authorization", "Bearer b"))));
            assertNull(JWT.getEncodedJwtOrNullFrom(request(Map.of("Authorization", "Basic x"))));
        } finally {
            Ini.jwtKeysDir = old;
        }
    }
}
