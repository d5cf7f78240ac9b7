/*
 * Tests metadata requests over the client port, mostly through one admin session opened before all
 * tests. Each test builds its own nodes with add and checks the results through request replies,
 * through the MtdEngine cache, or directly in the PostgreSQL database reached by db. refs builds
 * binary content that references other nodes, so that copying and dependency requests have
 * references to find or rewrite. Tests that change global state, such as Ini.ReadonlyMode or
 * scheme locks, put it back before they end.
 */
package inform.agent.mtd.request;

import static inform.agent.TestAgent.tags;
import static org.junit.jupiter.api.Assertions.*;

import inform.adt.LittleEndian;
import inform.adt.taggedio.TaggedReader;
import inform.adt.taggedio.TaggedWriter;
import inform.agent.Ini;
import inform.agent.TestAgent;
import inform.agent.TestAgent.Tags;
import inform.agent.mtd.MtdEngine;
import inform.agent.mtd.TicketEngine;
import inform.agent.mtd.nodes.Node;
import inform.agent.net.ClientProtocol;
import inform.common.RequestTypes;

import java.io.IOException;
import java.sql.Connection;
import java.sql.DriverManager;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.util.ArrayList;
import java.util.List;

import org.junit.jupiter.api.AfterAll;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;

/** Metadata requests over the client port: add (errors), modify, copy, dependencies, configuration,
 *  tickets, blob mounts, referring tables, DSL presentation, upload of a table's data, restore,
 *  scheme locks */
class NodeRequestsTest {
    /**
     * One admin session shared by all tests, opened in login and closed in logout.
     */
    static TestAgent.Client admin;

    /** binary content that references the nodes (TAG_PHENIX_MTD_SIGNATURE, then TAG_NODE_REF ids) */
    static byte[] refs(double... ids) throws IOException {
        // The ids are written in argument order, so two calls with the same ids give equal bytes.
        return tags(w -> {
            w.putEmpty(150);
            for (double id : ids)
                w.putDouble(151, id);
        });
    }

    static double add(int type, double parent) throws Exception {
        // The nanoTime suffix keeps node names distinct.
        return TestAgent.addNode(type, parent, "node " + System.nanoTime());
    }

    static List<Double> children(double id) throws IOException {
        TaggedReader r = new TaggedReader(admin.request(RequestTypes.rqEnumerateNodeChildren, id, 0, null));
        List<Double> ids = new ArrayList<>();
        while (r.next())
            ids.add(r.getDouble());
        return ids;
    }

    static Connection db() throws Exception {
        // Connection settings come from the PG environment variables, which must name the database
        // the agent uses.
        return DriverManager.getConnection("jdbc:postgresql://" + System.getenv("PGHOST") + ":" + System.getenv("PGPORT") + "/"
                + System.getenv("PGDATABASE"), System.getenv("PGUSER"), System.getenv("PGPASSWORD"));
    }

    @BeforeAll
    static void login() throws Exception {
        admin = new TestAgent.Client("admin", "");
    }

    @AfterAll
    static void logout() throws IOException {
        admin.close();
    }

    @Test
    void addNodeNeedsTheRightOnTheParentAndAWritableAgent() throws Exception {
        String name = "user " + System.nanoTime();
        double user = TestAgent.addNode(3, 0, name);
        // The user gets password "pw" so that it can log in below.
        admin.request(RequestTypes.rqModifyNode, user, 0, tags(w -> w.putString(55, "pw")));
        // Type 0 in tag 2, the root as parent in tag 3, and the name in tag 4.
        byte[] folder = tags(w -> {
            w.putInt32(2, 0);
            w.putDouble(3, 0.0);
            w.putAnsi(4, "folder");
        });
        double parent = add(0, 0);
        // Twelve bytes: the user id as a double at offset 0 and the int 0x80000000 at offset 8,
        // stored as record 5 of parent. After that, the user may not add under parent.
        byte[] readOnly = new byte[12];
        LittleEndian.setDouble(user, readOnly, 0);
        LittleEndian.setInteger(0x80000000, readOnly, 8);
        admin.request(RequestTypes.rqModifyNode, parent, 0, tags(w -> w.putRaw(5, readOnly)));
        try (TestAgent.Client c = new TestAgent.Client(name, "pw")) {
            // The user can still add under the root; only the parent is refused.
            c.request(RequestTypes.rqAddNode, 0, 0, folder);
            IOException e = assertThrows(IOException.class, () -> c.request(RequestTypes.rqAddNode, 0, 0, tags(w -> {
                w.putInt32(2, 0);
                w.putDouble(3, parent);
            })));
            assertTrue(e.getMessage().startsWith("Недостаточно прав для добавления узла"), e.getMessage());
        }
        IOException e = assertThrows(IOException.class,
                () -> admin.request(RequestTypes.rqAddNode, 0, 0, tags(w -> w.putDouble(1, user))));
        assertTrue(e.getMessage().startsWith("Узел с таким id уже существует"), e.getMessage());
        // ReadonlyMode is a static setting. The finally block resets it so that later tests can
        // write.
        Ini.ReadonlyMode = true;
        try {
            e = assertThrows(IOException.class, () -> admin.request(RequestTypes.rqAddNode, 0, 0, folder));
            assertTrue(e.getMessage().startsWith("Агент запущен в режиме только для чтения"), e.getMessage());
        }
        finally {
            Ini.ReadonlyMode = false;
        }
    }

