/*
 * Compiles DSL text into binary node content through DslRuntime and renders that content back as
 * DSL. For most node kinds roundTrip compiles, renders and compiles again, and requires the two
 * compiled results to be byte-equal, so rendering must keep everything the compiler stores. Every
 * helper uses the one SSHost built in start, so start must run before them. Other tests check node
 * attributes, error messages that give section, line and column, the copy of a form style, and a
 * hand-built replication package rendered as text.
 */
package inform.agent.mtd.obj;

import static org.junit.jupiter.api.Assertions.*;

import inform.adt.LittleEndian;
import inform.adt.taggedio.ByteArrayOutputStream;
import inform.adt.taggedio.TaggedReader;
import inform.adt.taggedio.TaggedWriter;
import inform.agent.TestAgent;
import inform.agent.db.TableDescriptor;
import inform.agent.db.types.DataType;
import inform.agent.mtd.MtdEngine;
import inform.agent.mtd.obj.attr.DAttributes;
import inform.agent.mtd.obj.attr.DBasicAttributes;
import inform.agent.mtd.obj.attr.DSymLinkAttributes;
import inform.agent.mtd.obj.formstyle.DFormStyle;
import inform.agent.scripts.AdminNotifier;
import inform.common.RequestTypes;

import java.nio.charset.StandardCharsets;

import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;

/**
 * The DSL runtime as CompileAssembly and MtdEngine.getRuntimeContent call it, the rendering of content as DSL
 * and the DSL of each kind of node, rendering of a replication package.
 */
class DslRuntimeTest {
    /**
     * Shared by every test. It is built once for TestAgent.ADMIN with node id 0.0, the same 0.0
     * that the helpers pass to DslRuntime.
     */
    static AdminNotifier.SSHost host;

    @BeforeAll
    static void start() throws Exception {
        // The agent is started before the host is created and before any test compiles.
        TestAgent.start();
        host = new AdminNotifier.SSHost(TestAgent.ADMIN, 0.0);
    }

    /** compiles the DSL of a node of the type as CompileAssembly does */
    static byte[] compile(int type, String dsl) throws Exception {
        // The name "test" is the one that shows in compile error messages, as
        // errorsNameSectionLineAndColumn checks.
        return DslRuntime.getContent(host, 0.0, type, "test", dsl);
    }

    /** the DSL text of the content, as GetDSLPresentation renders it */
    static String render(int type, byte[] content) {
        // The argument order differs from compile: here the name comes before the type.
        return DslRuntime.getDslPresentation(host, 0.0, "test", type, content);
    }

    /** compiles the DSL, renders the content as DSL and checks that this text compiles to the same content */
    static String roundTrip(int type, String dsl) throws Exception {
        byte[] content = compile(type, dsl);
        String text = render(type, content);
        // This checks that the second compile matches the first, not that the text matches the
        // input DSL, because rendering changes the spelling, for example single quotes into double
        // quotes. The rendered text is the failure message, so a mismatch prints it.
        assertArrayEquals(content, compile(type, text), text);
        return text;
    }

