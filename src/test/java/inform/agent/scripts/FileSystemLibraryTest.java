/*
 * Exercises the FileSystem script library on the work mount point: creating, copying, renaming and
 * deleting files and folders, text files in several codepages, binary files, directory listing and
 * walking, zip and gzip archives, and zip archives held in blob and file fields. Each test takes a
 * unique folder name from dir() and creates the folder itself. It then runs scripts through
 * TestAgent and compares the joined results they return. Failing operations are checked with
 * assertError, which matches only a fragment of the thrown message.
 */
package inform.agent.scripts;

import static org.junit.jupiter.api.Assertions.*;

import inform.agent.TestAgent;

import java.io.File;
import java.nio.charset.Charset;
import java.nio.file.Files;

import org.junit.jupiter.api.Test;

/** The FileSystem library of server scripts, on the mount point "work" (TestAgent.home) */
class FileSystemLibraryTest {
    /**
     * The folder is not created here; each script that uses the path starts with
     * makeDirectoryPath.
     */
    static String dir(String name) throws Exception {
        TestAgent.start();
        String d = "work:/" + name + System.nanoTime();
        return d;
    }

    @Test
    void managesFilesAndFolders() throws Throwable {
        String d = dir("fs");
        // Expected in order: the copy exists, renaming succeeds, the old name is gone, deleting
        // succeeds, the empty folder b is removed and is then reported missing.
        assertEquals("true,true,false,true,true,false", TestAgent.runScript("FileSystem.makeDirectoryPath('" + d + "/a/b');"
                + "var w = FileSystem.createTextFile('" + d + "/a/t.txt'); w.write('text'); w.close();"
                + "FileSystem.copyFile('" + d + "/a/t.txt', '" + d + "/a/c.txt');"
                + "var r = [FileSystem.isFileExists('" + d + "/a/c.txt'), FileSystem.renameFile('" + d + "/a/c.txt', '" + d + "/a/d.txt'),"
                + " FileSystem.isFileExists('" + d + "/a/c.txt'), FileSystem.deleteFile('" + d + "/a/d.txt'),"
                + " FileSystem.removeDirectory('" + d + "/a/b'), FileSystem.isDirectoryExists('" + d + "/a/b')]; return r.join();"));
        // copying does not overwrite when told not to
        assertEquals("old", TestAgent.runScript("var w = FileSystem.createTextFile('" + d + "/a/o.txt'); w.write('old'); w.close();"
                + "FileSystem.copyFile('" + d + "/a/t.txt', '" + d + "/a/o.txt', false); return FileSystem.openTextFile('" + d + "/a/o.txt').readAll();"));
        // extractFilePath keeps the trailing slash, the extension includes its dot, and a bare
        // name with no slash yields an empty string.
        assertEquals("White box.pdf|/x/y/|.pdf|", TestAgent.runScript("var f = '/x/y/White box.pdf';"
                + "return [FileSystem.extractFileName(f), FileSystem.extractFilePath(f), FileSystem.extractFileExtention(f), FileSystem.extractFileName('noext')].join('|');"));
    }

    @Test
    void refusesWrongFileOperations() throws Throwable {
        String d = dir("fs");
        // Two empty files are needed: t.txt as a copy source and u.txt as an existing rename
        // target.
        TestAgent.runScript("FileSystem.makeDirectoryPath('" + d + "'); var w = FileSystem.createTextFile('" + d + "/t.txt'); w.close();"
                + "w = FileSystem.createTextFile('" + d + "/u.txt'); w.close();");
        assertError("Нельзя копировать файл сам в себя", "FileSystem.copyFile('" + d + "/t.txt', '" + d + "/t.txt');");
        assertError("не существует", "FileSystem.copyFile('" + d + "/none.txt', '" + d + "/x.txt');");
        assertError("уже существует", "FileSystem.renameFile('" + d + "/t.txt', '" + d + "/u.txt');");
        // A path that climbs above the mount point with .. is refused even by a mere existence
        // check.
        assertError("выходит за пределы точки монтирования", "FileSystem.isFileExists('work:/../etc/passwd');");
    }

