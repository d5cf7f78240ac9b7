package inform.agent.mtd;

import static org.junit.jupiter.api.Assertions.*;

import inform.agent.Core;
import inform.agent.TestAgent;
import inform.agent.mtd.nodes.UserNode;
import inform.agent.net.ClientLoginInfo;

import org.junit.jupiter.api.Test;

/** J39 "remember me" persistent sessions */
class PersistentSessionEngineTest {
    @Test
    void persistentSessionIsStoredFoundAndRemoved() throws Exception {
        TestAgent.start();
        ClientLoginInfo login = new ClientLoginInfo();
        login.userName = "admin";
        login.userId = TestAgent.ADMIN;
        login.persistentSessionId = Core.generateId();
        login.persistentSessionH1 = new byte[] { 1, 2, 3, 4, 5, 6, 7, 8 };
        PersistentSessionEngine.initPersistentSession(login, "Mozilla/5.0 " + "x".repeat(600));
        PersistentSessionEngine.updatePersistentSessionOnLogin(login.persistentSessionId, "agent/2");

        // a later login knows only the session id
        ClientLoginInfo later = new ClientLoginInfo();
        later.persistentSessionId = login.persistentSessionId;
        UserNode user = PersistentSessionEngine.syncLoginInfoAndGetUserNode(later);
        assertNotNull(user);
        assertEquals(TestAgent.ADMIN, later.userId);
        assertEquals("admin", later.userName);
        assertArrayEquals(login.persistentSessionH1, later.persistentSessionH1);

        PersistentSessionEngine.removePersistentSession(login.persistentSessionId);
        ClientLoginInfo removed = new ClientLoginInfo();
        removed.persistentSessionId = login.persistentSessionId;
        assertNull(PersistentSessionEngine.syncLoginInfoAndGetUserNode(removed));
        assertNull(removed.persistentSessionH1);
    }
}