    /**
     * The sections are delimited by //#region markers. Datasource parameter binds cover a value
     * binding, an own-parameter binding and a field binding. Controls nest through panel, pages
     * and tabShit. Control ids and component ids are separate sequences, so id 1 appears in both.
     */
    static final String FORM = """
            //#region PARAMETERS
            const parameters = [MtdForm.parameter({id: 1, name: 'p1', caption: 'Year', dataType: 'integer', values: [2024]})];
            //#endregion PARAMETERS
            //#region DATAMODEL
            const ds = MtdForm.datasource({id: 1, name: 'ds', tableNode: 100, searchNode: 101,
              parameters: [MtdForm.parameterBind({paramId: 1, dataType: 'integer', valueBinding: {values: [7]}}),
                           MtdForm.parameterBind({paramId: 2, dataType: 'integer', ownParameterBinding: {paramId: 1}})],
              fields: [MtdForm.datasourceField({fieldId: 3}), MtdForm.datasourceField({fieldId: 4, referenceFieldId: 2})]});
            const bu = MtdForm.buildupDatasource({id: 2, name: 'bu', buildup: 400, silentLog: true});
            const datamodel = MtdForm.datamodel({datasources: [ds, bu]});
            //#endregion DATAMODEL
            //#region COMPONENTS
            const launcher = MtdForm.formLauncher({id: 1, name: 'launcher', askParams: false, action: 2,
              parameters: [MtdForm.parameterBind({paramId: 1, dataType: 'integer', fieldBinding: {datasource: 1, field: 3}})]});
            const components = [launcher, MtdForm.popupMenu({id: 2})];
            //#endregion COMPONENTS
            //#region CONTROLS
            const controls = [
              MtdForm.label({id: 1, left: 8, top: 8, right: 100, bottom: 24, caption: 'Name'}),
              MtdForm.edit({id: 2, left: 8, top: 30, right: 200, bottom: 50, name: 'nameEdit', readOnly: true, maxLength: 20,
                datasourceID: 1, datafieldID: 3}),
              MtdForm.panel({id: 3, left: 0, top: 60, right: 300, bottom: 200, caption: 'P', controls: [
                MtdForm.checkBox({id: 4, left: 4, top: 4, right: 80, bottom: 20, caption: 'Active', enabled: false}),
                MtdForm.button({id: 5, left: 4, top: 30, right: 80, bottom: 50, caption: 'OK', onClick: 'ok'})]}),
              MtdForm.pages({id: 6, left: 0, top: 200, right: 400, bottom: 300, controls: [
                MtdForm.tabShit({id: 7, left: 0, top: 20, right: 400, bottom: 300, caption: 'Page', controls: [
                  MtdForm.radioButton({id: 8, left: 4, top: 4, right: 80, bottom: 20, caption: 'R'}),
                  MtdForm.tree({id: 9, left: 100, top: 4, right: 300, bottom: 90})]})]}),
              MtdForm.grid({id: 10, left: 0, top: 300, right: 400, bottom: 400, align: 'bottom',
                columns: [{columnId: 1, datasourceId: 1, dataFieldId: 3, caption: 'Name'}]})
            ];
            //#endregion CONTROLS
            //#region FORM
            const form = MtdForm.form({});
            //#endregion FORM
            //#region CLIENT SCRIPT
            function ok() { return 1; }
            //#endregion CLIENT SCRIPT
            """;

    /**
     * tableAndSearchDslRoundTrip reads these three fields back with TableDescriptor and checks the
     * count, the types, the primary key and the unique index.
     */
    static final String TABLE = """
            //#region TABLE FIELDS
            const fields = [
              MtdTable.field({id: 1, ident: 'ID', dataType: 'primaryKey', primaryKey: true}),
              MtdTable.field({id: 2, ident: 'NAME', caption: 'Name', dataType: 'string', size: 100, notNull: true}),
              MtdTable.field({id: 3, ident: 'DOC', dataType: 'blob', blobText: true, blobSizeFields: [2]})
            ];
            //#endregion TABLE FIELDS
            //#region TABLE INDEXES
            const indexes = [MtdTable.index({name: 'IX_NAME', unique: true, fields: [2], method: 'btree'})];
            //#endregion TABLE INDEXES
            //#region TABLE PROPS
            const table = MtdTable.table({rawName: 'T_SAMPLE', checkReferringIntegrity: true});
            //#endregion TABLE PROPS
            """;