    static void assertError(String text, String script) {
        // Any throwable counts; the message is also passed as the failure text, so a mismatch
        // shows what was actually thrown.
        Throwable e = assertThrows(Throwable.class, () -> TestAgent.runScript(script));
        assertTrue(e.getMessage().contains(text), e.getMessage());
    }

    @Test
    void readsAndWritesTextAndBinaryFiles() throws Throwable {
        String d = dir("fs");
        // writeLine ends the first line so readLine can split it, and eof is true after reading
        // the second, unterminated line.
        assertEquals("привет|мир|true", TestAgent.runScript("FileSystem.makeDirectoryPath('" + d + "');"
                + "var w = FileSystem.createTextFile('" + d + "/t.txt'); w.writeLine('привет'); w.write('мир'); w.close();"
                + "var r = FileSystem.openTextFile('" + d + "/t.txt'); var res = [r.readLine(), r.readLine(), r.eof].join('|'); r.close(); return res;"));
        // the default codepage is Cp1251, lines end with CR LF
        File t = new File(TestAgent.home, d.substring("work:/".length()) + "/t.txt");
        // Decoding the raw bytes here bypasses the library's own reader, so a wrong codepage
        // cannot cancel out on both sides.
        assertEquals("привет\r\nмир", new String(Files.readAllBytes(t.toPath()), Charset.forName("Cp1251")));
        // "utf16" means UTF-16LE without a byte order mark
        assertEquals("4 65 0 Ab", TestAgent.runScript("var w = FileSystem.createTextFile('" + d + "/u.txt', 'utf16'); w.write('Ab'); w.close();"
                + "var b = FileSystem.openBinaryFile('" + d + "/u.txt').readAll();"
                + "return b.size + ' ' + b.readByte() + ' ' + b.readByte() + ' ' + FileSystem.openTextFile(b, 'utf-16').readAll();"));
        // An empty binary is obtained by clearing the output of a closed, empty zip writer. The
        // bytes written to it must still be recognised as png after copying through
        // createBinaryFile, while the text file gives an empty type.
        assertEquals("png|", TestAgent.runScript("var z = FileSystem.createZipWriter(); z.close(); var b = z.toBinary(); b.clear();"
                + "[0x89, 0x50, 0x4E, 0x47, 0x0D, 0x0A, 0x1A, 0x0A, 0, 0].forEach(function(x) { b.writeByte(x); }); b.saveToFile('" + d + "/p.png');"
                + "var w = FileSystem.createBinaryFile('" + d + "/copy.png'); w.write(FileSystem.openBinaryFile('" + d + "/p.png').readAll()); w.close();"
                + "return FileSystem.determineFileType(FileSystem.openBinaryFile('" + d + "/copy.png')) + '|'"
                + " + FileSystem.determineFileType(FileSystem.openBinaryFile('" + d + "/t.txt'));"));
    }

    @Test
    void listsAndWalksDirectories() throws Throwable {
        String d = dir("fs");
        // r starts with the sorted plain listing 'a,f.txt', then gets one name:isDirectory:size
        // entry per item; sorting puts 'a,f.txt' before 'a:true:0' since ',' precedes ':'. A
        // folder reports size 0, the nested enumerator's pathName carries the full work: path, and
        // enumerating a missing folder returns null.
        assertEquals("a,f.txt|a:true:0|f.txt:false:3|  " + d + "/a/g.txt|true", TestAgent.runScript("FileSystem.makeDirectoryPath('" + d + "/a');"
                + "var w = FileSystem.createTextFile('" + d + "/f.txt'); w.write('abc'); w.close();"
                + "w = FileSystem.createTextFile('" + d + "/a/g.txt'); w.close();"
                + "var r = [FileSystem.readDirectory('" + d + "').sort().join()]; var e = FileSystem.enumDirectory('" + d + "'); var sub = [];"
                + "while (e.next()) { r.push(e.name + ':' + e.isDirectory + ':' + e.size);"
                + " if (e.isDirectory) { var s = e.enumDirectory(); while (s.next()) sub.push('  ' + s.pathName); } }"
                + "return r.sort().join('|') + '|' + sub.join() + '|' + (FileSystem.enumDirectory('" + d + "/none') === null);"));
    }