    @Test
    void modifyNodeRenamesAndMovesTheNodeAndNotifiesTheClient() throws Exception {
        double from = add(0, 0), to = add(0, 0), node = add(0, from);
        // The new parent goes in tag 3 and the new name in tag 4.
        admin.request(RequestTypes.rqModifyNode, node, 0, tags(w -> {
            w.putDouble(3, to);
            w.putString(4, "renamed");
        }));
        // Other notifications may arrive first, so the loop skips them until a change notification
        // whose first record, tag 3, carries the node.
        while (true) {
            TaggedReader r = new TaggedReader(admin.notification(ClientProtocol.tagChangeNotification));
            if (r.next() && r.getCurrentTag() == 3) {
                assertEquals(node, r.getDouble());
                break;
            }
        }
        Node n = MtdEngine.getNode(node);
        assertEquals("renamed", n.getName());
        assertEquals(to, n.getParentId());
        assertEquals(List.of(node), children(to));
        assertEquals(List.of(), children(from));
        // to now holds node, so moving to under node would make it its own descendant, and this is
        // refused.
        IOException e = assertThrows(IOException.class,
                () -> admin.request(RequestTypes.rqModifyNode, to, 0, tags(w -> w.putDouble(3, node))));
        assertTrue(e.getMessage().startsWith("Невозможно перенести узел внутрь самого себя"), e.getMessage());
    }

    @Test
    void copyNodeCopiesTheSubtreeWithContentAndRemapsReferences() throws Exception {
        // source has two children, target and referrer. outside lies at the root, outside the
        // copied subtree.
        double source = add(0, 0), target = add(14, source), referrer = add(14, source), outside = add(14, 0);
        TestAgent.setContent(target, new byte[] { 1, 2, 3 }, null);
        TestAgent.setContent(referrer, refs(target, outside), null);
        // Tag 3 puts the copy at the root, and tag 4 names it. The copy's id is the first record
        // of the reply.
        TaggedReader r = new TaggedReader(admin.request(RequestTypes.rqCopyNode, source, 0, tags(w -> {
            w.putDouble(3, 0.0);
            w.putString(4, "copy");
            w.putInt32(22, 0x20);
        })));
        r.next();
        double copy = r.getDouble();
        assertNotEquals(source, copy);
        List<Double> copies = children(copy);
        assertEquals(2, copies.size());
        // This relies on children returning the copies in creation order, target first.
        double targetCopy = copies.get(0), referrerCopy = copies.get(1);
        assertFalse(children(source).contains(targetCopy));
        assertArrayEquals(new byte[] { 1, 2, 3 }, MtdEngine.getNodeContent(targetCopy));
        // The reference to target is rewritten to its copy. The reference to outside is kept,
        // since outside was not copied.
        assertArrayEquals(refs(targetCopy, outside), MtdEngine.getNodeContent(referrerCopy));
    }

