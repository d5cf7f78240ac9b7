/*
 * Represents a rectangle by its two side lengths centered on Org and handles its reading, writing,
 * painting and corner editing. Parsing loops over the tags and calls the overridable parseTag, so
 * a subclass sees each tag first and passes the rest down. Writing mirrors this by nesting the
 * base shape data under tag 3 and then appending the sides.
 */
package inform.agent.schemes;

import inform.adt.LittleEndian;
import inform.adt.taggedio.ByteArrayOutputStream;
import inform.adt.taggedio.TaggedReader;
import inform.adt.taggedio.TaggedReaderException;
import inform.adt.taggedio.TaggedWriter;

import java.awt.Graphics2D;
import java.awt.geom.Path2D;
import java.io.IOException;

/** Прямоугольник со сторонами SideX, SideY и центром в Org. */
public class Rectangle extends BaseShape {
    static final int TAG_SIDES = 36;

    protected double SideX = 0;
    protected double SideY = 0;

    @Override
    public int shapeType() {
        return 214;
    }

    @Override
    public void assign(BaseGraphic Dest) throws IllegalAccessException, InstantiationException {
        // Dest must be a Rectangle, or the cast throws.
        super.assign(Dest);
        ((Rectangle) Dest).SideX = SideX;
        ((Rectangle) Dest).SideY = SideY;
    }

    @Override
    protected void parse(SchemeParser Parser, TaggedReader reader) throws IOException, TaggedReaderException {
        // The loop ends when getNextTag returns 0, and each tag goes to the most derived parseTag.
        while (reader.getNextTag() != 0) {
            parseTag(Parser, reader);
        }
    }

    /** Разбор тега прямоугольника; наследники разбирают свои теги и передают остальные сюда. */
    protected void parseTag(SchemeParser Parser, TaggedReader reader) throws IOException, TaggedReaderException {
        switch (reader.getCurrentTag()) {
            // Tag 3 carries the base shape data as a nested stream, which is handed to the
            // superclass parser.
            case 3: {
                TaggedReader streamReader = reader.getStreamReader();
                if (streamReader != null) {
                    super.parse(Parser, streamReader);
                }
                break;
            }
            // The sides are two doubles, SideX at offset 0 and SideY at offset 8. Tags not listed
            // in this switch are ignored.
            case TAG_SIDES: {
                byte[] data = reader.getRaw();
                SideX = LittleEndian.getDouble(data, 0);
                SideY = LittleEndian.getDouble(data, 8);
                break;
            }
        }
    }

    @Override
    public synchronized void writeTaggedData(TaggedWriter writer, boolean clipboard, boolean simult) throws IOException {
        if (writer == null) {
            return;
        }
        ByteArrayOutputStream os = new ByteArrayOutputStream();
        TaggedWriter subWriter = new TaggedWriter(os);
        super.writeTaggedData(subWriter, clipboard, simult);
        subWriter.flush();
        writer.putRaw(3, os);
        SchemeUtils.writeDoubles(writer, TAG_SIDES, SideX, SideY);
    }

    @Override
    protected void actualPaint(Graphics2D g2d, SchemeEngine Engine) throws IllegalAccessException, InstantiationException {
        // The corners are in the same order as getVertexX/Y. When UseGTM is set, they are
        // multiplied by the global matrix before drawing.
        double[] pts = new double[]{-SideX / 2, -SideY / 2, SideX / 2, -SideY / 2, SideX / 2, SideY / 2, -SideX / 2, SideY / 2};
        if (Engine.UseGTM) {
            pts = Engine.MulPoints(pts);
        }
        Path2D shape = new Path2D.Double();
        shape.moveTo(pts[0], pts[1]);
        for (int i = 2; i < pts.length; i += 2) {
            shape.lineTo(pts[i], pts[i + 1]);
        }
        shape.closePath();
        // The fill is drawn before the outline so the border lands on top. Brush pattern 1 skips
        // the fill, and pen pattern 5 skips the outline.
        if (Engine.isNeedFill(BrushPattern)) {
            Engine.setActualBColor(g2d, bColor);
            g2d.fill(shape);
        }
        if (Engine.isNeedPen(PenPattern)) {
            Engine.setActualPColor(g2d, pColor);
            Engine.setActualPenStyle(g2d, PenPattern, lWidth);
            g2d.draw(shape);
        }
    }

    // прямоугольник всегда построен от центра: выравнивать нечего
    @Override
    protected void calcOrgAndAjust(int index, boolean adjust) {
    }

    // вершины - углы прямоугольника относительно центра
    @Override
    protected int getVerticesCount() {
        return 4;
    }

    @Override
    protected double getVertexX(int index) {
        return index == 0 || index == 3 ? -SideX / 2 : SideX / 2;
    }

    @Override
    protected double getVertexY(int index) {
        return index < 2 ? -SideY / 2 : SideY / 2;
    }

    @Override
    protected void setVertex(int index, double x, double y) {
        // The rectangle stays centered, so any corner sets both sides from its distance to the
        // center. For example, setVertex(0, -3, 4) gives SideX 6 and SideY 8.
        SideX = 2 * Math.abs(x);
        SideY = 2 * Math.abs(y);
    }
}