    /**
     * The joined entry 2 (node 124) hangs off the root entry (node 123) through link 1. The second
     * where condition is joined to the first with 'and'.
     */
    static final String SEARCH = """
            //#region PARAMETERS
            const parameters = [MtdSearch.parameter({id: 1, name: 'p', dataType: 'string'})];
            //#endregion PARAMETERS
            //#region SEARCH STRUCTURE
            const search = MtdSearch.search({root: {
              rootEntry: {node: 123, entries: [{id: 2, node: 124, link: 1, join: 'left', returnedFields: [5, 6]}]},
              fields: [{fieldId: 1, aggregativeFunction: 'count'}, {fieldId: 2}],
              where: [{left: {entry: 1, field: 2}, right: {parameter: 1}},
                      {operator: 'and', left: {entry: 2, field: 5}, right: {valueInt: 3}}],
              distinct: true}});
            //#endregion SEARCH STRUCTURE
            //#region SEARCH SCRIPT
            function onSearch() {}
            //#endregion SEARCH SCRIPT
            """;

    /**
     * helper is declared as its own const and then placed in the folder's children. The test
     * expects the rendered text to keep that name and refer to it inside children.
     */
    static final String SERVER_MODULE = """
            //#region SERVER PARAMETERS
            const parameters = [MtdServer.parameter({id: 1, name: 'a', dataType: 'string', values: ['x']})];
            //#endregion SERVER PARAMETERS
            //#region SERVER COMPONENTS
            const ds = MtdServer.datasource({id: 2, name: 'ds', tableNode: 200, searchNode: 300,
              parameters: [MtdServer.parameterBind({paramId: 1, dataType: 'integer', ownParameterBinding: {paramId: 1}})]});
            const helper = MtdServer.module({id: 5, name: 'helper', scriptNode: 77, isolated: true});
            const components = [ds, MtdServer.folder({id: 4, name: 'f', title: 'Folder', children: [helper]})];
            //#endregion SERVER COMPONENTS
            //#region SERVER PROPS
            const serverModule = MtdServer.serverModule({onExecute: 'run', taskMode: 1});
            //#endregion SERVER PROPS
            //#region SERVER SCRIPT
            function run() { return 1; }
            //#endregion SERVER SCRIPT
            """;

    /**
     * Unlike the other kinds, each role section is a plain object literal and not a call to an Mtd
     * factory.
     */
    static final String ROLE = """
            //#region SETTINGS
            const settings = {solutionCode: 'S1'};
            //#endregion SETTINGS
            //#region START
            const start = {};
            //#endregion START
            //#region CONSTANTS
            const constants = [{id: 5, dataType: 'string', values: ['abc']}];
            //#endregion CONSTANTS
            //#region INTERFACE
            const interface = {inheritedSavePerRecord: false, savePerRecord: true};
            //#endregion INTERFACE
            //#region CONNECTION
            const connection = {inheritServerIps: false, serverNames: ['srv1']};
            //#endregion CONNECTION
            """;

    /**
     * A form node holding binary content shows its controls as DSL over the client port; the text compiles back,
     * as MtdEngine.getRuntimeContent compiles a node holding DSL text
     */
    @Test
    void nodeDslPresentationCompilesToTheSameContent() throws Exception {
        // Node type 11 is the kind this class compiles FORM as.
        byte[] content = compile(11, FORM);
        // The nanoTime suffix gives the node a name that differs from any earlier run against the
        // same agent.
        double id = TestAgent.addNode(11, 0.0, "form " + System.nanoTime());
        // Only binary content is stored, with no DSL text, so the server must render the text from
        // the bytes.
        TestAgent.setContent(id, content, null);
        String text;
        // The client logs in as admin with an empty password. The reply to rqGetDSLPresentation is
        // read as UTF-8 text.
        try (TestAgent.Client c = new TestAgent.Client("admin", "")) {
            text = new String(c.request(RequestTypes.rqGetDSLPresentation, id, 0, null), StandardCharsets.UTF_8);
        }
        // Source strings come back in double quotes, the named component becomes a const
        // declaration, and the client script function is copied unchanged.
        for (String s : new String[] { "MtdForm.edit(", "name: \"nameEdit\"", "maxLength: 20", "MtdForm.tabShit(",
                "MtdForm.radioButton(", "caption: \"Active\"", "enabled: false", "const launcher = MtdForm.formLauncher(",
                "searchNode: 101", "referenceFieldId: 2", "silentLog: true", "fieldBinding", "function ok() { return 1; }" })
            assertTrue(text.contains(s), s + " in\n" + text);
        // Same check as roundTrip, but on text that came over the client port.
        assertArrayEquals(content, compile(11, text), text);

        // a node holding DSL text is compiled when its runtime content is asked for
        TestAgent.setContent(id, null, text);
        assertArrayEquals(content, MtdEngine.getRuntimeContent(host, id));
    }

