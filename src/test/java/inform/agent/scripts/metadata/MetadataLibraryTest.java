/*
 * Tests the Metadata script library by creating table and other nodes through TestAgent and
 * running scripts whose answers are joined into one string. That string is compared with an
 * expected value. table wraps addTable, splicing the raw name and extra properties into the
 * definition and returning the id as a long. Node ids are cast to long before they enter script
 * text so they appear as integer literals.
 */
package inform.agent.scripts.metadata;

import static org.junit.jupiter.api.Assertions.*;

import inform.adt.LittleEndian;
import inform.adt.taggedio.ByteArrayOutputStream;
import inform.adt.taggedio.TaggedWriter;
import inform.agent.TestAgent;
import inform.common.RequestTypes;

import java.nio.ByteBuffer;
import java.nio.ByteOrder;

import org.junit.jupiter.api.Test;

/** The Metadata library of server scripts */
class MetadataLibraryTest {
    static String run(String script) throws Throwable {
        return String.valueOf(TestAgent.runScript(script));
    }

    static long table(String raw, String props, String... fields) throws Exception {
        // props is spliced right after the rawName entry, so it must begin with a comma, as in ",
        // checkReferringIntegrity: true".
        return (long) TestAgent.addTable("{rawName: '" + raw + "'" + props + "}", fields);
    }

    @Test
    void readsNodesAndTheirContent() throws Throwable {
        String raw = "TS_" + System.nanoTime();
        long t = table(raw, "", "MtdTable.field({id: 1, ident: 'ID', dataType: 'primaryKey'})");
        long folder = (long) TestAgent.addNode(0, t, "folder");
        // Expected in order: id, type 0, parent t and name. Then the table's content as text
        // contains its rawName, the running module's content is non-empty, and the module is
        // listed among server task nodes. Last, getNodeByID(12345) is expected to return null.
        assertEquals("true,0,true,folder|true|true|true|null", run("var n = Metadata.getNodeByID(" + folder + ");"
                + "return [n.id == " + folder + ", n.type, n.parentId == " + t + ", n.name].join() + '|'"
                + " + (Metadata.getNodeContentAsText(" + t + ", Metadata.getRuntimeNodeContent(" + t + ")).indexOf('rawName: \"" + raw + "\"') > 0) + '|'"
                + " + (Metadata.getRuntimeNodeContent(moduleID).size > 0) + '|'"
                + " + (Metadata.findNodesByType(Metadata.NODE_SERVER_TASK).indexOf(moduleID) >= 0) + '|' + Metadata.getNodeByID(12345);"));
    }

    @Test
    void answersUsersRolesAndAccessMasks() throws Throwable {
        double group = TestAgent.addNode(4, 0.0, "group " + System.nanoTime());
        double user = TestAgent.addNode(3, group, "user" + System.nanoTime());
        double role = TestAgent.addNode(57, 0.0, "role " + System.nanoTime());
        double folder = TestAgent.addNode(0, 0.0, "folder " + System.nanoTime());
        ByteArrayOutputStream b = new ByteArrayOutputStream();
        TaggedWriter w = new TaggedWriter(b);
        // The user's content lists one role id under tag 0x22, which getUserByID reports as the
        // only entry of groups.
        w.putRaw(0x22, LittleEndian.doubleArrayToBinary(new double[] { role }));
        w.flush();
        TestAgent.setContent(user, b.toByteArray(), null);
        // the folder's own ACL: read|write (5) for the group
        b = new ByteArrayOutputStream();
        w = new TaggedWriter(b);
        // Twelve little-endian bytes: the group id as an 8-byte double, then the 4-byte mask.
        w.putRaw(5, ByteBuffer.allocate(12).order(ByteOrder.LITTLE_ENDIAN).putDouble(group).putInt(5).array());
        w.flush();
        // The ACL is written by an admin client request, and try-with-resources closes the client
        // afterwards.
        try (TestAgent.Client c = new TestAgent.Client("admin", "")) {
            c.request(RequestTypes.rqModifyNode, folder, 0, b.toByteArray());
        }
        String u = "" + (long) user, g = "" + (long) group, r = "" + (long) role, f = "" + (long) folder;
        // the user is in the role explicitly and in the group by being its child
        assertEquals("1,true,true,true,false,true,true", run("var n = Metadata.getUserByID(" + u + ");"
                + "return [n.groups.length, n.groups[0] == " + r + ", Metadata.isUserHasRole(" + u + ", " + r + "),"
                + " Metadata.isUserHasRole(" + u + ", " + g + "), Metadata.isUserHasRole(" + u + ", " + f + "),"
                + " Metadata.getUsersWithRole(" + r + ").indexOf(" + u + ") >= 0, Metadata.getUsersWithRole(" + g + ").indexOf(" + u + ") >= 0].join();"));
        // the group's rights reach the user, not a user outside the group; the administrator has all rights
        String other = "" + (long) TestAgent.addNode(3, 0.0, "other" + System.nanoTime());
        // The user gets 5 through the group, the outsider 0, and id 6 gets -1 with all bits set. A
        // mask of 4 lies within 5, so the user qualifies. A mask of 7 also needs bit 2 (5 & 7 = 5,
        // not 7), so the user is left out.
        assertEquals("5,0,-1|true,true,false|true,false", run("var p = Metadata.getUsersWithPermissions(" + f + ", 5);"
                + "return [Metadata.getAccessMask(" + f + ", " + u + "), Metadata.getAccessMask(" + f + ", " + other + "), Metadata.getAccessMask(" + f + ", 6)]"
                + " + '|' + [p.indexOf(" + u + ") >= 0, p.indexOf(6) >= 0, p.indexOf(" + other + ") >= 0]"
                + " + '|' + [Metadata.getUsersWithPermissions(" + f + ", 4).indexOf(" + u + ") >= 0,"
                + " Metadata.getUsersWithPermissions(" + f + ", 7).indexOf(" + u + ") >= 0];"));
    }

