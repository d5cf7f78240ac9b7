/*
 * Runs server modules and scripts through TestAgent against the metadata database and checks what
 * they return and what they leave in the database. The tests cover parameter overrides, a missing
 * onExecute handler, leaving the script context after a run on the caller's connections, commit
 * and rollback inside a run, out parameters, unsaved datasource changes, and overriding database
 * settings. Tables and functions get names from uniqueName so that runs do not clash on a shared
 * database.
 */
package inform.agent.scripts;

import static org.junit.jupiter.api.Assertions.*;

import inform.adt.InformException;
import inform.adt.taggedio.ByteArrayOutputStream;
import inform.adt.taggedio.TaggedWriter;
import inform.agent.TestAgent;
import inform.agent.db.connect.ConnectionManager;

import org.junit.jupiter.api.Test;
import org.mozilla.javascript.Context;

/** Run a server module, databases from a module: SQL, stored procedures, transactions, datasources, DB override */
class ServerModuleTest {
    /**
     * run returns p1 times 2, so with the default value 5 the module returns 10.
     */
    static final String MODULE = "//#region SERVER PARAMETERS\n"
            + "const parameters = [MtdServer.parameter({id: 1, name: 'p1', dataType: 'integer', values: [5]})];\n"
            + "//#endregion SERVER PARAMETERS\n"
            + "//#region SERVER PROPS\nvar serverModule = MtdServer.serverModule({onExecute: 'run'});\n//#endregion SERVER PROPS\n"
            + "//#region SERVER SCRIPT\nfunction run() { return parameters.p1.value * 2; }\n//#endregion SERVER SCRIPT\n";

    static String uniqueName() {
        // The nanoTime suffix keeps each created table or function name unique.
        return "TS_" + System.nanoTime();
    }

    @Test
    void moduleTakesParametersAndReturnsItsResult() throws Throwable {
        // A null parameter block keeps the default, and the numeric result comes back as the
        // Double 10.0.
        assertEquals(10.0, TestAgent.runModule(MODULE, null));
        ByteArrayOutputStream b = new ByteArrayOutputStream();
        TaggedWriter w = new TaggedWriter(b);
        // The run with these tags returns 14, that is 7 * 2, in place of the default 5.
        w.putInt32(0x02, 1);
        w.putInt32(0x0a, 7);
        w.flush();
        assertEquals(14.0, TestAgent.runModule(MODULE, b.toByteArray()));
    }

    @Test
    void moduleWithoutHandlerIsRefused() {
        // Replacing the props with {} leaves onExecute unassigned.
        InformException e = assertThrows(InformException.class, () -> TestAgent.runModule(MODULE.replace("{onExecute: 'run'}", "{}"), null));
        assertTrue(e.getMessage().startsWith("Не назначен обработчик события onExecute"), e.getMessage());
    }

    /** A module run on its caller's connections leaves no script context on the thread */
    @Test
    void moduleOnCallersConnectionsExitsItsContext() throws Throwable {
        TestAgent.start();
        double id = TestAgent.addNode(47, 0.0, "module " + System.nanoTime());
        TestAgent.setContent(id, null, MODULE);
        AdminNotifier.SSHost host = new AdminNotifier.SSHost(TestAgent.ADMIN, id);
        // The connections are captured for the host and released in finally, even when execute
        // throws.
        ConnectionManager manager = ConnectionManager.capture(0, host, "test");
        try {
            assertEquals(10.0, ServerScriptExecutor.execute(host.getSSContext(), 0, id, null, host, manager, null));
        } finally {
            manager.release();
        }
        // Rhino's Context.getCurrentContext returns null when no context is entered on this
        // thread.
        assertNull(Context.getCurrentContext());
    }

    @Test
    void sqlCommitsRollsBackAndCommitsAtTheEnd() throws Throwable {
        String t = uniqueName();
        // Row 1 is committed, row 9 is rolled back and row 2 is inserted after that, so the select
        // sees "1,2".
        assertEquals("1,2", TestAgent.runScript("var s = module.createSqlStatement(METADATA_DB);"
                + "s.sql = 'create table " + t + " (id integer, name varchar(20))'; s.execute();"
                + "s.sql = 'insert into " + t + " values (?, ?)'; s.setInt(1, 1); s.setString(2, 'one'); s.execute();"
                + "module.commitTransaction();"
                + "s.sql = 'insert into " + t + " values (9, null)'; s.execute(); module.rollbackTransaction();"
                + "s.sql = 'insert into " + t + " values (2, null)'; s.execute();"
                + "s.sql = 'select id from " + t + " order by id'; s.open(); var r = []; while (s.next()) r.push(s.getInt('id')); return r.join();"));
        // the run commits what the module did not roll back
        assertEquals("one:null", TestAgent.runScript("var s = module.createSqlStatement(METADATA_DB);"
                + "s.sql = 'select name from " + t + " where id = ? or id = ? order by id'; s.setInt(1, 1); s.setInt(2, 2); s.open();"
                + "var r = []; while (s.next()) r.push(String(s.getString(1))); return r.join(':');"));
    }