    /** Tables and searches: the rendered DSL compiles back; TableDescriptor reads the compiled table */
    @Test
    void tableAndSearchDslRoundTrip() throws Exception {
        // Node type 12 is the table kind.
        String text = roundTrip(12, TABLE);
        assertTrue(text.contains("blobSizeFields: [2]"), text);
        // TableDescriptor reads the compiled bytes directly, with id 1.0 and name "t".
        TableDescriptor table = new TableDescriptor(1.0, "t", compile(12, TABLE), null);
        assertEquals("T_SAMPLE", table.getRawName());
        assertEquals(3, table.getFields().length);
        // In TABLE, field 2 is declared with dataType 'string' and field 1 with primaryKey: true.
        assertEquals(DataType.STRING, table.getFieldDescriptor(2).getType());
        assertTrue(table.getFieldDescriptor(1).isPrimaryKey());
        // IX_NAME, the only index in TABLE, was declared unique: true.
        assertTrue(table.getIndices().get(0).isUnique());

        // Node type 19 is the search kind.
        text = roundTrip(19, SEARCH);
        assertTrue(text.contains("node: 124") && text.contains("valueInt: 3") && text.contains("function onSearch() {}"), text);
    }

    /** Node attributes compiled as CompileAssembly does; the stored attributes load back */
    @Test
    void attributesDsl() throws Exception {
        // Attributes sit in their own NODE ATTRIBUTES section and are held in a const named
        // attributes.
        String dsl = "//#region NODE ATTRIBUTES\nconst attributes = {scriptName: 'folderX', description: 'a folder',"
                + " action: 'open', imageId: 12, color: 'red', captionStyle: 'bold'};\n//#endregion NODE ATTRIBUTES\n";
        // Node type 0 is used here; the result is cast to DAttributes.
        DAttributes attributes = (DAttributes)DslRuntime.getAttributes(host, 0.0, 0, "test", dsl);
        assertEquals("folderX", attributes.scriptName.getValue());
        assertEquals("a folder", attributes.description.getValue());
        // The compiled attributes are stored through storeTaggedContent, and getAttributesContent
        // must give exactly those bytes.
        ByteArrayOutputStream data = new ByteArrayOutputStream();
        TaggedWriter out = new TaggedWriter(data);
        attributes.storeTaggedContent(out);
        out.flush();
        assertArrayEquals(data.toByteArray(), DslRuntime.getAttributesContent(host, 0.0, 0, "test", dsl));

        // A DBasicAttributes, not the DAttributes that was compiled, loads the bytes, which shows
        // that this class can read the stored tags.
        DBasicAttributes loaded = new DBasicAttributes();
        loaded.loadTaggedContent(new TaggedReader(data.toByteArray()));
        // action is stored as a value and mapped back to its name 'open'.
        assertEquals("open", loaded.action.mapValue(loaded.action.getValue()));
        assertEquals(12, loaded.imageId.getValue());
        // captionStyle 'bold' is stored as 1.
        assertEquals(1, loaded.captionStyle.getValue());
        // This compares against the compiled captionColor and not a literal, so how 'red' is
        // encoded does not matter here; the DSL color property ends up in captionColor.
        assertEquals(attributes.captionColor.getValue(), loaded.captionColor.getValue());

        // With node type 2 and a refNode, getAttributes returns DSymLinkAttributes, so the node
        // type decides which attribute class is built.
        DItem link = DslRuntime.getAttributes(host, 0.0, 2, "test",
                "//#region NODE ATTRIBUTES\nconst attributes = {refNode: 14};\n//#endregion NODE ATTRIBUTES\n");
        assertInstanceOf(DSymLinkAttributes.class, link);
    }