    @Test
    void findsReferringTablesAndRepointsTheirReferences() throws Throwable {
        String raw = "TS_" + System.nanoTime();
        long d = table(raw, "", "MtdTable.field({id: 1, ident: 'ID', dataType: 'primaryKey'})");
        long t = table(raw + "R", ", checkReferringIntegrity: true", "MtdTable.field({id: 1, ident: 'ID', dataType: 'primaryKey'})",
                "MtdTable.field({id: 2, ident: 'REF', dataType: 'directory', reference: " + d + "})");
        // Rows refer to 10, 10 and 11. d has one dependent table, t, and replacing 10 with 20
        // changes 2 rows, which the count confirms. With 12345 as the referenced table nothing is
        // replaced.
        assertEquals("1 true 2 2 0", run("Metadata.updateTableStructure(" + t + ", false);"
                + "var s = module.createSqlStatement(METADATA_DB); s.sql = 'insert into " + raw + "R (id, ref) values (?, ?)';"
                + "[[1, 10], [2, 10], [3, 11]].forEach(function(v) { s.setInt(1, v[0]); s.setInt(2, v[1]); s.execute(); }); module.commitTransaction();"
                + "var deps = Metadata.getTableFkDependencies(" + d + "); var n = Metadata.replaceRecordsRefs(" + t + ", 10, 20, " + d + ");"
                + "s.sql = 'select count(*) from " + raw + "R where ref = 20'; s.open(); s.next();"
                + "return [deps.length, deps[0] == " + t + ", n, s.getInt(1), Metadata.replaceRecordsRefs(" + t + ", 11, 20, 12345)].join(' ');"));
    }

    @Test
    void updatesTableStructure() throws Throwable {
        String raw = "TS_" + System.nanoTime();
        String id = "MtdTable.field({id: 1, ident: 'ID', dataType: 'primaryKey'})";
        long t = table(raw, "", id);
        // The first call returns the CREATE it ran and the second returns an empty log, so the
        // joined result ends with '|'.
        assertEquals("CREATE TABLE public." + raw + " (ID DOUBLE PRECISION NOT NULL, PRIMARY KEY (ID))|", run(
                "return Metadata.updateTableStructure(" + t + ", false) + '|' + Metadata.updateTableStructure(" + t + ", false);"));
        // The new content adds the integer field CODE, which the next update must apply to the
        // existing table.
        TestAgent.setContent(t, null, "//#region TABLE FIELDS\nconst fields = [" + id + ", MtdTable.field({id: 2, ident: 'CODE', dataType: 'integer'})];\n"
                + "//#endregion TABLE FIELDS\n//#region TABLE PROPS\nconst table = MtdTable.table({rawName: '" + raw + "'});\n//#endregion TABLE PROPS\n");
        // The ALTER uses the lower-cased raw name, and writing and then reading code 7 shows the
        // column exists.
        assertEquals("ALTER TABLE public." + raw.toLowerCase() + " ADD CODE INTEGER|7", run("var log = Metadata.updateTableStructure(" + t + ", true);"
                + "var s = module.createSqlStatement(METADATA_DB); s.sql = 'insert into " + raw + " (id, code) values (1, 7)'; s.execute();"
                + "s.sql = 'select code from " + raw + "'; s.open(); s.next(); return log + '|' + s.getInt(1);"));
    }

    @Test
    void backsUpOnlyAnH2Metabase() throws Throwable {
        // Each call returns an error text rather than throwing. The metadata database type has no
        // backup method, a name without work:/ is rejected, 'x' is not a valid node id, and one
        // argument is too few.
        assertEquals("Метод резервного копирования не определен для данного типа базы данных!|"
                + "Указано некорректное имя файла для резервной копии!|Указан некорректный идентификатор узла базы данных!|"
                + "Недостаточное количество аргументов!", run("return [Metadata.backupDatabase(METADATA_DB, 'work:/b.zip'),"
                + " Metadata.backupDatabase(METADATA_DB, 'b.zip'), Metadata.backupDatabase('x', 'work:/b.zip'), Metadata.backupDatabase(2)].join('|');"));
    }
}
