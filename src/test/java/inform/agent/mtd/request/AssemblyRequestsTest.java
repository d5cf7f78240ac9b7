/*
 * Tests assembly requests over the client port with one admin session opened before all tests and
 * closed after them. compile sends a single server module node to CompileAssembly in two chunks
 * and returns the reply records by tag. The enabling test packs those records into an .a2 file
 * that the agent then loads. state reads GetAssembliesState and condenses the entry of the test
 * assembly into one line for easy comparison. The override test checks that nodes uploaded by one
 * session stay invisible to another.
 */
package inform.agent.mtd.request;

import static inform.agent.TestAgent.tags;
import static org.junit.jupiter.api.Assertions.*;

import inform.adt.LittleEndian;
import inform.adt.Strings;
import inform.adt.taggedio.TaggedReader;
import inform.adt.taggedio.TaggedWriter;
import inform.agent.TestAgent;
import inform.agent.mtd.MtdEngine;
import inform.agent.mtd.nodes.Node;
import inform.common.RequestTypes;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.security.MessageDigest;
import java.util.HashMap;
import java.util.Map;
import java.util.Set;
import java.util.zip.ZipEntry;
import java.util.zip.ZipOutputStream;

import org.junit.jupiter.api.AfterAll;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;

/** Assemblies over the client port: export, compile, state, enabling `.a2` files, overridden nodes */
class AssemblyRequestsTest {
    /**
     * A server module whose onExecute returns 42. It is exported, compiled into an assembly, and
     * uploaded as an overridden file.
     */
    static final String MODULE = "//#region SERVER PROPS\nvar serverModule = MtdServer.serverModule({onExecute: 'onExecute'});\n"
            + "//#endregion SERVER PROPS\n//#region SERVER SCRIPT\nfunction onExecute() {\nreturn 42;\n}\n"
            + "//#endregion SERVER SCRIPT\n";
    static TestAgent.Client admin;

    @BeforeAll
    static void login() throws Exception {
        admin = new TestAgent.Client("admin", "");
    }

    @AfterAll
    static void logout() throws IOException {
        admin.close();
    }

    /** the records of a result, by tag (the last one of each tag) */
    static Map<Integer, byte[]> records(byte[] result) throws IOException {
        Map<Integer, byte[]> map = new HashMap<>();
        TaggedReader r = new TaggedReader(result);
        while (r.next())
            map.put(r.getCurrentTag(), r.getRaw());
        return map;
    }

    /** CompileAssembly of one server module node, its record and its end sent in separate chunks */
    static Map<Integer, byte[]> compile(double id, String dsl, String attributesDsl) throws IOException {
        // The stamp 45000.5 comes back in tag 8 of the compiled node record. The attribute DSL is
        // optional and is sent only when given.
        byte[] node = tags(w -> {
            w.putDouble(CompileAssembly.TAG_ASSEMBLY_COMPILE_STAMP, 45000.5);
            w.putDouble(CompileAssembly.TAG_ASSEMBLY_COMPILE_NODE_ID, id);
            w.putInt32(CompileAssembly.TAG_ASSEMBLY_COMPILE_NODE_TYPE, 47);
            w.putDouble(CompileAssembly.TAG_ASSEMBLY_COMPILE_NODE_PARENT_ID, 0.0);
            w.putString(CompileAssembly.TAG_ASSEMBLY_COMPILE_NODE_TITLE, "assembly module");
            w.putInt32(CompileAssembly.TAG_ASSEMBLY_COMPILE_NODE_ORDER_NO, 5);
            w.putString(CompileAssembly.TAG_ASSEMBLY_COMPILE_CONTENT_DSL, dsl);
            if (attributesDsl != null)
                w.putString(CompileAssembly.TAG_ASSEMBLY_COMPILE_ATTR_DSL, attributesDsl);
        });
        // The end markers travel in a second chunk, so the server must join the request across
        // chunks.
        byte[] end = tags(w -> {
            w.putEmpty(CompileAssembly.TAG_ASSEMBLY_COMPILE_END_NODE);
            w.putEmpty(CompileAssembly.TAG_ASSEMBLY_COMPILE_END);
        });
        return records(admin.requestChunked(RequestTypes.rqCompileAssembly, 0, 0, node, end));
    }

    static String text(byte[] data) {
        return new String(data, StandardCharsets.UTF_8);
    }

    /** GetAssembliesState of the test assembly: name, version, title, state and whether it has an enabling time */
    static String state() throws IOException {
        // Each assembly starts with a tag 1 name. b is created on the name "tmeta" and collects
        // tags 2 and 3 as strings, tag 4 as an int and tag 5 as "enabled", until the next tag 1.
        // If tmeta is absent, String.valueOf gives "null". Example: "tmeta 1.2.3 Test assembly 1
        // enabled".
        TaggedReader r = new TaggedReader(admin.request(RequestTypes.rqGetAssembliesState, 0, 0, null));
        StringBuilder b = null;
        while (r.next()) {
            int tag = r.getCurrentTag();
            if (tag == 1) {
                if (b != null)
                    break;
                if (r.getString().equals("tmeta"))
                    b = new StringBuilder("tmeta");
            }
            else if (b != null && (tag == 2 || tag == 3))
                b.append(' ').append(r.getString());
            else if (b != null && tag == 4)
                b.append(' ').append(r.getInt());
            else if (b != null && tag == 5)
                b.append(" enabled");
        }
        return String.valueOf(b);
    }