    @Test
    void globalDependencyMapsEachNodeToTheNodesItReferences() throws Exception {
        double target = add(14, 0), referrer = add(14, 0);
        TestAgent.setContent(referrer, refs(target), null);
        // Tag 3 restricts the search to node type 14. The reply holds pairs: a node id, then a raw
        // array of the ids it references. The inner next moves to the second record of each pair.
        TaggedReader r = new TaggedReader(admin.request(RequestTypes.rqGetGlobalDependency, 0, 0,
                tags(w -> w.putRaw(3, LittleEndian.intArrayToBinary(new int[] { 14 }, 1)))));
        double[] found = null;
        while (r.next()) {
            double id = r.getDouble();
            r.next();
            if (id == referrer)
                found = LittleEndian.toDoubleArray(r.getRaw());
        }
        assertArrayEquals(new double[] { target }, found);
    }

    @Test
    void getConfigurationReturnsTheUsersSavedConfiguration() throws Exception {
        double node = add(0, 0);
        // The row is inserted straight into the database, under the admin user and with conf_type
        // 7.
        try (Connection c = db();
                PreparedStatement ps = c.prepareStatement(
                        "insert into mtd_conf (id, conf_user, node_id, conf_type, conf_content) values (?, ?, ?, ?, ?)")) {
            ps.setDouble(1, node + 1);
            ps.setDouble(2, TestAgent.ADMIN);
            ps.setDouble(3, node);
            ps.setInt(4, 7);
            ps.setBytes(5, new byte[] { 9, 8, 7 });
            ps.executeUpdate();
        }
        // Type 7 returns the stored bytes. Type 8 has no row and returns an empty reply.
        assertArrayEquals(new byte[] { 9, 8, 7 }, admin.request(RequestTypes.rqGetConfiguration, node, 0, tags(w -> w.putInt32(1, 7))));
        assertArrayEquals(new byte[0], admin.request(RequestTypes.rqGetConfiguration, node, 0, tags(w -> w.putInt32(1, 8))));
    }

    @Test
    void ticketIsIssuedFoundByItsKeyAndDeleted() throws Exception {
        double node = add(0, 0);
        // Asking for the open-node ticket of a node returns its key as the first record.
        TaggedReader r = new TaggedReader(admin.request(RequestTypes.rqGetTickets, 0, 0, tags(w -> {
            w.putDouble(GetTicket.TAG_TICKET_NODE_ID, node);
            w.putInt32(GetTicket.TAG_TICKET_OP_CODE, TicketEngine.OPEN_NODE_CODE);
        })));
        assertTrue(r.next());
        assertEquals(GetTicket.TAG_TICKET_KEY, r.getCurrentTag());
        String key = r.getString();
        // findTicket returns two entries. The second is the issuing user, and the first is what
        // deleteExpireAndObsoleteTickets takes to remove the ticket.
        ArrayList<Double> ticket = TicketEngine.findTicket(node, TicketEngine.OPEN_NODE_CODE, key);
        assertEquals(2, ticket.size());
        assertEquals(TestAgent.ADMIN, ticket.get(1));
        // A wrong key finds nothing.
        assertTrue(TicketEngine.findTicket(node, TicketEngine.OPEN_NODE_CODE, key + "x").isEmpty());
        TicketEngine.deleteExpireAndObsoleteTickets(ticket.get(0));
        assertTrue(TicketEngine.findTicket(node, TicketEngine.OPEN_NODE_CODE, key).isEmpty());

        // Op code 2 gets a fail message instead of a key.
        r = new TaggedReader(admin.request(RequestTypes.rqGetTickets, 0, 0, tags(w -> {
            w.putDouble(GetTicket.TAG_TICKET_NODE_ID, node);
            w.putInt32(GetTicket.TAG_TICKET_OP_CODE, 2);
        })));
        assertTrue(r.next());
        assertEquals(GetTicket.TAG_TICKET_FAIL_MESSAGE, r.getCurrentTag());
    }

    @Test
    void blobFsNamesAreTheMountsOfTheIni() throws Exception {
        TaggedReader r = new TaggedReader(admin.request(RequestTypes.rqGetBlobFSNames, 0, 0, null));
        // The only name is "blob"; a second record would fail the last assert.
        assertTrue(r.next());
        assertEquals("blob", r.getString());
        assertFalse(r.next());
    }

