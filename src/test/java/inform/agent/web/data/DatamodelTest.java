/*
 * Builds throwaway tables with integer ids, then runs a script that puts their datasources into a
 * Datamodel. It checks that enumerate calls back once per step with each datasource on its current
 * row, and that first() rewinds.
 */
package inform.agent.web.data;

import static org.junit.jupiter.api.Assertions.*;

import inform.agent.TestAgent;

import org.junit.jupiter.api.Test;

/** Enumerating the datasets of a data model row by row (script datasources, as a report row binds them) */
class DatamodelTest {
    /**
     * The nanoTime suffix gives each run a fresh table name, and the table structure is updated
     * before the inserts in the same script.
     */
    static long table(String name, int... ids) throws Throwable {
        String raw = name + System.nanoTime();
        long t = (long) TestAgent.addTable("{rawName: '" + raw + "'}", "MtdTable.field({id: 1, ident: 'ID', dataType: 'primaryKey'})");
        StringBuilder insert = new StringBuilder("Metadata.updateTableStructure(" + t + ", false); var s = module.createSqlStatement(METADATA_DB);");
        for (int id : ids)
            insert.append("s.sql = 'insert into " + raw + " (id) values (" + id + ")'; s.execute();");
        TestAgent.runScript(insert.toString());
        return t;
    }

    @Test
    void callsBackForEachStepOfTheExplicitDatasets() throws Throwable {
        long a = table("TS_A", 1, 2, 3), b = table("TS_B", 10, 20);
        // With a holding 1,2,3 and b holding 10,20 there are three steps, and b.ID is null once b
        // runs out. Adding a twice adds no extra steps. After first(), a is back on its row with
        // ID 1.
        assertEquals("1:10,2:20,3:null|1", String.valueOf(TestAgent.runScript("var a = module.createDatasource(" + a + ", " + a + ");"
                + "var b = module.createDatasource(" + b + ", " + b + "); var dm = new Packages.inform.agent.web.data.Datamodel();"
                + "dm.add(a); dm.add(b); dm.add(a); var r = [];"
                + "dm.enumerate(new Packages.inform.agent.web.data.DatamodelCallback({datamodelStep: function() { r.push(a.ID.value + ':' + b.ID.value); }}));"
                + "dm.first(); return r.join() + '|' + a.ID.value;")));
    }
}