    @Test
    void writesAndReadsZipAndGZipArchives() throws Throwable {
        String d = dir("fs");
        // Entries are listed in the order added; the archive is read both from the saved file and
        // directly from the binary, and extractTo writes one entry out as x.txt.
        assertEquals("a.txt,t.txt|hello|3|hello|hello", TestAgent.runScript("FileSystem.makeDirectoryPath('" + d + "');"
                + "var w = FileSystem.createTextFile('" + d + "/t.txt'); w.write('abc'); w.close();"
                + "var z = FileSystem.createZipWriter(); z.addText('a.txt', 'hello'); z.addFile('t.txt', '" + d + "/t.txt'); z.close();"
                + "var bin = z.toBinary(); bin.saveToFile('" + d + "/z.zip'); var r = FileSystem.createZipReader('" + d + "/z.zip');"
                + "var res = [r.entries.join(), r.readText('a.txt'), r.readBinary('t.txt').size]; r.extractTo('a.txt', '" + d + "/x.txt'); r.close();"
                + "r = FileSystem.createZipReader(bin); res.push(r.readText('a.txt')); r.close();"
                + "res.push(FileSystem.openTextFile('" + d + "/x.txt').readAll()); return res.join('|');"));
        // Given a path, the zip writer writes to that file itself, with no toBinary step.
        assertEquals("n.txt", TestAgent.runScript("var z = FileSystem.createZipWriter('" + d + "/f.zip'); z.addText('n.txt', 'x'); z.close();"
                + "return FileSystem.createZipReader('" + d + "/f.zip').entries.join();"));
        // A missing entry and a missing archive file both fail, and the second message names the
        // file.
        assertError("В архиве нет элемента 'zz'", "FileSystem.createZipReader('" + d + "/f.zip').readText('zz');");
        assertError("none.zip", "FileSystem.createZipReader('" + d + "/none.zip');");
        // The three bytes of t.txt pass through gzip and come back unchanged.
        assertEquals("3 abc", TestAgent.runScript("var g = FileSystem.createGZipWriter('" + d + "/g.gz');"
                + "g.write(FileSystem.openBinaryFile('" + d + "/t.txt').readAll()); g.close();"
                + "var r = FileSystem.createGZipReader('" + d + "/g.gz'); var b = r.readAll(); r.close(); return b.size + ' ' + FileSystem.openTextFile(b).readAll();"));
    }

    @Test
    void readsZipArchivesFromBlobAndFileFields() throws Throwable {
        String raw = "TS_" + System.nanoTime();
        long t = (long) TestAgent.addTable("{rawName: '" + raw + "'}", "MtdTable.field({id: 1, ident: 'ID', dataType: 'primaryKey'})",
                "MtdTable.field({id: 2, ident: 'B', dataType: 'blob'})", "MtdTable.field({id: 3, ident: 'F', dataType: 'file'})");
        String open = "var ds = module.createDatasource(" + t + ", " + t + "); ds.open();";
        // Creates the physical table and its single row 1, whose blob and file fields start empty.
        TestAgent.runScript("Metadata.updateTableStructure(" + t + ", false); var s = module.createSqlStatement(METADATA_DB);"
                + "s.sql = 'insert into " + raw + " (id) values (1)'; s.execute();");
        // A zip reader over an empty field is refused.
        assertError("пустого поля", open + "FileSystem.createZipReader(ds.B);");
        // The same archive goes into a blob field and a file field; after saving, a reopened
        // datasource must yield readers for both.
        assertEquals("zipped zipped", TestAgent.runScript("var z = FileSystem.createZipWriter(); z.addText('a.txt', 'zipped'); z.close();"
                + open + "ds.B.asBinary = z.toBinary(); ds.F.asBinary = z.toBinary(); module.save();"
                + open + "return FileSystem.createZipReader(ds.B).readText('a.txt') + ' ' + FileSystem.createZipReader(ds.F).readText('a.txt');"));
    }
}