    @Test
    void callableStatementReturnsOutParameters() throws Throwable {
        String f = uniqueName();
        // The plpgsql function sets out parameter b to a * 2, so 21 gives 42. The call uses the
        // JDBC {call ...} escape with one in and one registered out parameter.
        assertEquals(42, ((Number) TestAgent.runScript("var s = module.createSqlStatement(METADATA_DB);"
                + "s.sql = 'create function " + f + "(a integer, out b integer) as $$ begin b := a * 2; end $$ language plpgsql'; s.execute();"
                + "var c = module.createCallableStatement(METADATA_DB); c.sql = '{call " + f + "(?, ?)}';"
                + "c.setInt(1, 21); c.registerOutInt(2); c.execute(); return c.getInt(2);")).intValue());
    }

    @Test
    void datasourceChangesMustBeSavedBeforeTheEnd() throws Throwable {
        String raw = uniqueName();
        double id = TestAgent.addTable("{rawName: '" + raw + "'}", "MtdTable.field({id: 1, ident: 'ID', dataType: 'primaryKey'})",
                "MtdTable.field({id: 2, ident: 'NAME', dataType: 'string', size: 40})");
        // The node id is cast to long so that it appears in the script as an integer literal.
        long t = (long) id;
        // updateTableStructure creates the physical table before the insert uses it.
        TestAgent.runScript("Metadata.updateTableStructure(" + t + ", false); var s = module.createSqlStatement(METADATA_DB);"
                + "s.sql = \"insert into " + raw + " (id, name) values (1, 'one')\"; s.execute();");

        // Changing a field without saving fails at the end of the run, and the message ends with
        // the table id.
        InformException e = assertThrows(InformException.class, () -> TestAgent.runScript(
                "var ds = module.createDatasource(" + t + ", " + t + "); ds.open(); ds.NAME.value = 'uno';"));
        assertTrue(e.getMessage().startsWith("Имеются несохраненные модификации в модуле"), e.getMessage());
        assertTrue(e.getMessage().endsWith(" в таблице " + t), e.getMessage());

        // With module.save the change is kept, and the run returns the old value "one".
        assertEquals("one", TestAgent.runScript("var ds = module.createDatasource(" + t + ", " + t + "); ds.open();"
                + "var old = ds.NAME.value; ds.NAME.value = 'uno'; module.save(); return old;"));
        // The next run reads the saved row as "1:uno", through both field access paths.
        assertEquals("1:uno", TestAgent.runScript("var ds = module.createDatasource(" + t + ", " + t + "); ds.open();"
                + "var r = []; while (!ds.eof) { r.push(ds.ID.value + ':' + ds.getFieldByName('NAME').value); ds.next(); } return r.join();"));
    }

    @Test
    void overriddenDatabaseIsUsedByStatements() throws Throwable {
        String db = System.getenv("PGDATABASE") == null ? "agent" : System.getenv("PGDATABASE");
        // Each connection value comes from its PG environment variable or falls back to the
        // default in env.
        String settings = "type: 8, server: '//" + env("PGHOST", "127.0.0.1") + ":" + env("PGPORT", "54329") + "/" + db + "', scheme: '"
                + env("PGUSER", "agent") + "'";
        // Settings are overridden under id 777, and a statement on 777 returns current_database(),
        // which must be the configured database name.
        assertEquals(db, TestAgent.runScript("module.overrideDatabaseSettings(777, {" + settings + ", password: '" + env("PGPASSWORD", "agent")
                + "'}); var s = module.createSqlStatement(777); s.sql = 'select current_database()'; s.open(); s.next(); return s.getString(1);"));
        // The same settings without a password are refused.
        Throwable e = assertThrows(Throwable.class, () -> TestAgent.runScript("module.overrideDatabaseSettings(777, {" + settings + "});"));
        assertTrue(e.getMessage().contains("незадана настройка подключения password"), e.getMessage());
    }

    static String env(String name, String def) {
        String v = System.getenv(name);
        // An empty variable counts as unset and gives the default.
        return v == null || v.isEmpty() ? def : v;
    }
}
