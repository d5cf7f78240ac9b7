/*
 * Tests the Net script library against servers started in this JVM: an HttpServer on a free local
 * port that echoes each request, and an SNMP v2c agent built with SNMP4J for one test. Scripts
 * read URLs as text and binary, download to work:, follow a cookie-setting redirect, send form
 * parameters as POST, encode and decode URL parts, compute CRC32, MD5, SHA-1 and SHA-256, and set
 * and get an SNMP value. The echoed reply lets each assertion see what method, URI, body and
 * cookie actually reached the server.
 */
package inform.agent.scripts;

import static org.junit.jupiter.api.Assertions.*;

import inform.agent.TestAgent;

import java.net.InetSocketAddress;
import java.nio.charset.Charset;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

import org.junit.jupiter.api.AfterAll;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;

import org.snmp4j.CommandResponder;
import org.snmp4j.CommandResponderEvent;
import org.snmp4j.PDU;
import org.snmp4j.Snmp;
import org.snmp4j.mp.StatusInformation;
import org.snmp4j.smi.Address;
import org.snmp4j.smi.OctetString;
import org.snmp4j.smi.UdpAddress;
import org.snmp4j.smi.VariableBinding;
import org.snmp4j.transport.DefaultUdpTransportMapping;

import com.sun.net.httpserver.HttpServer;

/** Reading URLs, URL encoding, checksums, SNMP: the Net library of server scripts (HTTP and SNMP servers in this JVM) */
class NetLibraryTest {
    static HttpServer server;
    static String url;

    @BeforeAll
    static void startServer() throws Exception {
        // Port 0 lets the system choose a free port; url is built from the port actually bound.
        server = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
        // answers "<method> <uri> [<body>] <cookie>" and a Cyrillic letter in Cp1251
        server.createContext("/", ex -> {
            String path = ex.getRequestURI().getPath();
            // /login only redirects: -1 sends no body, and the cookie must come back with the
            // follow-up request to /home.
            if (path.equals("/login")) {
                ex.getResponseHeaders().add("Set-Cookie", "sid=42; Path=/");
                ex.getResponseHeaders().add("Location", "/home");
                ex.sendResponseHeaders(302, -1);
                ex.close();
                return;
            }
            String body = new String(ex.getRequestBody().readAllBytes(), "UTF-8");
            byte[] answer = (ex.getRequestMethod() + " " + ex.getRequestURI() + " [" + body + "] " + ex.getRequestHeaders().getFirst("Cookie")
                    + " ъ").getBytes(Charset.forName("Cp1251"));
            // /missing still echoes, but with status 404, which the client must turn into an
            // error.
            ex.sendResponseHeaders(path.equals("/missing") ? 404 : 200, answer.length);
            ex.getResponseBody().write(answer);
            ex.close();
        });
        server.start();
        url = "http://127.0.0.1:" + server.getAddress().getPort();
    }

    @AfterAll
    static void stopServer() {
        server.stop(0);
    }

    @Test
    void readsUrls() throws Throwable {
        assertEquals("GET /a?x=1 [] null ъ", TestAgent.runScript("var r = Net.openTextFile('" + url + "/a?x=1'); var s = r.readAll(); r.close(); return s;"));
        // With 'utf-8' the single Cp1251 byte is invalid and becomes U+FFFD, showing the charset
        // argument is used.
        assertEquals("GET /b [] null \uFFFD", TestAgent.runScript("return Net.openTextFile('" + url + "/b', 'utf-8').readAll();"));
        String file = "work:/dl" + System.nanoTime() + ".txt";
        // 18 is the byte count of 'GET /bin [] null ъ': 17 ASCII characters plus one Cp1251 byte.
        assertEquals("18 GET /dl [] null ъ", TestAgent.runScript("Net.downloadTo('" + url + "/dl', '" + file + "');"
                + "return Net.openBinaryFile('" + url + "/bin').readAll().size + ' ' + FileSystem.openTextFile('" + file + "').readAll();"));
        // a cookie set before a redirect goes with the redirected request
        assertEquals("GET /home [] sid=42 ъ", TestAgent.runScript("return Net.openTextFile('" + url + "/login').readAll();"));
        // parameters make a form POST
        assertEquals("POST /post [name=%D0%92%D0%B0%D1%81%D1%8F+%26+Co&x=1] null ъ", TestAgent.runScript(
                "Net.httpParameter('name', 'Вася & Co'); Net.httpParameter('x', '1'); return Net.openTextFile('" + url + "/post').readAll();"));
        // The error message must name the failing URL.
        Throwable e = assertThrows(Throwable.class, () -> TestAgent.runScript("Net.openTextFile('" + url + "/missing');"));
        assertTrue(e.getMessage().contains("/missing"), e.getMessage());
    }