    @Test
    void exportAssemblyGivesTheOrderAttributesAndDslOfANode() throws Exception {
        String name = "exported " + System.nanoTime();
        // A server module (type 47) and a folder (type 0) with related names.
        double module = TestAgent.addNode(47, 0, name), folder = TestAgent.addNode(0, 0, name + " folder");
        TestAgent.setContent(module, null, MODULE);
        Map<Integer, byte[]> m = records(admin.request(RequestTypes.rqExportAssembly, module, 0, null));
        Node node = MtdEngine.getNode(module);
        // Export records: 5 is the order number as an int, 2 the full DSL (attributes region
        // followed by the stored DSL), 4 the attributes text, and 1 a description with type and
        // caption.
        assertEquals(node.getOrderNo(), LittleEndian.getInt(m.get(5), 0));
        String dsl = text(m.get(2));
        assertTrue(dsl.startsWith("//#region NODE ATTRIBUTES\n"), dsl);
        assertTrue(dsl.endsWith(MODULE), dsl);
        assertTrue(text(m.get(4)).contains("orderNo: " + node.getOrderNo()));
        assertTrue(text(m.get(1)).contains("type: \"serverTask\""), text(m.get(1)));
        assertTrue(text(m.get(1)).contains("caption: \"" + name + "\""), text(m.get(1)));

        Map<Integer, byte[]> f = records(admin.request(RequestTypes.rqExportAssembly, folder, 0, null));
        // A folder has no content, so its export holds only records 1 and 5.
        assertEquals(Set.of(1, 5), f.keySet());
        assertTrue(text(f.get(1)).contains("type: \"folder\""), text(f.get(1)));
    }

    @Test
    void compileAssemblyReturnsTheCompiledRecordHashAndContent() throws Exception {
        // Each test uses its own high id range (1e15, 2e15, 3e15) plus up to 999999, so the tests'
        // ids do not collide.
        double id = 1e15 + System.nanoTime() % 1000000;
        Map<Integer, byte[]> result = compile(id, MODULE,
                "//#region NODE ATTRIBUTES\nconst attributes = { scriptName: \"asmModule\", description: \"compiled\" };\n//#endregion NODE ATTRIBUTES\n");
        byte[] content = result.get(CompileAssembly.TAG_ASSEMBLY_COMPILE_RESULT_CONTENT);
        // ISO-8859-1 maps each byte to one char, so the search works on binary content.
        assertTrue(new String(content, StandardCharsets.ISO_8859_1).contains("return 42;"));
        // The hash is the hex SHA-256 of the returned content. The server gives it as ASCII and
        // repeats it in tag 11 of the node record.
        String hash = Strings.bytes2hex(MessageDigest.getInstance("SHA-256").digest(content));
        assertEquals(hash, new String(result.get(CompileAssembly.TAG_ASSEMBLY_COMPILE_CONTENT_HASH), StandardCharsets.US_ASCII));
        // get(n) moves the reader to tag n, so the node record is read in tag order. Tags 7, 9 and
        // 10 are stepped over unchecked.
        TaggedReader node = new TaggedReader(result.get(CompileAssembly.TAG_ASSEMBLY_COMPILE_RESULT_NODE));
        assertEquals(id, node.getDouble(1));
        assertEquals(47, node.getInt(2));
        assertEquals(0.0, node.getDouble(3));
        node.get(4);
        assertEquals("assembly module", node.getString());
        node.get(5);
        assertEquals("asmModule", node.getString());
        node.get(6);
        assertEquals("compiled", node.getString());
        node.get(7);
        node.get(8);
        assertEquals(45000.5, node.getDouble());
        node.get(9);
        node.get(10);
        node.get(11);
        assertEquals(hash, node.getString());
    }

