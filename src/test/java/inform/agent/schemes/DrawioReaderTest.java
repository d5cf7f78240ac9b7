/*
 * Builds draw.io files in memory, with one page as plain XML and one compressed as draw.io stores
 * it, imports them with DrawioReader and counts the scheme objects by the type read from the
 * resulting tagged bytes. A second test writes a Region with two contours, parses it back and
 * compares the per-contour counts.
 */
package inform.agent.schemes;

import static org.junit.jupiter.api.Assertions.*;

import inform.adt.taggedio.TaggedReader;
import inform.adt.taggedio.TaggedWriter;
import inform.agent.TestAgent;

import java.io.ByteArrayOutputStream;
import java.net.URLEncoder;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.Base64;
import java.util.List;
import java.util.zip.Deflater;
import java.util.zip.DeflaterOutputStream;

import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;

/** A draw.io diagram imported as a binary scheme */
class DrawioReaderTest {
    /**
     * Cells 0 and 1 are the root and default parent and carry no geometry. The page then holds a
     * filled rectangle, an ellipse, an edge from r to e and a text cell.
     */
    static final String PAGE1 = "<mxGraphModel pageWidth=\"827\" pageHeight=\"1169\" background=\"#ffffff\"><root>"
            + "<mxCell id=\"0\"/><mxCell id=\"1\" parent=\"0\"/>"
            + "<mxCell id=\"r\" value=\"\" style=\"rounded=0;whiteSpace=wrap;html=1;fillColor=#dae8fc;\" vertex=\"1\" parent=\"1\">"
            + "<mxGeometry x=\"40\" y=\"40\" width=\"120\" height=\"60\" as=\"geometry\"/></mxCell>"
            + "<mxCell id=\"e\" value=\"\" style=\"ellipse;whiteSpace=wrap;html=1;\" vertex=\"1\" parent=\"1\">"
            + "<mxGeometry x=\"240\" y=\"40\" width=\"80\" height=\"80\" as=\"geometry\"/></mxCell>"
            + "<mxCell id=\"l\" style=\"endArrow=none;html=1;\" edge=\"1\" parent=\"1\" source=\"r\" target=\"e\">"
            + "<mxGeometry relative=\"1\" as=\"geometry\"/></mxCell>"
            + "<mxCell id=\"t\" value=\"Подпись\" style=\"text;html=1;\" vertex=\"1\" parent=\"1\">"
            + "<mxGeometry x=\"40\" y=\"160\" width=\"100\" height=\"30\" as=\"geometry\"/></mxCell>"
            + "</root></mxGraphModel>";
    /**
     * The vertex's style names no shape, and the test counts two rectangles, so this cell is
     * imported as a rectangle like r.
     */
    static final String PAGE2 = "<mxGraphModel><root><mxCell id=\"0\"/><mxCell id=\"1\" parent=\"0\"/>"
            + "<mxCell id=\"r2\" value=\"\" style=\"whiteSpace=wrap;html=1;\" vertex=\"1\" parent=\"1\">"
            + "<mxGeometry x=\"10\" y=\"10\" width=\"50\" height=\"50\" as=\"geometry\"/></mxCell></root></mxGraphModel>";

    @BeforeAll
    static void start() throws Exception {
        TestAgent.start();
    }

    /** draw.io's compressed diagram text: base64 of raw deflate of the URL-encoded XML */
    static String compress(String xml) throws Exception {
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        // Passing true to Deflater gives raw deflate with no zlib header. try-with-resources
        // closes the stream, which finishes the deflate data before out is read.
        try (DeflaterOutputStream d = new DeflaterOutputStream(out, new Deflater(Deflater.DEFAULT_COMPRESSION, true))) {
            // URLEncoder writes a space as '+', so it is replaced with %20 to get percent-encoded
            // spaces.
            d.write(URLEncoder.encode(xml, StandardCharsets.UTF_8).replace("+", "%20").getBytes(StandardCharsets.US_ASCII));
        }
        return Base64.getEncoder().encodeToString(out.toByteArray());
    }

    /** [type, id] of every scheme object */
    static List<double[]> objects(byte[] scheme) throws Exception {
        List<double[]> result = new ArrayList<>();
        TaggedReader r = new TaggedReader(scheme);
        // Scheme objects are the top-level tag 2 blocks; every other top-level tag is passed over.
        while (r.next()) {
            if (r.getCurrentTag() != 2)
                continue;
            TaggedReader o = new TaggedReader(r.getRaw());
            // An object with no tag 1 or tag 2 is reported with 0 for the missing value.
            double id = 0, type = 0;
            while (o.next()) {
                switch (o.getCurrentTag()) {
                case 1 -> id = o.getDouble();
                case 2 -> type = o.getInt();
                // Tags that are not read are skipped so the reader moves on to the next tag.
                default -> o.skip();
                }
            }
            result.add(new double[] {type, id});
        }
        return result;
    }

    static long count(List<double[]> objects, int type) {
        return objects.stream().filter(o -> o[0] == type).count();
    }

    @Test
    void importsShapesLayersAndPages() throws Exception {
        String file = "<mxfile host=\"test\"><diagram id=\"p1\" name=\"Страница 1\">" + PAGE1 + "</diagram>"
                + "<diagram id=\"p2\" name=\"Сжатая\">" + compress(PAGE2) + "</diagram></mxfile>";
        DrawioReader reader = new DrawioReader();
        // The user id is set before the import.
        reader.setUserId(TestAgent.ADMIN);
        byte[] scheme = reader.importDrawio(file.getBytes(StandardCharsets.UTF_8));
        List<double[]> objects = objects(scheme);
        assertEquals(2, count(objects, SchemeObjectsTypes.PAGE));
        // 215, 214, 210 and 223 are the type codes this test counts as ellipse, rectangle, edge
        // and text.
        assertEquals(1, count(objects, 215), "ellipse");
        assertEquals(2, count(objects, 214), "rectangles");
        assertEquals(1, count(objects, 210), "edge");
        assertEquals(1, count(objects, 223), "text");
        // The check is at least three, so extra layers from the reader do not fail it.
        assertTrue(count(objects, SchemeObjectsTypes.LAYER) >= 3, "cosmetic layer and a layer per page");
        // The layer name is searched in both UTF-16LE and UTF-8, so the test holds whichever
        // encoding the scheme uses for it.
        assertTrue(new String(scheme, StandardCharsets.UTF_16LE).contains("Косметический слой")
                || new String(scheme, StandardCharsets.UTF_8).contains("Косметический слой"));
    }

    /** A closed path read back from the scheme's binary keeps the point count of each contour */
    @Test
    void regionKeepsItsContoursWhenReadBack() throws Exception {
        Region region = new Region();
        // Twelve numbers are six x, y points, split by Counts into two contours of three points
        // each.
        region.Points = new double[] { 0, 0, 10, 0, 10, 10, 2, 2, 4, 2, 4, 4 };
        region.Counts = new int[] { 3, 3 };
        ByteArrayOutputStream data = new ByteArrayOutputStream();
        TaggedWriter out = new TaggedWriter(data);
        region.writeTaggedData(out, false, false);
        out.flush();
        Region read = new Region();
        // A fresh SchemeParser is enough for parse. read.Counts is taken from the parsed
        // PointsCounts.
        read.parse(new SchemeParser(), new TaggedReader(data.toByteArray()));
        assertArrayEquals(region.Counts, read.Counts);
    }
}
