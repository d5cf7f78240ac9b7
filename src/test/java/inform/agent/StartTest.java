/*
 * Logs in as admin through the client port and runs server info, add node, and list children in
 * that order; the listed children must include the new node's id. A wrong password must fail the
 * login.
 */
package inform.agent;

import static org.junit.jupiter.api.Assertions.*;

import inform.adt.taggedio.ByteArrayOutputStream;
import inform.adt.taggedio.TaggedReader;
import inform.adt.taggedio.TaggedWriter;
import inform.common.RequestTypes;

import java.io.IOException;

import org.junit.jupiter.api.Test;

/** Start, login, server info, add node, children, through the client port */
class StartTest {
    @Test
    void startsLogsInAndServesRequests() throws Exception {
        try (TestAgent.Client c = new TestAgent.Client("admin", "")) {
            TaggedReader info = new TaggedReader(c.request(RequestTypes.rqGetServerInfo, 0, 0, null));
            assertTrue(info.next());
            // The first record of the server info is a string expected to mention the metabase.
            assertTrue(info.getString().contains("metabase"));

            ByteArrayOutputStream b = new ByteArrayOutputStream();
            TaggedWriter w = new TaggedWriter(b);
            // Type goes under tag 2, parent 0.0 under tag 3 and name under tag 4; nanoTime makes
            // the name differ from run to run.
            w.putInt32(2, 0);
            w.putDouble(3, 0.0);
            w.putAnsi(4, "folder " + System.nanoTime());
            TaggedReader added = new TaggedReader(c.request(RequestTypes.rqAddNode, 0, 0, b.toByteArray()));
            assertTrue(added.next());
            double id = added.getDouble();

            // With attr1 0 the listing covers the same parent 0.0 the node was added under.
            TaggedReader children = new TaggedReader(c.request(RequestTypes.rqEnumerateNodeChildren, 0, 0, null));
            boolean found = false;
            // Each child record is read as a double id; found becomes true if any equals the added
            // one.
            while (children.next())
                found |= children.getDouble() == id;
            assertTrue(found);
        }
    }

    @Test
    void wrongPasswordIsRefused() {
        IOException e = assertThrows(IOException.class, () -> new TestAgent.Client("admin", "wrong").close());
        // The "login failed" prefix comes from the TestAgent.Client constructor when the server
        // does not answer with login OK.
        assertTrue(e.getMessage().startsWith("login failed"), e.getMessage());
    }
}
