/*
 * Holds two admin connections open on the unlicensed agent and attempts a third, first with no
 * declared client type and then declared as a Service client. Both attempts must fail with the
 * licence-limit message naming 2.
 */
package inform.agent;

import static org.junit.jupiter.api.Assertions.*;

import inform.agent.net.Client;
import inform.agent.net.ClientProtocol;
import inform.agent.net.ClientSession;

import java.io.IOException;

import org.junit.jupiter.api.Test;

/** Licences: the unlicensed client limit, for every client type */
class LicenseTest {
    @Test
    void unlicensedServerAcceptsTwoClients() throws Exception {
        TestAgent.start();
        // Waits up to 100 times 50 ms for sessions from earlier tests to stop being live, since
        // they would count against the limit.
        for (int i = 0; i < 100 && ClientSession.getClients().stream().anyMatch(Client::isLive); i++)
            Thread.sleep(50); // connections closed by earlier tests
        assertEquals(2, Core.universalClientLimit());
        try (TestAgent.Client c1 = new TestAgent.Client("admin", ""); TestAgent.Client c2 = new TestAgent.Client("admin", "")) {
            // The constructor is expected to throw during login, so close() is only reached if the
            // login wrongly succeeds.
            IOException e = assertThrows(IOException.class, () -> new TestAgent.Client("admin", "").close());
            assertTrue(e.getMessage().contains("Превышено число подключений, разрешённое лицензией (2)"), e.getMessage());
            // whatever type of client it declares
            e = assertThrows(IOException.class, () -> new TestAgent.Client("admin", "", ClientProtocol.ClientType.Service.id).close());
            assertTrue(e.getMessage().contains("Превышено число подключений, разрешённое лицензией (2)"), e.getMessage());
        }
    }
}
