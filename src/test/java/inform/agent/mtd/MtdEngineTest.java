/*
 * Integration tests that run the metadata engine through TestAgent against a live agent and a
 * PostgreSQL database, with connection settings taken from the PGHOST, PGPORT, PGDATABASE, PGUSER
 * and PGPASSWORD environment variables. The agent is started once per class. Helpers add nodes
 * under unique names, run raw SQL on mtd_tree and mtd_tree_log, and run scripts through the agent.
 * Each test builds its own nodes, so the tests share only the agent and the database.
 */
package inform.agent.mtd;

import static org.junit.jupiter.api.Assertions.*;

import inform.adt.InformException;
import inform.agent.TestAgent;
import inform.agent.scripts.AdminNotifier;

import java.nio.charset.StandardCharsets;
import java.sql.Connection;
import java.sql.DriverManager;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.util.ArrayList;
import java.util.List;

import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;

/** The metadata engine: referring tables (JS), background sync, content with history,
 *  runtime content, saves of a locked scheme */
class MtdEngineTest {
    /**
     * Server-module DSL in two regions: the props name onExecute as the entry function, and the
     * script returns 42; the runtime-content test looks for that script text inside the compiled
     * bytes.
     */
    static final String MODULE = "//#region SERVER PROPS\nvar serverModule = MtdServer.serverModule({onExecute: 'onExecute'});\n"
            + "//#endregion SERVER PROPS\n//#region SERVER SCRIPT\nfunction onExecute() {\nreturn 42;\n}\n"
            + "//#endregion SERVER SCRIPT\n";

    /**
     * Runs once before any test in the class, since every test calls into the started agent.
     */
    @BeforeAll
    static void start() throws Exception {
        TestAgent.start();
    }

    /**
     * Appends System.nanoTime() to the node name so repeated runs against the same database get
     * distinct names; returns the new node id.
     */
    static double add(int type, double parent) throws Exception {
        return TestAgent.addNode(type, parent, "node " + System.nanoTime());
    }

    /**
     * Opens a fresh connection on each call; callers close it with try-with-resources.
     */
    static Connection db() throws Exception {
        return DriverManager.getConnection("jdbc:postgresql://" + System.getenv("PGHOST") + ":" + System.getenv("PGPORT") + "/"
                + System.getenv("PGDATABASE"), System.getenv("PGUSER"), System.getenv("PGPASSWORD"));
    }

    /**
     * Binds the parameters in order and returns the count of rows the statement changed.
     */
    static int update(String sql, Object... params) throws Exception {
        try (Connection c = db(); PreparedStatement ps = c.prepareStatement(sql)) {
            // JDBC parameter indexes start at 1, hence i + 1.
            for (int i = 0; i < params.length; i++)
                ps.setObject(i + 1, params[i]);
            return ps.executeUpdate();
        }
    }

    /** the content-change history of a node: log ids and contents, oldest first */
    static List<Object[]> history(double node) throws Exception {
        // Keeps only log rows of the node with op_code 4; ordering by op_time and then id keeps
        // rows with equal times in a fixed oldest-first order.
        try (Connection c = db(); PreparedStatement ps = c.prepareStatement(
                "select id, raw_content, user_id from mtd_tree_log where node_id = ? and op_code = 4 order by op_time, id")) {
            ps.setDouble(1, node);
            List<Object[]> rows = new ArrayList<>();
            try (ResultSet rs = ps.executeQuery()) {
                while (rs.next())
                    rows.add(new Object[] { rs.getDouble(1), rs.getBytes(2), rs.getDouble(3) });
            }
            return rows;
        }
    }

    /**
     * toFixed(0) turns each id into an integer string, and the list is sorted and comma-joined, so
     * the result does not depend on the order the engine returns; a null result gives an empty
     * string.
     */
    static String referringTables(double table) throws Throwable {
        return String.valueOf(TestAgent.runScript("var r = Metadata.getTableFkDependencies(" + (long) table + "), s = [];\n"
                + "if (r != null) for (var i = 0; i < r.length; i++) s.push(Number(r[i]).toFixed(0));\nreturn s.sort().join(',');"));
    }

