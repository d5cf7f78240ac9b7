/*
 * Tests the account requests of the client port against a running test agent. Each test creates
 * its own user (type 3) and group (type 4) nodes through account, which sends any changes as a
 * ModifyNode request from an admin session. Results are split into records by tag with records, or
 * into a list of ids with ids. checkAuthentication performs the challenge–response exchange on
 * which the authentication test and the lock test depend. The lock test changes the server node's
 * content and restores it in a finally block, so later tests see the original settings.
 */
package inform.agent.mtd.request;

import static inform.agent.TestAgent.tags;
import static org.junit.jupiter.api.Assertions.*;

import inform.adt.LittleEndian;
import inform.adt.taggedio.TaggedReader;
import inform.agent.TestAgent;
import inform.agent.TestAgent.Tags;
import inform.agent.Core;
import inform.agent.mtd.MtdEngine;
import inform.agent.mtd.UsersTable;
import inform.agent.mtd.UsersTableFixture;
import inform.agent.scripts.AdminNotifier;
import inform.common.RequestTypes;

import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.security.MessageDigest;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.junit.jupiter.api.Test;

/** CheckAuthentication, GetAccountNodeInfo (accounts; users table), GetUserListFor, TemporaryLockUserStatus, GetSolutionDataLimits */
class AccountRequestsTest {
    /** an account node (3 user, 4 group) changed as a client changes it (ModifyNode) */
    static double account(int type, double parent, Tags modify) throws Exception {
        // The nanoTime suffix keeps account names distinct between tests and between runs.
        double id = TestAgent.addNode(type, parent, "a" + System.nanoTime());
        if (modify != null)
            try (TestAgent.Client admin = new TestAgent.Client("admin", "")) {
                admin.request(RequestTypes.rqModifyNode, id, 0, tags(modify));
            }
        return id;
    }

    /** tag -> data of each record (the last one for repeated tags) */
    static Map<Integer, byte[]> records(byte[] result) throws IOException {
        // HashMap.put replaces an earlier value, which is why the last record of a repeated tag
        // wins.
        Map<Integer, byte[]> map = new HashMap<>();
        TaggedReader r = new TaggedReader(result);
        while (r.next())
            map.put(r.getCurrentTag(), r.getRaw());
        return map;
    }

    static List<Double> ids(byte[] result) throws IOException {
        List<Double> ids = new ArrayList<>();
        TaggedReader r = new TaggedReader(result);
        // Every record is read as a double, whatever its tag.
        while (r.next())
            ids.add(r.getDouble());
        return ids;
    }

    static byte[] checkAuthentication(TestAgent.Client c, String user, String password) throws IOException {
        // The user name is sent under tag 20. The server answers with a challenge holding a salt
        // (tag 22) and a key (tag 24), and the lambda's reply is sent back under tag 21.
        return c.requestReply(RequestTypes.rqCheckAuthentication, 0, 0, tags(w -> w.putAnsi(20, user)), challenge -> {
            try {
                TaggedReader r = new TaggedReader(challenge);
                byte[] salt = r.getRaw(22);
                byte[] key = r.getRaw(24);
                // digest(bytes) first absorbs the bytes and then resets the digest. So h1 =
                // SHA-256(salt ‖ password in UTF-8), and h2 = SHA-256(h1 ‖ key).
                MessageDigest md = MessageDigest.getInstance("SHA-256");
                md.update(salt);
                md.update(md.digest(password.getBytes(StandardCharsets.UTF_8)));
                byte[] h2 = md.digest(key);
                return tags(w -> w.putRaw(21, h2));
            } catch (Exception e) {
                // Checked exceptions cannot leave the lambda, so they are wrapped.
                throw new IllegalStateException(e);
            }
        });
    }

    @Test
    void checkAuthenticationVerifiesThePasswordAndGivesTheRole() throws Exception {
        // Tag 55 holds the password used below. The second account has tag 52 set to true and must
        // be refused.
        double user = account(3, 0.0, w -> w.putString(55, "secret"));
        String name = MtdEngine.getNode(user).getName();
        double blocked = account(3, 0.0, w -> w.putBool(52, true));
        try (TestAgent.Client c = new TestAgent.Client("admin", "")) {
            // Tag 38 of the reply is 0 for the new user and 1 for admin.
            assertEquals(0, new TaggedReader(checkAuthentication(c, name, "secret")).getInt(38));
            assertEquals(1, new TaggedReader(checkAuthentication(c, "admin", "")).getInt(38));
            // A wrong password and a blocked account each fail with an IOException whose message
            // names the cause.
            IOException e = assertThrows(IOException.class, () -> checkAuthentication(c, name, "wrong"));
            assertTrue(e.getMessage().contains("неправильный пароль"), e.getMessage());
            e = assertThrows(IOException.class, () -> checkAuthentication(c, MtdEngine.getNode(blocked).getName(), ""));
            assertTrue(e.getMessage().contains("заблокирован"), e.getMessage());
            // the session goes on
            assertEquals(1, new TaggedReader(checkAuthentication(c, "admin", "")).getInt(38));
        }
    }