    @Test
    void dslPresentationIsTheStoredTextOrIsRenderedFromBinaryContent() throws Exception {
        String dsl = "//#region SERVER PROPS\nvar serverModule = MtdServer.serverModule({onExecute: 'onExecute'});\n"
                + "//#endregion SERVER PROPS\n//#region SERVER SCRIPT\nfunction onExecute() {\nreturn 42;\n}\n"
                + "//#endregion SERVER SCRIPT\n";
        // text stores the DSL. binary gets only the compiled runtime content of text and no DSL,
        // so the server must render DSL from the binary.
        double text = add(47, 0), binary = add(47, 0);
        TestAgent.setContent(text, null, dsl);
        assertEquals(dsl, new String(admin.request(RequestTypes.rqGetDSLPresentation, text, 0, null), TaggedWriter.UTF8));
        TestAgent.setContent(binary, MtdEngine.getRuntimeContent(null, text), null);
        String rendered = new String(admin.request(RequestTypes.rqGetDSLPresentation, binary, 0, null), TaggedWriter.UTF8);
        assertTrue(rendered.contains("return 42;"), rendered);
        assertTrue(rendered.contains("onExecute"), rendered);
        // A folder (type 0) has no DSL form and is refused.
        IOException e = assertThrows(IOException.class, () -> admin.request(RequestTypes.rqGetDSLPresentation, add(0, 0), 0, null));
        assertTrue(e.getMessage().startsWith("DSL не поддерживается для данного типа узла"), e.getMessage());
    }

    @Test
    void deletedNodeIsRestoredFromItsHistoryLogEntryUnderANewParent() throws Exception {
        double folder = add(0, 0), node = add(14, 0), module = add(47, 0);
        TestAgent.setContent(node, new byte[] { 4, 5 }, null);
        // a server module holds its script as DSL only
        String script = "//#region SERVER SCRIPT\nfunction restored() {}\n//#endregion SERVER SCRIPT\n";
        TestAgent.setContent(module, null, script);
        // For each node, the newest tree log id is read, and then the tree row is deleted directly
        // in the database. The ids are cast to long to put them in the SQL text.
        for (double id : new double[] { node, module }) {
            double logId;
            try (Connection c = db(); ResultSet rs = c.createStatement().executeQuery(
                    "select id from mtd_tree_log where node_id = " + (long) id + " order by id desc")) {
                rs.next();
                logId = rs.getDouble(1);
                c.createStatement().executeUpdate("delete from mtd_tree where id = " + (long) id);
            }
            // The log id is the first argument and the new parent folder the second. The reply
            // gives the restored id, which is the same as before.
            TaggedReader r = new TaggedReader(admin.request(RequestTypes.rqRestoreDeletedNode, logId, folder, null));
            r.next();
            assertEquals(id, r.getDouble());
        }
        // The children are sorted because their order is not part of the check.
        assertEquals(List.of(node, module), children(folder).stream().sorted().toList());
        assertArrayEquals(new byte[] { 4, 5 }, MtdEngine.getNodeContent(node));
        // The module comes back with the DSL script stored in its log entry.
        assertTrue(MtdEngine.getNodeDslContent(module).contains("function restored()"), MtdEngine.getNodeDslContent(module));
        // Log id -1 matches no entry.
        IOException e = assertThrows(IOException.class, () -> admin.request(RequestTypes.rqRestoreDeletedNode, -1, 0, null));
        assertTrue(e.getMessage().startsWith("Запись журнала изменений не найдена"), e.getMessage());
    }

    @Test
    void schemeEditLockIsHeldByOneClientUntilItUnlocksOrDisconnects() throws Exception {
        // A node of type 26. The 77 passed with each lock request comes back under tag 4 of the
        // check reply.
        double scheme = add(26, 0);
        try (TestAgent.Client other = new TestAgent.Client("admin", "")) {
            // The other session takes the lock first and gets true.
            assertArrayEquals(tags(w -> w.putBool(1, true)), other.request(RequestTypes.rqRegSchemeEdit, scheme, 77, null));
            Tags heldByAdmin = w -> {
                w.putDouble(2, TestAgent.ADMIN);
                w.putString(3, "admin");
            };
            // The admin session, with the same user but a different connection, is refused. The
            // reply names the holder's id and name.
            assertArrayEquals(tags(w -> {
                w.putBool(1, false);
                heldByAdmin.write(w);
            }), admin.request(RequestTypes.rqRegSchemeEdit, scheme, 77, null));
            // The check reports the lock, the 77 under tag 4 and the holder.
            assertArrayEquals(tags(w -> {
                w.putBool(1, true);
                w.putDouble(4, 77);
                heldByAdmin.write(w);
            }), admin.request(RequestTypes.rqCheckSchemeEdit, scheme, 77, null));
            // After unlocking, the check answers false. The other session then locks again and
            // disconnects without unlocking.
            other.request(RequestTypes.rqUnregSchemeEdit, scheme, 77, null);
            assertArrayEquals(tags(w -> w.putBool(1, false)), admin.request(RequestTypes.rqCheckSchemeEdit, scheme, 77, null));
            other.request(RequestTypes.rqRegSchemeEdit, scheme, 77, null);
        }
        // The lock is released after the disconnect, so the test polls for up to five seconds.
        for (long end = System.currentTimeMillis() + 5000; MtdEngine.isSchemeLockes(scheme, 77) && System.currentTimeMillis() < end;)
            Thread.sleep(50);
        // The admin can now take the lock. It releases it so that no lock is left behind.
        assertArrayEquals(tags(w -> w.putBool(1, true)), admin.request(RequestTypes.rqRegSchemeEdit, scheme, 77, null));
        admin.request(RequestTypes.rqUnregSchemeEdit, scheme, 77, null);
    }