    @Test
    void referencesToATableAreTheTablesWithDirectoryFieldsPointingToIt() throws Throwable {
        // The same primary-key field definition is reused for all three tables.
        String id = "MtdTable.field({id: 1, ident: 'ID', dataType: 'primaryKey', primaryKey: true})";
        double target = TestAgent.addTable("{rawName: 'T_TARGET_" + System.nanoTime() + "'}", id);
        // A directory field whose reference is the target table's id.
        String ref = "MtdTable.field({id: 2, ident: 'REF', dataType: 'directory', reference: " + (long) target + "})";
        double first = TestAgent.addTable("{rawName: 'T_FIRST_" + System.nanoTime() + "', checkReferringIntegrity: true}", id, ref);
        // With one referring table the result is just its id.
        assertEquals(String.valueOf((long) first), referringTables(target));
        double second = TestAgent.addTable("{rawName: 'T_SECOND_" + System.nanoTime() + "', checkReferringIntegrity: true}", id, ref);
        List<String> both = new ArrayList<>(List.of(String.valueOf((long) first), String.valueOf((long) second)));
        // Java's natural String order is lexical, like JavaScript's default sort, so both sides
        // order ids such as 998 and 1005 the same way ("1005,998").
        both.sort(null);
        assertEquals(String.join(",", both), referringTables(target));
    }

    @Test
    void changesMadeDirectlyInTheTreeTableReachTheCacheAtTheNextSync() throws Exception {
        // The inserted row below takes the id node + 1.
        double node = add(0, 0), created = node + 1;
        // Renames the node directly in mtd_tree, bypassing the engine, and moves mod_attrs_time
        // forward by one second.
        update("update mtd_tree set node_name = 'synced', mod_attrs_time = mod_attrs_time + interval '1 second' where id = ?", node);
        // Copies the node's row under the new id with the name 'synced new' and order_no + 1.
        update("insert into mtd_tree (id, parent_id, node_type, node_name, ident_name, node_description, owner_id, order_no, "
                + "creation_time, mod_attrs_time, mod_content_time, attrs_b64, mod_user_id, repl_id) select ?, parent_id, node_type, "
                + "'synced new', ident_name, node_description, owner_id, order_no + 1, creation_time, mod_attrs_time, mod_content_time, "
                + "attrs_b64, mod_user_id, repl_id from mtd_tree where id = ?", created, node);
        // Polls every 500 ms for up to 75 seconds; on timeout the assertions below still run and
        // fail with the stale name.
        long end = System.currentTimeMillis() + 75000;
        while (!"synced".equals(MtdEngine.getNode(node).getName()) && System.currentTimeMillis() < end)
            Thread.sleep(500);
        assertEquals("synced", MtdEngine.getNode(node).getName());
        // Checked only after the rename is visible, since both direct changes are expected to
        // reach the cache in the same sync.
        assertEquals("synced new", MtdEngine.getNode(created).getName());
    }

