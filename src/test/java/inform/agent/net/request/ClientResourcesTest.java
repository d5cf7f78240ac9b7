/*
 * Exercises three client resource requests of a running test agent: fonts, help topics and icons.
 * Each test sends one request through request(), which opens an admin client and sends the tags
 * written by the lambda. The tagged answer is then unpacked either by records() into a
 * tag-to-value map or by a TaggedReader directly. The font and help tests first lay out files
 * under the agent's home and patch folders after TestAgent.start(), and the help test deletes its
 * archive at the end.
 */
package inform.agent.net.request;

import static org.junit.jupiter.api.Assertions.*;

import inform.adt.taggedio.TaggedReader;
import inform.agent.Ini;
import inform.agent.TestAgent;
import inform.agent.VersionInfo;
import inform.common.RequestTypes;

import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.LinkedHashMap;
import java.util.Map;
import java.util.zip.ZipEntry;
import java.util.zip.ZipOutputStream;

import org.junit.jupiter.api.Test;

/** GetFonts, GetHelpContent, GetIcons */
class ClientResourcesTest {
    /**
     * Opens a new client as admin with an empty password for each call and closes it once the
     * answer arrives; both numeric arguments of the request are zero.
     */
    static byte[] request(int type, TestAgent.Tags tags) throws Exception {
        try (TestAgent.Client c = new TestAgent.Client("admin", "")) {
            return c.request(type, 0, 0, TestAgent.tags(tags));
        }
    }

    /** the records of a result: tag -> text (tag 1 or 2) or bytes, in order */
    static Map<Integer, Object> records(byte[] result) throws IOException {
        // A LinkedHashMap keeps the answer's tag order; a repeated tag overwrites the earlier
        // value, so only the last record of a tag survives.
        Map<Integer, Object> map = new LinkedHashMap<>();
        TaggedReader r = new TaggedReader(result);
        // Tags 1 and 2 are read as text (the failure message and the name) and higher tags as raw
        // bytes, so tag 3 content comes back as a byte[].
        while (r.next())
            map.put(r.getCurrentTag(), r.getCurrentTag() <= 2 ? r.getString() : r.getRaw());
        return map;
    }

    static byte[] font(String name) throws Exception {
        // Tag 2 carries the requested font file name as an ANSI string.
        return request(RequestTypes.rqGetFonts, w -> w.putAnsi(2, name));
    }

    @Test
    void fontsAreServedFromTheFontsFolder() throws Exception {
        TestAgent.start();
        // Fonts live in the fonts subfolder of Ini.HomePath; mkdirs does nothing harmful when the
        // folder already exists.
        File fonts = new File(Ini.HomePath, "fonts");
        fonts.mkdirs();
        Files.write(new File(fonts, "Serif.ttf").toPath(), new byte[] { 0, 1, 0, 0, 7 });
        // Two .ini files are written so that the fonts.ini request below can be checked to join
        // them.
        Files.writeString(new File(fonts, "a.ini").toPath(), "[a]\n");
        Files.writeString(new File(fonts, "b.ini").toPath(), "[b]\n");

        Map<Integer, Object> serif = records(font("Serif.ttf"));
        assertEquals("Serif.ttf", serif.get(2));
        assertArrayEquals(new byte[] { 0, 1, 0, 0, 7 }, (byte[]) serif.get(3));

        // No fonts.ini file is on disk here: the content is the .ini files of the folder
        // concatenated, and because their order is not fixed the assertion accepts both orders.
        Map<Integer, Object> ini = records(font("fonts.ini"));
        assertEquals("fonts.ini", ini.get(2));
        String joined = new String((byte[]) ini.get(3), StandardCharsets.US_ASCII);
        assertTrue(joined.equals("[a]\n[b]\n") || joined.equals("[b]\n[a]\n"), joined);

        // a missing font, or a file outside the fonts folder: a failure message, no content
        assertEquals("The font 'Nope.ttf' doesn't exist.", records(font("Nope.ttf")).get(1));
        assertEquals("The font '../agent.ini' doesn't exist.", records(font("../agent.ini")).get(1));
    }

    static byte[] help(String folder, String topic) throws Exception {
        // Tag 1 names the help archive and tag 2 the topic inside it.
        return request(RequestTypes.rqGetHelpContent, w -> {
            w.putAnsi(1, folder);
            w.putAnsi(2, topic);
        });
    }

    @Test
    void helpTopicsComeFromTheClientUpdateArchive() throws Exception {
        TestAgent.start();
        // the harness client sends no product info: the default product phx-windows-x32, version 0.0.0
        String archive = "phx-" + new VersionInfo() + "-windows-x32.zip";
        // Before the update archive exists the request fails with an IOException whose message
        // names the archive file it expected.
        IOException e = assertThrows(IOException.class, () -> help("forms", "intro"));
        assertTrue(e.getMessage().contains("не содержит архив с обновлением " + archive), e.getMessage());

        // An inner zip holding one entry, the topic name plus .asmodoc, becomes the
        // help/forms.ahelp entry of the outer update archive, so folder "forms" and topic "intro"
        // resolve to it.
        java.io.ByteArrayOutputStream ahelp = new java.io.ByteArrayOutputStream();
        try (ZipOutputStream z = new ZipOutputStream(ahelp)) {
            z.putNextEntry(new ZipEntry("intro.asmodoc"));
            z.write("introduction".getBytes(StandardCharsets.UTF_8));
        }
        // The update archive sits in a product-named subfolder of Ini.PatchPath.
        File zip = new File(Ini.PatchPath, "phx-windows-x32/" + archive);
        zip.getParentFile().mkdirs();
        try (ZipOutputStream z = new ZipOutputStream(Files.newOutputStream(zip.toPath()))) {
            z.putNextEntry(new ZipEntry("help/forms.ahelp"));
            z.write(ahelp.toByteArray());
        }
        try {
            Map<Integer, Object> topic = records(help("forms", "intro"));
            assertEquals("intro", topic.get(2));
            assertEquals("introduction", new String((byte[]) topic.get(3), StandardCharsets.UTF_8));
            // An unknown topic in a known archive, or an unknown help archive, gives an empty
            // answer rather than an error.
            assertEquals(0, help("forms", "missing").length);
            assertEquals(0, help("reports", "intro").length);
        } finally {
            // Removing the archive lets a later run see the missing-archive case again.
            zip.delete();
        }
    }

    @Test
    void iconsAreReadFromTheWebRoot() throws Exception {
        byte[] ico, svg;
        // The expected bytes come from the classpath copies of the icon files under
        // WEB-ROOT/images/icons.
        try (InputStream in = getClass().getResourceAsStream("/WEB-ROOT/images/icons/img900001.ico")) {
            ico = in.readAllBytes();
        }
        try (InputStream in = getClass().getResourceAsStream("/WEB-ROOT/images/icons/img900001.svg")) {
            svg = in.readAllBytes();
        }
        // Tag 1 is repeated, one icon id per record. The answer holds the found icon's id under
        // tag 1, its .ico bytes under tag 2 and its .svg bytes under tag 3, and nothing after
        // them.
        TaggedReader r = new TaggedReader(request(RequestTypes.rqGetIcons, w -> {
            w.putInt32(1, 900002); // no such icon: skipped
            w.putInt32(1, 900001);
        }));
        assertEquals(900001, r.getInt(1));
        assertArrayEquals(ico, r.getRaw(2));
        assertArrayEquals(svg, r.getRaw(3));
        assertFalse(r.next());
    }
}