    @Test
    void tableDirectoryDependenciesAreTheTablesWhoseDirectoryFieldsPointAtTheTable() throws Exception {
        // The same primary key field is used for both tables.
        String id = "MtdTable.field({id: 1, ident: 'ID', dataType: 'primaryKey', primaryKey: true})";
        double target = TestAgent.addTable("{rawName: 'T_RQ_TARGET_" + System.nanoTime() + "'}", id);
        // The referrer's directory field points at target.
        double referrer = TestAgent.addTable("{rawName: 'T_RQ_REF_" + System.nanoTime() + "', checkReferringIntegrity: true}", id,
                "MtdTable.field({id: 2, ident: 'REF', dataType: 'directory', reference: " + (long) target + "})");
        // The reply is exactly one record: the referrer's id.
        assertArrayEquals(tags(w -> w.putDouble(1, referrer)), admin.request(RequestTypes.rqTableDirectoryDependencis, target, 0, null));
        IOException e = assertThrows(IOException.class, () -> admin.request(RequestTypes.rqTableDirectoryDependencis, add(0, 0), 0, null));
        assertTrue(e.getMessage().endsWith("не является таблицей"), e.getMessage());
    }

    @Test
    void uploadReplacesTheRowsOfATableWithAnIndex() throws Throwable {
        String raw = "TU_" + System.nanoTime();
        double table = add(12, 0);
        // Type 12 with two fields, an index on NAME and a raw table name. updateTableStructure
        // creates the physical table before any rows are inserted.
        TestAgent.setContent(table, null, "//#region TABLE FIELDS\nconst fields = [MtdTable.field({id: 1, ident: 'ID', dataType: "
                + "'primaryKey'}), MtdTable.field({id: 2, ident: 'NAME', dataType: 'string', size: 20})];\n//#endregion TABLE FIELDS\n"
                + "//#region TABLE INDEXES\nconst indexes = [MtdTable.index({name: 'IX_" + raw + "', fields: [2]})];\n"
                + "//#endregion TABLE INDEXES\n//#region TABLE PROPS\nconst table = MtdTable.table({rawName: '" + raw + "'});\n"
                + "//#endregion TABLE PROPS\n");
        TestAgent.runScript("Metadata.updateTableStructure(" + (long) table + ", false);");
        try (Connection db = db()) {
            // Existing rows: 1 'old' and 3 'gone'.
            db.createStatement().execute("insert into " + raw + " (id, name) values (1, 'old'), (3, 'gone')");
            // Tag 3 holds the data as row records under tag 2, each with an id in tag 1 and a name
            // in tag 2.
            admin.request(RequestTypes.rqUploadNode, table, 0, tags(w -> {
                w.putEmpty(8);
                w.putRaw(3, tags(d -> {
                    for (double id : new double[] { 1, 2 })
                        d.putRaw(2, tags(row -> {
                            row.putDouble(1, id);
                            row.putString(2, "new");
                        }));
                }));
            }));
            // string_agg joins id and name in id order. "1new,2new" shows that row 3 was dropped
            // and row 1 replaced.
            java.sql.ResultSet r = db.createStatement().executeQuery("select string_agg(id || name, ',' order by id) from " + raw);
            r.next();
            assertEquals("1new,2new", r.getString(1));
        }
    }
}