    /** A script module with parameters and named components; the names survive the rendering */
    @Test
    void scriptModuleDslRoundTrip() throws Exception {
        // Node type 24 is the script module kind.
        String text = roundTrip(24, """
                //#region PARAMETERS
                const parameters = [MtdScriptModule.parameter({id: 1, name: 'p', dataType: 'integer'})];
                //#endregion PARAMETERS
                //#region COMPONENTS
                const components = [MtdScriptModule.formLauncher({id: 1, name: 'launcher'}), MtdScriptModule.serverTask({id: 2})];
                //#endregion COMPONENTS
                //#region SCRIPT_MODULE
                const scriptModule = MtdScriptModule.scriptModule({onExecute: 'go'});
                //#endregion SCRIPT_MODULE
                //#region CLIENT SCRIPT
                function go() {}
                //#endregion CLIENT SCRIPT
                """);
        // The component named 'launcher' comes back as a const of that name, and the unnamed
        // serverTask is still rendered.
        assertTrue(text.contains("const launcher = MtdScriptModule.formLauncher(") && text.contains("MtdScriptModule.serverTask("),
                text);
    }

    /** Server module, server table, web and SOAP queries */
    @Test
    void serverModuleTableAndQueriesDslRoundTrip() throws Exception {
        // Node type 47 is the server module kind.
        String text = roundTrip(47, SERVER_MODULE);
        // The children list refers to helper by its const name, on a new line indented eight
        // spaces.
        assertTrue(text.contains("onExecute: \"run\"") && text.contains("const helper = MtdServer.module(")
                && text.contains("children: [\n        helper"), text);
        // %1$s is the region name, %2$s is both the const name and the MtdServer factory, and %3$s
        // holds the properties. For example, "SERVERTABLE PROPS", "serverTable" and "tableNode:
        // 55, onQueryData: 'q'" give const serverTable = MtdServer.serverTable({tableNode: 55,
        // onQueryData: 'q'}).
        String server = """
                //#region SERVER PARAMETERS
                const parameters = [MtdServer.parameter({id: 1, name: 'a', dataType: 'string'})];
                //#endregion SERVER PARAMETERS
                //#region %1$s
                const %2$s = MtdServer.%2$s({%3$s});
                //#endregion %1$s
                //#region SERVER SCRIPT
                function q() {}
                //#endregion SERVER SCRIPT
                """;
        // Node types 48, 56 and 60 are the server table, web query and SOAP query kinds used here.
        assertTrue(roundTrip(48, String.format(server, "SERVERTABLE PROPS", "serverTable", "tableNode: 55, onQueryData: 'q'"))
                .contains("onQueryData: \"q\""));
        assertTrue(roundTrip(56, String.format(server, "WEBQUERY PROPS", "webQuery", "onExecute: 'q', charset: 'utf-8'"))
                .contains("charset: \"utf-8\""));
        assertTrue(roundTrip(60, String.format(server, "SOAPQUERY PROPS", "soapQuery", "onExecute: 'q', protocolVersion: '1.2'"))
                .contains("protocolVersion: \"1.2\""));
    }