    @Test
    void settingContentKeepsEachVersionInTheHistory() throws Exception {
        double node = add(14, 0);
        // Passing bytes with a null DSL text stores binary content.
        TestAgent.setContent(node, new byte[] { 1 }, null);
        TestAgent.setContent(node, new byte[] { 2 }, null);
        assertArrayEquals(new byte[] { 2 }, MtdEngine.getNodeContent(node));
        List<Object[]> versions = history(node);
        // Two saves give exactly two history rows, and the content checks below confirm they are
        // in save order.
        assertEquals(2, versions.size());
        assertArrayEquals(new byte[] { 1 }, (byte[]) versions.get(0)[1]);
        assertArrayEquals(new byte[] { 2 }, (byte[]) versions.get(1)[1]);
        assertEquals(TestAgent.ADMIN, versions.get(1)[2]);

        // Only id and comment are filled; updateNodeHistoryEntry writes the comment onto the log
        // row with that id.
        MetadataNodeReader.NodeHistoryEntry entry = new MetadataNodeReader.NodeHistoryEntry();
        entry.id = (double) versions.get(0)[0];
        entry.comment = "first version";
        MtdEngine.updateNodeHistoryEntry(entry, 0);
        try (Connection c = db(); ResultSet rs = c.createStatement().executeQuery(
                "select entry_comment from mtd_tree_log where id = " + (long) entry.id)) {
            assertTrue(rs.next());
            assertEquals("first version", rs.getString(1));
        }
    }

    @Test
    void runtimeContentIsTheBinaryOrTheCompiledDsl() throws Exception {
        // Type 47 holds the MODULE DSL text and type 14 holds raw bytes.
        double module = add(47, 0), binary = add(14, 0);
        TestAgent.setContent(module, null, MODULE);
        TestAgent.setContent(binary, new byte[] { 7 }, null);
        assertEquals(MODULE, MtdEngine.getNodeDslContent(module));
        // ISO-8859-1 maps each byte to exactly one char, so any byte sequence decodes and
        // contains() can find the script text embedded in the compiled content.
        byte[] compiled = MtdEngine.JNI_getRuntimeNodeContent(module);
        assertTrue(new String(compiled, StandardCharsets.ISO_8859_1).contains("return 42;"));
        // A node holding bytes returns them unchanged as its runtime content; no host is passed.
        assertArrayEquals(new byte[] { 7 }, MtdEngine.getRuntimeContent(null, binary));

        // "onExecute: ;" is a syntax error, so this text cannot compile.
        TestAgent.setContent(module, null, "//#region SERVER PROPS\nvar serverModule = MtdServer.serverModule({onExecute: ;\n"
                + "//#endregion SERVER PROPS\n");
        // Storing the bad text succeeds; the failure surfaces only when runtime content is
        // requested and the DSL is compiled.
        assertThrows(InformException.class, () -> MtdEngine.getRuntimeContent(null, module));
    }

    @Test
    void aLockedSchemeTakesContentOnlyFromTheLockingSession() throws Exception {
        double scheme = add(26, 0);
        // Lock held for session 77.0.
        NodeLock lock = new NodeLock(scheme, 77.0, null);
        assertTrue(MtdEngine.lockScheme(lock));
        try {
            assertTrue(MtdEngine.isSchemeLockes(scheme, 77.0));
            assertEquals(1, MtdEngine.getUsersSchemeEdit(scheme).size());
            // TestAgent.setContent does not save as session 77.0, so the locked scheme refuses it
            // with this message.
            InformException e = assertThrows(InformException.class, () -> TestAgent.setContent(scheme, new byte[] { 1 }, null));
            assertEquals("Узел редактируется другим пользователем", e.getMessage());
            AdminNotifier.SSHost host = new AdminNotifier.SSHost(TestAgent.ADMIN, scheme);
            // The save passes 77.0, the locking session, so it is accepted.
            MtdEngine.setNodeContent(host.getSSContext(), host, scheme, 0, new byte[] { 2 }, null, TestAgent.ADMIN, 77.0, null);
            assertArrayEquals(new byte[] { 2 }, MtdEngine.getNodeContent(scheme));
        }
        finally {
            // Unlocks even when an assertion fails, so the scheme does not stay locked.
            MtdEngine.unlockScheme(lock);
        }
        assertFalse(MtdEngine.isSchemeLockes(scheme, 77.0));
        // With the lock gone, a save from any session is accepted again.
        TestAgent.setContent(scheme, new byte[] { 3 }, null);
        assertArrayEquals(new byte[] { 3 }, MtdEngine.getNodeContent(scheme));
    }
}