    @Test
    void accountInfoGivesGroupsPasswordRoleAndBlock() throws Exception {
        // g2 lists g3 as its group through tag 0x22. The user's parent is g1, and its explicit
        // group is g2.
        double g3 = account(4, 0.0, null);
        double g2 = account(4, 0.0, w -> w.putRaw(0x22, LittleEndian.doubleArrayToBinary(new double[] { g3 })));
        double g1 = account(4, 0.0, null);
        double user = account(3, g1, w -> {
            w.putRaw(0x22, LittleEndian.doubleArrayToBinary(new double[] { g2 }));
            w.putString(55, "secret");
            w.putBool(52, true);
        });
        try (TestAgent.Client c = new TestAgent.Client("admin", "")) {
            // Mode 1 in tag 1 returns only the explicit groups under tag 34: here just g2. It also
            // returns tag 38 (0) and the blocked flag in tag 52 (1).
            Map<Integer, byte[]> explicit = records(c.request(RequestTypes.rqGetUserNodeInfo, user, 0, tags(w -> w.putInt32(1, 1))));
            assertArrayEquals(new double[] { g2 }, LittleEndian.toDoubleArray(explicit.get(34)));
            assertEquals(0, LittleEndian.getInt(explicit.get(38), 0));
            assertEquals(1, explicit.get(52)[0]);

            // Mode 2 returns every group: the parent g1, the explicit g2, and g3 reached through
            // g2. The order is not fixed, so both sides are sorted.
            Map<Integer, byte[]> all = records(c.request(RequestTypes.rqGetUserNodeInfo, user, 0, tags(w -> w.putInt32(1, 2))));
            assertArrayEquals(sorted(g1, g2, g3), sorted(LittleEndian.toDoubleArray(all.get(34))));

            // Mode 4 returns only the parent group, g1.
            Map<Integer, byte[]> parents = records(c.request(RequestTypes.rqGetUserNodeInfo, user, 0, tags(w -> w.putInt32(1, 4))));
            assertArrayEquals(new double[] { g1 }, LittleEndian.toDoubleArray(parents.get(34)));

            // the path to group g3 through the user's groups
            Map<Integer, byte[]> path = records(c.request(RequestTypes.rqGetUserNodeInfo, user, 0, tags(w -> {
                // The starting groups go under tag 2 and the target under tag 3. Only g2 leads to
                // g3, so the path in tag 15 is g2, g3.
                w.putRaw(2, LittleEndian.doubleArrayToBinary(new double[] { g1, g2 }));
                w.putDouble(3, g3);
            })));
            assertArrayEquals(new double[] { g2, g3 }, LittleEndian.toDoubleArray(path.get(15)));

            // Mode 8 includes the password record 55 only when a password is set. The admin, whose
            // password is empty, gets no 55 but does get its role and an unset block.
            assertTrue(records(c.request(RequestTypes.rqGetUserNodeInfo, user, 0, tags(w -> w.putInt32(1, 8)))).containsKey(55));
            Map<Integer, byte[]> admin = records(c.request(RequestTypes.rqGetUserNodeInfo, TestAgent.ADMIN, 0, tags(w -> w.putInt32(1, 8))));
            assertFalse(admin.containsKey(55), "admin has an empty password");
            assertEquals(1, LittleEndian.getInt(admin.get(38), 0));
            assertEquals(0, admin.get(52)[0]);
        }
    }

    private static double[] sorted(double... ids) {
        // The argument is copied, so the caller's array keeps its order.
        double[] copy = ids.clone();
        java.util.Arrays.sort(copy);
        return copy;
    }