    /** A report's controls, written under tag 0x06, load back and render; a row's filter keeps its result format */
    @Test
    void reportDslRoundTrip() throws Exception {
        // Node type 15 is the report kind. The first case is a label inside a band.
        String text = roundTrip(15, "//#region CONTROLS\nconst controls = [MtdReport.band({id: 1, controls: ["
                + "MtdReport.label({id: 2, caption: 'Total'})]})];\n//#endregion CONTROLS\n");
        assertTrue(text.contains("MtdReport.band(") && text.contains("caption: \"Total\""), text);
        // Here the filter sits three levels down, band then table then tableRow, and its
        // resultFormat must survive the round trip.
        text = roundTrip(15, "//#region CONTROLS\nconst controls = [MtdReport.band({id: 1, controls: [MtdReport.table({id: 2, controls: ["
                + "MtdReport.tableRow({id: 3, filter: [{dataFormat: 3, resultFormat: 5}]})]})]})];\n//#endregion CONTROLS\n");
        assertTrue(text.contains("resultFormat: 5"), text);
    }

    /** A run node */
    @Test
    void runNodeDslRoundTrip() throws Exception {
        // Node type 20 is the run node kind.
        String text = roundTrip(20, "//#region RUN_NODE PROPS\nconst runNode = MtdRunNode.runNode({execNode: 42, askParams: false,"
                + " launchInNewForm: true});\n//#endregion RUN_NODE PROPS\n");
        assertTrue(text.contains("execNode: 42") && text.contains("askParams: false"), text);
    }

    /** A job with three triggers and a form style; an unknown property or a syntax error is refused; a copied form style keeps
     * its nested nodes */
    @Test
    void jobAndFormStyleDslRoundTrip() throws Exception {
        // Node type 51 is the job kind. replicaNodeId is the id of a server module node (type 47)
        // created right here, so the job refers to a node that exists.
        String text = roundTrip(51, "//#region JOBS\nconst job = MtdJob.job({replicaNodeId: " + TestAgent.addNode(47, 0.0, "m" + System.nanoTime())
                + ", note: 'n', triggers: [{interval: 0.5, anyDayRun: true, anyMonthRun: true, anyDayOfMonthRun: true, timeIntervals: [{startTime: 0.25, endTime: 0.5}]},"
                + " {lastDayOfMonthRun: true, anyMonthRun: true, anyDayOfMonthRun: true},"
                + " {interval: 1, daysOfWeekRun: 'mon, wed', monthOfYearRun: 'jan, dec', dayOfMonthRun: '1, 31'}]});\n//#endregion JOBS\n");
        assertTrue(text.contains("endTime: 0.5") && text.contains("lastDayOfMonthRun: true"), text);
        // Day, month and day-of-month lists are rendered as hex bitmasks with the list kept in a
        // comment. mon, wed set bits 0 and 2, giving 0x5. jan, dec set bits 0 and 11, giving
        // 0x801. Days 1 and 31 set bits 0 and 30, giving 0x40000001.
        assertTrue(text.contains("daysOfWeekRun: 0x5/*mon, wed*/") && text.contains("monthOfYearRun: 0x801/*jan, dec*/")
                && text.contains("dayOfMonthRun: 0x40000001/*1, 31*/"), text);
        // %s holds the properties of the root style node.
        String style = "//#region FORM STYLES\nconst formStyle = MtdFormStyle.formStyle({rootNode: {%s}});\n//#endregion FORM STYLES\n";
        // Node type 59 is the form style kind.
        text = roundTrip(59, String.format(style, "id: 1, isDefault: true, color: 'red', scrollBar: {navButtonImage: 'none', borderRadius: 3}"));
        assertTrue(text.contains("color: \"red\"") && text.contains("navButtonImage: \"none\"") && text.contains("borderRadius: 3"), text);
        // a copy of a form style keeps the properties of a nested tabs style node
        byte[] tabs = TestAgent.tags(w -> w.putRaw(2, TestAgent.tags(p -> p.putInt32(10, 255))));
        DFormStyle source = new DFormStyle(host);
        // The source style is loaded from hand-built tags, with the nested tabs block under tag
        // 202.
        source.loadTaggedContent(new TaggedReader(TestAgent.tags(w -> { w.putInt32(1, 1036); w.putRaw(202, tabs); })));
        DFormStyle copy = new DFormStyle(host);
        copy.assign(source);
        // Both styles are stored and compared byte for byte, so assign must carry the nested
        // node's properties into the copy.
        assertArrayEquals(TestAgent.tags(source::storeTaggedContent), TestAgent.tags(copy::storeTaggedContent));
        // A misspelled property is refused, and the message names it.
        Exception e = assertThrows(Exception.class, () -> compile(59, String.format(style, "colour: 'red'")));
        assertTrue(e.getMessage().contains("Неизвестное свойство \"colour\""), e.getMessage());
        e = assertThrows(Exception.class, () -> compile(51, "//#region JOBS\nconst job = MtdJob.job({note: 'n',, });\n//#endregion JOBS\n"));
        assertTrue(e.getMessage().contains("(Задание, 1 : "), e.getMessage());
    }

