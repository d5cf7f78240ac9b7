/*
 * Pushes a record-change notification and a user message through Core, then reads both back from a
 * connected admin client's stream.
 */
package inform.agent;

import static org.junit.jupiter.api.Assertions.*;

import inform.adt.LittleEndian;
import inform.adt.taggedio.TaggedReader;
import inform.agent.net.ClientProtocol;

import org.junit.jupiter.api.Test;

/** Record change and user notifications pushed to the connected clients */
class NotificationsTest {
    @Test
    void recordChangesGoToEveryClientAndUserMessagesToTheUsersConnections() throws Exception {
        try (TestAgent.Client c = new TestAgent.Client("admin", "")) {
            Core.notifyRecordChanged(1234.0, 5678.0);
            TaggedReader r;
            // Other notifications may arrive first, so records are read until a change
            // notification whose first tag is 1.
            do
                r = new TaggedReader(c.notification(ClientProtocol.tagChangeNotification));
            while (!r.next() || r.getCurrentTag() != 1);
            // Tag 1 holds the first argument as a little-endian double at offset 0, followed by
            // the int 1 at offset 8; tag 2 holds the second argument.
            byte[] table = r.getRaw();
            assertEquals(1234.0, LittleEndian.getDouble(table, 0));
            assertEquals(1, LittleEndian.getInt(table, 8));
            assertEquals(5678.0, LittleEndian.getDouble(r.getRaw(2), 0));

            Core.sendUserNotification(TestAgent.ADMIN, new byte[] { 3, 1, 7 });
            // The bytes sent to the admin user arrive unchanged on that user's connection.
            assertArrayEquals(new byte[] { 3, 1, 7 }, c.notification(ClientProtocol.tagImMessage));
        }
    }
}
