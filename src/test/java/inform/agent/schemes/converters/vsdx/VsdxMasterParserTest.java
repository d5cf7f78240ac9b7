package inform.agent.schemes.converters.vsdx;

import static org.junit.jupiter.api.Assertions.*;

import java.io.ByteArrayOutputStream;
import java.nio.charset.StandardCharsets;
import java.util.zip.ZipEntry;
import java.util.zip.ZipOutputStream;

import org.junit.jupiter.api.Test;

/** J107: the masters of a small hand-made Visio package */
class VsdxMasterParserTest {
    static final String NS = "xmlns=\"http://schemas.microsoft.com/office/visio/2012/main\" "
            + "xmlns:r=\"http://schemas.openxmlformats.org/officeDocument/2006/relationships\"";
    static final String RELS = "<Relationships xmlns=\"http://schemas.openxmlformats.org/package/2006/relationships\">%s</Relationships>";

    static byte[] vsdx() throws Exception {
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        try (ZipOutputStream zip = new ZipOutputStream(out)) {
            put(zip, "visio/masters/masters.xml", "<Masters " + NS + ">"
                    + "<Master ID=\"2\" NameU=\"Block\" Name=\"Блок\" Hidden=\"0\" PatternFlags=\"1\"><PageSheet>"
                    + "<Cell N=\"PageScale\" V=\"0.03937\" U=\"MM\"/><Cell N=\"DrawingScale\" V=\"0.07874\"/>"
                    + "<Section N=\"Layer\"><Row IX=\"0\"><Cell N=\"Name\" V=\"Основной\"/><Cell N=\"Visible\" V=\"1\"/></Row>"
                    + "<Row IX=\"1\"><Cell N=\"Name\" V=\"Подписи\"/><Cell N=\"Visible\" V=\"0\"/></Row></Section>"
                    + "</PageSheet><Rel r:id=\"rId1\"/></Master>"
                    + "<Master ID=\"3\" NameU=\"Empty\" Name=\"Пустой\" Hidden=\"1\"><PageSheet/><Rel r:id=\"rId9\"/></Master></Masters>");
            put(zip, "visio/masters/_rels/masters.xml.rels", String.format(RELS,
                    "<Relationship Id=\"rId1\" Type=\"http://schemas.microsoft.com/visio/2010/relationships/master\" Target=\"master1.xml\"/>"));
            put(zip, "visio/masters/master1.xml", "<MasterContents " + NS + "><Shapes>"
                    + "<Shape ID=\"5\" NameU=\"Rect\" Name=\"Прямоугольник\" Type=\"Group\"><Cell N=\"Width\" V=\"1.5\"/><Cell N=\"Height\" V=\"0.5\"/>"
                    + "<Section N=\"Geometry\" IX=\"0\"><Row T=\"MoveTo\" IX=\"1\"><Cell N=\"X\" V=\"0\"/><Cell N=\"Y\" V=\"0\"/></Row>"
                    + "<Row T=\"LineTo\" IX=\"2\"><Cell N=\"X\" V=\"1.5\"/><Cell N=\"Y\" V=\"0\"/></Row></Section>"
                    + "<Text>Текст мастера</Text>"
                    + "<Shapes><Shape ID=\"6\" Type=\"Foreign\"><ForeignData ForeignType=\"Bitmap\"><Rel r:id=\"rId2\"/></ForeignData></Shape></Shapes>"
                    + "</Shape></Shapes></MasterContents>");
            put(zip, "visio/masters/_rels/master1.xml.rels", String.format(RELS,
                    "<Relationship Id=\"rId2\" Type=\"http://schemas.openxmlformats.org/officeDocument/2006/relationships/image\" Target=\"../media/image1.png\"/>"));
            zip.putNextEntry(new ZipEntry("visio/media/image1.png"));
            zip.write(new byte[] {(byte)0x89, 'P', 'N', 'G'});
        }
        return out.toByteArray();
    }

    static void put(ZipOutputStream zip, String name, String text) throws Exception {
        zip.putNextEntry(new ZipEntry(name));
        zip.write(text.getBytes(StandardCharsets.UTF_8));
    }

    @Test
    void readsMasterSheetLayersAndShapes() throws Exception {
        VsdxParser parser = new VsdxParser(vsdx());
        VsdxMasterParser master = parser.getMasterParser("2");
        assertEquals(2, master.countLayers());
        assertEquals("Подписи", master.getLayerCellValue("1", "Name"));
        assertEquals(0.0, master.getLayerCellNumberValue("1", "Visible"));
        assertEquals("", master.getLayerCellValue("7", "Name"));

        Vsdx vsdx = new Vsdx();
        VsdxMaster m = master.getVsdxMaster(vsdx);
        assertEquals("2", m.ID);
        assertEquals("Блок", m.Name);
        assertEquals("Block", m.NameU);
        assertEquals("0.03937", m.PageScale);
        assertEquals("0.07874", m.DrawingScale);
        assertFalse(m.isHidden);
        assertTrue(m.isPatternFlags);
        assertEquals(1, m.shapes.size());
        VsdxShape shape = m.shapes.get(0);
        assertSame(m, shape.vsdxMaster);
        assertEquals("Блок", shape.MasterName);
        assertTrue(shape.isMasterShape);
        assertEquals("1.5", shape.cells.get("Width"));
        assertEquals("LineTo", shape.sections.get("Geometry0").get(1).get("T"));
        assertEquals("Текст мастера", shape.Text);
        assertEquals(1, shape.shapes.size());
        assertEquals("Bitmap", shape.shapes.get(0).ForeignType);
        assertArrayEquals(new byte[] {(byte)0x89, 'P', 'N', 'G'}, shape.shapes.get(0).ForeignData);

        VsdxMaster empty = parser.getMasterParser("3").getVsdxMaster(vsdx);
        assertTrue(empty.isHidden);
        assertTrue(empty.shapes.isEmpty());
        assertNull(empty.PageScale);
    }
}