    /** A role with settings, constants, interface and connection */
    @Test
    void roleDslRoundTrip() throws Exception {
        String text = roundTrip(57, ROLE);
        assertTrue(text.contains("solutionCode: \"S1\"") && text.contains("values: [\"abc\"]") && text.contains("savePerRecord: true")
                && text.contains("serverNames: [\"srv1\"]"), text);
    }

    /** An error names the node kind, the section and the line and column in the section, with the cause */
    @Test
    void errorsNameSectionLineAndColumn() {
        Exception e = assertThrows(Exception.class, () -> compile(11,
                "//#region CONTROLS\nconst controls = [\n  MtdForm.label({id: 1,, caption: 'x'})];\n//#endregion CONTROLS\n"));
        // The message gives the node kind and the name passed to compile, then the section, line
        // and column.
        assertTrue(e.getMessage().contains("формы \"[0]test\" (Контролы, 2 : 24)"), e.getMessage());

        e = assertThrows(Exception.class, () -> compile(11,
                "//#region CONTROLS\nconst a = 1;\nconst controls = [MtdForm.label({id: 1, colour: 1})];\n//#endregion CONTROLS\n"));
        assertTrue(e.getMessage().contains("(Контролы, 2 : "), e.getMessage());
        assertTrue(e.getMessage().contains("Неизвестное свойство \"colour\""), e.getMessage());
    }

    /** A replication package shows its settings, source and excluded nodes and remote server as DSL; the tag after
     * the list of nodes included with all children is read */
    @Test
    void replicationPackageRendersAsDsl() throws Exception {
        // The replication content is written by hand and only rendered, with no round trip.
        ByteArrayOutputStream data = new ByteArrayOutputStream();
        TaggedWriter out = new TaggedWriter(data);
        out.putEmpty(1);
        out.putDouble(151, 42.0);
        out.putInt32(7, 0b101);
        // Two ints written as a little-endian array; the expected text lists them as nodeTypes:
        // [11, 12].
        out.putRaw(3, LittleEndian.intArrayToBinary(new int[] { 11, 12 }, 2));
        out.putEmpty(4);
        // 0x97 equals 151, so the same double tag is written three times, with 42, 77 and 88. The
        // expected text shows each value in its own place: nodeId: 42, nodeId: 77 and
        // includeNodes: [88].
        out.putDouble(0x97, 77.0);
        out.putBool(24, true);
        out.putEmpty(0xf);
        out.putString(10, "https://remote");
        out.putEmpty(22);
        out.putDouble(151, 88.0);
        out.putBool(34, true);
        out.flush();
        // Node type 22 is the replication kind.
        String text = render(22, data.toByteArray());
        for (String s : new String[] { "MtdReplication.replication", "nodeId: 42", "childDependency", "includeData",
                "nodeTypes: [11, 12]", "nodeId: 77", "withChildren: true", "serverUrl: \"https://remote\"", "includeNodes: [88]",
                "dataOnly: true" })
            assertTrue(text.contains(s), s + " in\n" + text);
    }
}
