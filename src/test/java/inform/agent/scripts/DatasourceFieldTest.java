/*
 * Checks that file and dateTime fields of a table, reached through a server module's datasource,
 * store and return their values. Each test builds a fresh table with table(), which registers the
 * metadata, creates the physical table and inserts row 1. Scripts then prefix open(t) to reach
 * that row, change a field, call module.save() and read it back, often through a newly opened
 * datasource so the value must come from storage.
 */
package inform.agent.scripts;

import static org.junit.jupiter.api.Assertions.*;

import inform.agent.Core;
import inform.agent.TestAgent;

import java.io.File;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.security.MessageDigest;

import org.junit.jupiter.api.Test;

/** Blob-file fields (file storage), date fields, through datasources of a server module */
class DatasourceFieldTest {
    /** a table with the field, created in the metabase DB, with one row (id 1) */
    static long table(String raw, String field) throws Throwable {
        // The caller makes the table name unique; the primary key field always has id 1, so the
        // tested field gets id 2, which shows up in blob paths.
        long t = (long) TestAgent.addTable("{rawName: '" + raw + "'}", "MtdTable.field({id: 1, ident: 'ID', dataType: 'primaryKey'})", field);
        // Metadata alone makes no table: updateTableStructure builds it, and the insert gives
        // every test one row with id 1 to edit.
        TestAgent.runScript("Metadata.updateTableStructure(" + t + ", false); var s = module.createSqlStatement(METADATA_DB);"
                + "s.sql = 'insert into " + raw + " (id) values (1)'; s.execute();");
        return t;
    }

    static String open(long t) {
        // Each script opens its own datasource, so a value read in a later script after
        // module.save() has gone through the database.
        return "var ds = module.createDatasource(" + t + ", " + t + "); ds.open();";
    }

    @Test
    void fileFieldKeepsTheFileInTheStorageUnderItsDigest() throws Throwable {
        String raw = "TS_" + System.nanoTime();
        long t = table(raw, "MtdTable.field({id: 2, ident: 'F', dataType: 'file'})");
        // blobSize is 10, the UTF-8 byte count of 'hello blob', and asString returns the content
        // before saving.
        assertEquals("10 hello blob", TestAgent.runScript("var w = FileSystem.createTextFile('work:/blob-src.txt'); w.write('hello blob'); w.close();"
                + open(t) + "ds.F.loadFromFile('work:/blob-src.txt'); var r = ds.F.blobSize + ' ' + ds.F.asString; module.save(); return r;"));

        // The column holds not the content but a storage path, read here directly by SQL.
        String path = (String) TestAgent.runScript("var s = module.createSqlStatement(METADATA_DB); s.sql = 'select f from " + raw + "';"
                + "s.open(); s.next(); return s.getString(1);");
        String hex = hex(MessageDigest.getInstance("SHA-256").digest("hello blob".getBytes(StandardCharsets.UTF_8)));
        // The expected path is blob:/<table id>/<field id 2>/<first two hex digits of the
        // SHA-256>/<full hex digest>, so equal content gets the same name.
        assertEquals("blob:/" + t + "/2/" + hex.substring(0, 2) + "/" + hex, path);
        // resolvePath maps the blob: path to a real file, whose text must be the stored content.
        assertEquals("hello blob", Files.readString(new File(Core.blobFS.resolvePath(path)).toPath()));

        assertEquals("hello blob|hello blob", TestAgent.runScript(open(t) + "ds.F.saveToFile('work:/blob-out.txt');"
                + "return ds.F.asString + '|' + FileSystem.openTextFile('work:/blob-out.txt').readAll();"));
    }

    @Test
    void fileFieldTakesBinariesAndMovedFiles() throws Throwable {
        long t = table("TS_" + System.nanoTime(), "MtdTable.field({id: 2, ident: 'F', dataType: 'file'})");
        assertEquals("false", TestAgent.runScript("var w = FileSystem.createTextFile('work:/blob-mv.txt'); w.write('moved'); w.close();"
                + open(t) + "ds.F.moveFromFile('work:/blob-mv.txt'); module.save(); return String(FileSystem.isFileExists('work:/blob-mv.txt'));"));
        // Seeking to the end and writing byte 33 appends '!'; the changed binary must be assigned
        // back to the field to be stored.
        assertEquals("moved!", TestAgent.runScript(open(t) + "var b = ds.F.asBinary; b.seek(b.size); b.writeByte(33); ds.F.asBinary = b;"
                + "module.save(); return ds.F.asString;"));
        // A fresh datasource sees 6 bytes: five from 'moved' and the appended one.
        assertEquals("moved! 6", TestAgent.runScript(open(t) + "return ds.F.asString + ' ' + ds.F.blobSize;"));
    }

    @Test
    void dateFieldIsFormattedAndTakesDates() throws Throwable {
        long t = table("TS_" + System.nanoTime(), "MtdTable.field({id: 2, ident: 'D', dataType: 'dateTime', format: 'dd.mm.yyyy hh:nn'})");
        // An empty date field reads as an empty string and as the number 0.
        assertEquals("|0", TestAgent.runScript(open(t) + "return ds.D.asString + '|' + ds.D.asNumber;"));
        // getMonth is zero-based in JavaScript, hence 2024-0-15; the fraction .354166... of
        // asNumber is 8.5 / 24, the 08:30 time of day.
        assertEquals("15.01.2024 08:30|2024-0-15|45306.354166666664", TestAgent.runScript(open(t)
                + "ds.D.asDate = new Date(2024, 0, 15, 8, 30); module.save(); var d = ds.D.asDate;"
                + "return ds.D.asString + '|' + d.getFullYear() + '-' + d.getMonth() + '-' + d.getDate() + '|' + ds.D.asNumber;"));
        // Assigning a string parses it with the field's format; the datasource is recreated before
        // reading, so the value comes from the saved row.
        assertEquals("02.03.2025 17:45", TestAgent.runScript(open(t) + "ds.D.asString = '02.03.2025 17:45'; module.save();"
                + "ds = module.createDatasource(" + t + ", " + t + "); ds.open(); return ds.D.asString;"));
    }

    /**
     * Writes two lower-case hex digits per byte, the form the blob path uses.
     */
    static String hex(byte[] b) {
        StringBuilder s = new StringBuilder();
        for (byte x : b)
            s.append(String.format("%02x", x));
        return s.toString();
    }
}
