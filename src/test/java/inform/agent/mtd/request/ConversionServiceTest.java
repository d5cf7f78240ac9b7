/*
 * Tests the VSD-to-VSDX conversion request, which runs the external program named in
 * Ini.VsdConverter. convert sends one operation split over two chunks, and the test swaps the
 * converter setting to cover the error cases and a successful run. It restores the setting in a
 * finally block and checks that no temporary files remain.
 */
package inform.agent.mtd.request;

import static org.junit.jupiter.api.Assertions.*;

import inform.adt.taggedio.ByteArrayOutputStream;
import inform.adt.taggedio.TaggedWriter;
import inform.agent.Core;
import inform.agent.Ini;
import inform.agent.TestAgent;
import inform.common.RequestTypes;

import java.io.File;
import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.util.Arrays;

import org.junit.jupiter.api.Test;

/** VSD/VSDX conversion through the external converter */
class ConversionServiceTest {
    static byte[] convert() throws Exception {
        // The input arrives in two IN records across two chunks and is joined in order. EXECUTE in
        // the last chunk starts the conversion.
        ByteArrayOutputStream file = new ByteArrayOutputStream();
        TaggedWriter w = new TaggedWriter(file);
        w.putInt32(ConversionService.TAG_MICRO_SERVICE_OPERATION, ConversionService.MICRO_SERVICE_CONVERT_VSD_2_VSDX);
        w.putRaw(ConversionService.TAG_MICRO_SERVICE_IN, "first part,".getBytes(StandardCharsets.US_ASCII));
        w.flush();
        ByteArrayOutputStream rest = new ByteArrayOutputStream();
        w = new TaggedWriter(rest);
        w.putRaw(ConversionService.TAG_MICRO_SERVICE_IN, "second part".getBytes(StandardCharsets.US_ASCII));
        w.putEmpty(ConversionService.TAG_MICRO_SERVICE_EXECUTE);
        w.flush();
        try (TestAgent.Client c = new TestAgent.Client("admin", "")) {
            return c.requestChunked(RequestTypes.rqConversionService, 0, 0, file.toByteArray(), rest.toByteArray());
        }
    }

    static String[] tempFiles() throws IOException {
        // Temporary files of the conversion start with "srv-" and contain ".vsd". They are sorted
        // so that two listings compare as arrays.
        String[] names = new File(Core.mountFS.resolvePath("temp:/")).list((d, n) -> n.startsWith("srv-") && n.contains(".vsd"));
        Arrays.sort(names);
        return names;
    }

    @Test
    void fileIsConvertedByTheConfiguredProgram() throws Exception {
        // The agent must be running before Core.mountFS can resolve temp:/.
        TestAgent.start();
        String[] before = tempFiles();
        String old = Ini.VsdConverter;
        try {
            // With no converter set, the request fails with an error message. The command false
            // exits with a nonzero status, so the request fails as well.
            Ini.VsdConverter = null;
            IOException e = assertThrows(IOException.class, ConversionServiceTest::convert);
            assertTrue(e.getMessage().contains("Невозможно выполнить преобразование vsd-vsdx"), e.getMessage());
            Ini.VsdConverter = "false";
            assertThrows(IOException.class, ConversionServiceTest::convert);

            // cp as the converter: the input file comes back whole
            Ini.VsdConverter = "cp";
            // cp copies the joined input to the output unchanged: "first part," + "second part".
            assertEquals("first part,second part", new String(convert(), StandardCharsets.US_ASCII));
        } finally {
            Ini.VsdConverter = old;
        }
        // The temp listing must match the one taken before, after both the failures and the
        // success.
        assertArrayEquals(before, tempFiles(), "temporary files are deleted");
    }
}