    @Test
    void encodesAndDecodesUrlParts() throws Throwable {
        // Without a codepage UTF-8 is used, so ц becomes two percent-escaped bytes; with cp1251 it
        // is the single byte %F6.
        assertEquals("a+b%26%D1%86|a b&ц|%F6|ц", TestAgent.runScript("return [Net.urlEncode('a b&ц'), Net.urlDecode('a+b%26%D1%86'),"
                + " Net.urlEncode('ц', 'cp1251'), Net.urlDecode('%F6', 'cp1251')].join('|');"));
    }

    @Test
    void computesChecksums() throws Throwable {
        // v2 equals the value after reset and update('abcdef'), so updates accumulate. The digests
        // are those of 'abc', with SHA-256 fed in two parts, and 32 is its byte length.
        assertEquals("891568578 1267612143 1267612143 900150983cd24fb0d6963f7d28e17f72 a9993e364706816aba3e25717850c26c9cd0d89d"
                + " ba7816bf8f01cfea414140de5dae2223b00361a396177a9cb410ff61f20015ad 32", TestAgent.runScript(
                "var c = Net.createCRC32(); c.update('abc'); var v1 = c.value; c.update('def'); var v2 = c.value; c.reset(); c.update('abcdef');"
                + "var m = Net.createMD5(); m.update('abc'); var s1 = Net.createSha1(); s1.update('abc');"
                + "var s2 = Net.createSha256(); s2.update('ab'); s2.update('c');"
                + "return [v1, v2, c.value, m.hex, s1.hex, s2.hex, s2.value.size].join(' ');"));
    }

    @Test
    void setsAndGetsSnmpValues() throws Throwable {
        // an SNMP v2c agent with community "public": SET stores a value, GET of an unknown OID answers noSuchName
        Map<String, String> values = new ConcurrentHashMap<>();
        // Binding to port 0 gives a free UDP port, read back below to build the script's address.
        DefaultUdpTransportMapping transport = new DefaultUdpTransportMapping(new UdpAddress("127.0.0.1/0"));
        Snmp agent = new Snmp(transport);
        agent.addCommandResponder(new CommandResponder() {
            @Override
            public <A extends Address> void processPdu(CommandResponderEvent<A> e) {
                // Requests without a PDU or with another community get no answer.
                if (e.getPDU() == null || !"public".equals(new String(e.getSecurityName())))
                    return;
                // The response starts as a copy of the request, so each binding keeps its OID.
                PDU response = (PDU) e.getPDU().clone();
                response.setType(PDU.RESPONSE);
                for (VariableBinding vb : response.getVariableBindings()) {
                    String oid = vb.getOid().toString();
                    // A SET stores the value as text; a GET fills in a known OID or marks the
                    // first binding noSuchName.
                    if (e.getPDU().getType() == PDU.SET)
                        values.put(oid, vb.getVariable().toString());
                    else if (values.containsKey(oid))
                        vb.setVariable(new OctetString(values.get(oid)));
                    else {
                        response.setErrorStatus(PDU.noSuchName);
                        response.setErrorIndex(1);
                    }
                }
                try {
                    e.getMessageDispatcher().returnResponsePdu(e.getMessageProcessingModel(), e.getSecurityModel(), e.getSecurityName(),
                            e.getSecurityLevel(), response, e.getMaxSizeResponsePDU(), e.getStateReference(), new StatusInformation());
                } catch (Exception x) {
                    throw new RuntimeException(x);
                }
                // Marks the request as answered, so SNMP4J does not treat it as unhandled.
                e.setProcessed(true);
            }
        });
        // The finally block below closes the agent even when an assertion fails.
        agent.listen();
        try {
            String address = "127.0.0.1/" + transport.getListenAddress().getPort();
            assertEquals("box", TestAgent.runScript("var s = Net.createSnmp(); s.set('" + address + "', 'public', '1.3.6.1.2.1.1.5.0', 'box');"
                    + "return s.get('" + address + "', 'public', '1.3.6.1.2.1.1.5.0');"));
            // Reading an OID that was never set makes the agent answer noSuchName, which the
            // script sees as an error prefixed 'SNMP: '.
            Throwable e = assertThrows(Throwable.class, () -> TestAgent.runScript("Net.createSnmp().get('" + address + "', 'public', '1.3.6.1.2.1.1.6.0');"));
            assertTrue(e.getMessage().contains("SNMP: "), e.getMessage());
        } finally {
            agent.close();
        }
    }
}
