/*
 * Checks that metadata objects round-trip their tagged binary content. DSL text is compiled
 * through the DslRuntimeTest helpers, loaded into a fresh object, stored again, and the bytes are
 * compared. reload is the round trip that each test shares. The tests also check that records the
 * object does not know come back byte for byte, even when they are nested inside a sub-stream.
 * They check as well that writing a property at its default value gives the same bytes as leaving
 * it out.
 */
package inform.agent.mtd.obj;

import static inform.agent.mtd.obj.DslRuntimeTest.compile;
import static inform.agent.mtd.obj.DslRuntimeTest.render;
import static org.junit.jupiter.api.Assertions.*;

import inform.adt.taggedio.ByteArrayOutputStream;
import inform.adt.taggedio.TaggedReader;
import inform.adt.taggedio.TaggedWriter;
import inform.agent.mtd.obj.account.DRole;
import inform.agent.mtd.obj.search.DSearch;
import inform.agent.mtd.obj.ssmodule.DServerModule;
import inform.agent.mtd.obj.table.DTable;

import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;

/**
 * The object model of the metadata content: compiled content loads into a fresh object and is stored again
 * unchanged, unknown tags are kept, default values are not stored.
 */
class ObjectModelTest {
    @BeforeAll
    static void start() throws Exception {
        // The DSL runtime must be started once before any compile or render call in this class.
        DslRuntimeTest.start();
    }

    /** loads the content into the object and stores it again */
    static byte[] reload(DItem object, byte[] content) throws Exception {
        // The caller passes a new instance each time, so state loaded by an earlier round trip
        // cannot leak into the stored bytes.
        object.loadTaggedContent(new TaggedReader(content));
        ByteArrayOutputStream data = new ByteArrayOutputStream();
        TaggedWriter out = new TaggedWriter(data);
        object.storeTaggedContent(out);
        // Flush so that every record written reaches data before toByteArray reads it.
        out.flush();
        return data.toByteArray();
    }

    @Test
    void compiledContentSurvivesLoadAndStore() throws Exception {
        // Each type number given to compile is paired with the object class that loads the
        // resulting bytes.
        byte[] form = compile(11, DslRuntimeTest.FORM);
        assertArrayEquals(form, reload(new DForm(), form));
        byte[] table = compile(12, DslRuntimeTest.TABLE);
        assertArrayEquals(table, reload(new DTable(), table));
        byte[] search = compile(19, DslRuntimeTest.SEARCH);
        assertArrayEquals(search, reload(new DSearch(DslRuntimeTest.host), search));
        byte[] module = compile(47, DslRuntimeTest.SERVER_MODULE);
        assertArrayEquals(module, reload(new DServerModule(), module));
        byte[] role = compile(57, DslRuntimeTest.ROLE);
        assertArrayEquals(role, reload(new DRole(), role));
    }

    @Test
    void unknownTagsAreKept() throws Exception {
        ByteArrayOutputStream data = new ByteArrayOutputStream();
        // Compiled form bytes come first, then a record with tag 99 that the form does not read
        // but must write back in place.
        data.write(compile(11, DslRuntimeTest.FORM));
        TaggedWriter out = new TaggedWriter(data);
        out.putRaw(99, new byte[] { 1, 2, 3 });
        out.flush();
        assertArrayEquals(data.toByteArray(), reload(new DForm(), data.toByteArray()));

        // a tag inside the datamodel stream of a form
        data = new ByteArrayOutputStream();
        out = new TaggedWriter(data);
        out.putEmpty(150);
        out.putEmpty(152);
        out.putRaw(202, new byte[] { 88, 1, 5 });
        out.flush();
        assertArrayEquals(data.toByteArray(), reload(new DForm(), data.toByteArray()));

        // a tag inside the stream of a table field
        ByteArrayOutputStream field = new ByteArrayOutputStream();
        TaggedWriter f = new TaggedWriter(field);
        f.putInt32(1, 7);
        f.putString(2, "CODE");
        f.putRaw(77, new byte[] { 9 });
        f.flush();
        data = new ByteArrayOutputStream();
        out = new TaggedWriter(data);
        out.putString(2, "T_X");
        out.putEmpty(10);
        out.putRaw(202, field);
        out.flush();
        DTable table = new DTable();
        assertArrayEquals(data.toByteArray(), reload(table, data.toByteArray()));
        // Rendering to text shows that the field was really parsed and not only kept as opaque
        // bytes. The ident must appear after the start of the text.
        StringBuilder text = new StringBuilder();
        table.storeTextContent(0, text, 0, false);
        assertTrue(text.indexOf("ident: \"CODE\"") > 0, text.toString());
    }

    @Test
    void defaultValuesAreNotStored() throws Exception {
        // The %s slot takes extra properties, and the empty string gives the plain control.
        String form = "//#region CONTROLS\nconst controls = [MtdForm.edit({id: 1, left: 1, top: 1, right: 50, bottom: 20%s})];\n"
                + "//#endregion CONTROLS\n";
        byte[] plain = compile(11, String.format(form, ""));
        // Listing every property at its default value must give exactly the bytes of the plain
        // control.
        assertArrayEquals(plain, compile(11, String.format(form, ", enabled: true, visible: true, multiLine: false, hint: ''")));
        byte[] changed = compile(11, String.format(form, ", enabled: false"));
        assertFalse(java.util.Arrays.equals(plain, changed));
        // The renderer omits a property at its default and shows one that differs from it.
        assertFalse(render(11, plain).contains("enabled"));
        assertTrue(render(11, changed).contains("enabled: false"));

        // The same rule is checked for table fields: zero size, false notNull, empty format and
        // empty list are not stored.
        String table = "//#region TABLE FIELDS\nconst fields = [MtdTable.field({id: 1, ident: 'A'%s})];\n//#endregion TABLE FIELDS\n";
        assertArrayEquals(compile(12, String.format(table, "")),
                compile(12, String.format(table, ", size: 0, notNull: false, format: '', blobSizeFields: []")));
    }
}