    @Test
    void enabledAssemblyLayersItsNodesIntoTheCacheAndReportsItsState() throws Exception {
        double id = 2e15 + System.nanoTime() % 1000000;
        Map<Integer, byte[]> compiled = compile(id, MODULE, null);
        String hash = new String(compiled.get(CompileAssembly.TAG_ASSEMBLY_COMPILE_CONTENT_HASH), StandardCharsets.US_ASCII);
        // The .a2 file is a zip named tmeta-1.2.3 with three entries: the title, a nodes stream
        // with the compiled node as record 1, and the content under its hash.
        File folder = new File(TestAgent.home, "updates/assembly");
        folder.mkdirs();
        try (ZipOutputStream zip = new ZipOutputStream(new FileOutputStream(new File(folder, "tmeta-1.2.3.a2")))) {
            zip.putNextEntry(new ZipEntry("name"));
            zip.write("Test assembly".getBytes(StandardCharsets.UTF_8));
            zip.putNextEntry(new ZipEntry("nodes"));
            zip.write(tags(w -> w.putRaw(1, compiled.get(CompileAssembly.TAG_ASSEMBLY_COMPILE_RESULT_NODE))));
            zip.putNextEntry(new ZipEntry("contents/" + hash));
            zip.write(compiled.get(CompileAssembly.TAG_ASSEMBLY_COMPILE_RESULT_CONTENT));
        }
        try {
            // Listing the assembly in node 14's ASSEMBLIES region enables it. The finally block
            // empties the list again, even when an assert fails.
            TestAgent.setContent(14.0, null, "//#region ASSEMBLIES\nvar assemblies = [\"tmeta-1.2.3\"];\n//#endregion ASSEMBLIES\n");
            Node node = MtdEngine.getNode(id);
            assertNotNull(node);
            assertTrue(node.isAssembly());
            // The node's runtime content is the compiled content read from the zip.
            assertArrayEquals(compiled.get(CompileAssembly.TAG_ASSEMBLY_COMPILE_RESULT_CONTENT), MtdEngine.getRuntimeContent(null, id));
            assertEquals("tmeta 1.2.3 Test assembly 1 enabled", state());
        }
        finally {
            TestAgent.setContent(14.0, null, "//#region ASSEMBLIES\nvar assemblies = [];\n//#endregion ASSEMBLIES\n");
        }
        // After disabling, the node is gone, and the state shows 0 with no enabling time.
        assertNull(MtdEngine.getNode(id));
        assertEquals("tmeta 1.2.3 Test assembly 0", state());
    }

    @Test
    void overriddenNodesAreSeenOnlyByTheClientThatUploadedThem() throws Exception {
        double id = 3e15 + System.nanoTime() % 1000000;
        // The SHA-256 of the DSL text identifies the file in the sync cache.
        byte[] hash = MessageDigest.getInstance("SHA-256").digest(MODULE.getBytes(StandardCharsets.UTF_8));
        // This chunk asks whether the server is missing the file stored under this hash and path.
        byte[] check = tags(w -> {
            w.putRaw(UploadOverriddenNodes.TAG_ASSEMBLY_SYNC_CACHE_FILE_HASH, hash);
            w.putRaw(UploadOverriddenNodes.TAG_ASSEMBLY_SYNC_CACHE_FILE_PATH, "module.js".getBytes(StandardCharsets.UTF_8));
            w.putEmpty(UploadOverriddenNodes.TAG_ASSEMBLY_SYNC_CACHE_FILE_CHECK_MISSING);
        });
        byte[] end = tags(w -> w.putEmpty(UploadOverriddenNodes.TAG_ASSEMBLY_SYNC_CACHE_END));
        try (TestAgent.Client developer = new TestAgent.Client("admin", "")) {
            // The first exchange only asks, and the reply names module.js as missing.
            TaggedReader missing = new TaggedReader(developer.requestChunked(RequestTypes.rqUploadOverriddenNodes, 0, 0, check, end));
            assertEquals("module.js", new String(missing.getRaw(UploadOverriddenNodes.TAG_ASSEMBLY_SYNC_CACHE_FILE_PATH), StandardCharsets.UTF_8));
            // The file chunk supplies the DSL for the hash. The node chunk points the node's
            // content at that same hash.
            byte[] file = tags(w -> {
                w.putRaw(UploadOverriddenNodes.TAG_ASSEMBLY_SYNC_CACHE_FILE_HASH, hash);
                w.putRaw(UploadOverriddenNodes.TAG_ASSEMBLY_SYNC_CACHE_FILE_DSL, MODULE.getBytes(StandardCharsets.UTF_8));
            });
            byte[] node = tags(w -> {
                w.putDouble(UploadOverriddenNodes.TAG_ASSEMBLY_SYNC_CACHE_NODE_ID, id);
                w.putInt32(UploadOverriddenNodes.TAG_ASSEMBLY_SYNC_CACHE_NODE_TYPE, 47);
                w.putDouble(UploadOverriddenNodes.TAG_ASSEMBLY_SYNC_CACHE_NODE_PARENT_ID, 0.0);
                w.putString(UploadOverriddenNodes.TAG_ASSEMBLY_SYNC_CACHE_NODE_TITLE, "overridden");
                w.putRaw(UploadOverriddenNodes.TAG_ASSEMBLY_SYNC_CACHE_NODE_CONTENT, hash);
                w.putEmpty(UploadOverriddenNodes.TAG_ASSEMBLY_SYNC_CACHE_END_NODE);
            });
            // The second exchange sends the file before the check, so nothing is missing and the
            // reply is empty.
            assertArrayEquals(new byte[0], developer.requestChunked(RequestTypes.rqUploadOverriddenNodes, 0, 0, file, check, node, end));
            // The uploading session sees the module's DSL, while the shared admin session, a
            // separate connection, is told the node is not found.
            assertEquals(MODULE, text(developer.request(RequestTypes.rqGetDSLPresentation, id, 0, null)));
            IOException e = assertThrows(IOException.class, () -> admin.request(RequestTypes.rqGetDSLPresentation, id, 0, null));
            assertTrue(e.getMessage().contains("не найден"), e.getMessage());
        }
    }
}