    @Test
    void usersTableIsLookedUpFilteredAndSoftDeleted() throws Throwable {
        // A group node serves as the role id stored in the users table.
        double role = account(4, 0.0, null);
        String ivanov = "ivanov" + System.nanoTime(), petrov = "petrov" + System.nanoTime();
        double ivanovId = Core.generateId(), petrovId = Core.generateId();
        // try-with-resources closes the client first and the fixture last.
        try (UsersTableFixture fixture = new UsersTableFixture(); TestAgent.Client c = new TestAgent.Client("admin", "")) {
            UsersTable users = new UsersTable();
            AdminNotifier.SSHost host = new AdminNotifier.SSHost(TestAgent.ADMIN, 0);
            // ivanov gets the role, and petrov gets role 0.
            users.insertUserEx(null, host, ivanovId, ivanov, role, null);
            users.insertUserEx(null, host, petrovId, petrov, 0, null);

            // Mode 32 looks a user up by the name in tag 4 and returns ids only.
            assertEquals(List.of(ivanovId), ids(c.request(RequestTypes.rqGetUserNodeInfo, 0, 0, tags(w -> {
                w.putInt32(1, 32);
                w.putString(4, ivanov);
            }))));
            // Mode 16 with the role in tag 3 returns the user's record: the id in tag 1, the name
            // in tag 4 as ASCII, and 52 as 0.
            Map<Integer, byte[]> withRole = records(c.request(RequestTypes.rqGetUserNodeInfo, 0, 0, tags(w -> {
                w.putInt32(1, 16);
                w.putDouble(3, role);
            })));
            assertEquals(ivanovId, LittleEndian.getDouble(withRole.get(1), 0));
            assertEquals(ivanov, new String(withRole.get(4), StandardCharsets.US_ASCII));
            assertEquals(0, withRole.get(52)[0]);

            // Mode 64 filters by the column given in tag 6 against the value in tag 7. The lambda
            // is reused for the queries below.
            Tags byRole = w -> {
                w.putInt32(1, 64);
                w.putInt32(6, UsersTableFixture.ROLE);
                w.putDouble(7, role);
            };
            assertEquals(List.of(ivanovId), ids(c.request(RequestTypes.rqGetUserNodeInfo, 0, 0, tags(byRole))));
            // Mode 128 on ivanov removes him from the plain role filter. An empty tag 5 added to
            // the filter still finds him, so the row is only marked and not removed.
            c.request(RequestTypes.rqGetUserNodeInfo, ivanovId, 0, tags(w -> w.putInt32(1, 128)));
            assertEquals(List.of(), ids(c.request(RequestTypes.rqGetUserNodeInfo, 0, 0, tags(byRole))));
            assertEquals(List.of(ivanovId), ids(c.request(RequestTypes.rqGetUserNodeInfo, 0, 0, tags(w -> {
                byRole.write(w);
                w.putEmpty(5);
            }))));
            // Mode 256 brings ivanov back into the plain role filter.
            c.request(RequestTypes.rqGetUserNodeInfo, ivanovId, 0, tags(w -> w.putInt32(1, 256)));
            assertEquals(List.of(ivanovId), ids(c.request(RequestTypes.rqGetUserNodeInfo, 0, 0, tags(byRole))));
        }
    }

    @Test
    void userListSeparatesLockedFromUnlockedAccounts() throws Exception {
        double blocked = account(3, 0.0, w -> w.putBool(52, true));
        try (TestAgent.Client c = new TestAgent.Client("admin", "")) {
            // An empty tag 1 asks for locked accounts and an empty tag 2 for unlocked ones. The
            // asserts check that the two lists exclude each other.
            List<Double> locked = ids(c.request(RequestTypes.rqGetUserListFor, 0, 0, tags(w -> w.putEmpty(1))));
            List<Double> unlocked = ids(c.request(RequestTypes.rqGetUserListFor, 0, 0, tags(w -> w.putEmpty(2))));
            assertTrue(locked.contains(blocked));
            assertFalse(locked.contains(TestAgent.ADMIN));
            assertTrue(unlocked.contains(TestAgent.ADMIN));
            assertFalse(unlocked.contains(blocked));
        }
    }

    @Test
    void temporaryLockAfterFailedLoginsIsReportedAndCleared() throws Exception {
        double user = account(3, 0.0, w -> w.putString(55, "secret"));
        String name = MtdEngine.getNode(user).getName();
        // The server node's content is saved so that the finally block can put it back.
        byte[] old = MtdEngine.serverNode().getContent();
        // With a count of 1, a single failed login is enough to lock the account temporarily.
        TestAgent.setContent(2.0, tags(w -> w.putInt32(6, 1)), null); // ServerNode TAG_FAILED_LOGIN_COUNT
        try (TestAgent.Client c = new TestAgent.Client("admin", "")) {
            // The Client constructor throws when login fails. If login succeeded, the session
            // would be closed at once.
            assertThrows(IOException.class, () -> new TestAgent.Client(name, "wrong").close());
            byte[] get = tags(w -> w.putEmpty(1));
            // An empty tag 1 queries the status, and the first byte of reply tag 2 is 1 while the
            // lock holds. An empty tag 3 clears the lock and already answers 0.
            assertEquals(1, new TaggedReader(c.request(RequestTypes.rqTemporaryLockUserStatus, user, 0, get)).getRaw(2)[0]);
            assertEquals(0, new TaggedReader(c.request(RequestTypes.rqTemporaryLockUserStatus, user, 0, tags(w -> w.putEmpty(3)))).getRaw(2)[0]);
            assertEquals(0, new TaggedReader(c.request(RequestTypes.rqTemporaryLockUserStatus, user, 0, get)).getRaw(2)[0]);
            // Logging in with the right password now succeeds, which shows the lock is gone.
            new TestAgent.Client(name, "secret").close();
        } finally {
            // An empty array is stored when the node had no content before.
            TestAgent.setContent(2.0, old == null ? new byte[0] : old, null);
        }
    }

    @Test
    void solutionDataLimitsAreEmptyWithoutSolutionLicences() throws Exception {
        try (TestAgent.Client c = new TestAgent.Client("admin", "")) {
            // No request body is sent, and the reply is expected to be empty.
            assertEquals(0, c.request(RequestTypes.rqGetSolutionDataLimits, 0, 0, null).length);
        }
    }
}
