/*
 * Draws an ellipse as a closed polygon of Slices points and stores that count alongside the
 * inherited rectangle data, nested under tag 3. Painting takes the points from
 * SchemeEngine.SidesToEllipse and optionally applies the engine's global transform. It then fills
 * and outlines either a Path2D in double precision or an integer polygon, depending on
 * UseJavaShapes.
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

public class Ellipse extends Rectangle {
    /**
     * 48 is the default, and writeTaggedData writes tag 37 only when the count differs, so a
     * missing tag reads back as 48.
     */
    protected int Slices = 48;
    /**
     * shapeVersion reports this constant, built once from four fixed bytes read little-endian.
     */
    private static final int version = LittleEndian.getInt(new byte[]{(byte)0,(byte)0,(byte)29,(byte)4},0);

    @Override
    public void assign(BaseGraphic Dest) throws IllegalAccessException, InstantiationException {
        // Dest must be an Ellipse for the cast that copies Slices.
        super.assign(Dest);
        ((Ellipse)Dest).Slices = this.Slices;
    }

  @Override
  protected void parse(final SchemeParser Parser, final TaggedReader reader)
      throws IOException, TaggedReaderException {
    TaggedReader StreamReader = null;

    while (reader.getNextTag() != 0) {
      switch (reader.getCurrentTag()) {
        case 3:
          StreamReader = reader.getStreamReader();
          if (StreamReader != null) {
            super.parse(Parser, StreamReader);
          }
          break;
        case 37:
          Slices = reader.getInt();
          break;
      }
    }
  }

  @Override
  protected void actualPaint(final Graphics2D g2d, final SchemeEngine Engine)
    throws IllegalAccessException, InstantiationException {
    int i,idx;
    int pcount = Slices;
    // The points are interleaved x,y pairs: the loops read x at 2*i and y at 2*i+1 for i below
    // Slices, so 48 slices need at least 96 values.
    double[] Pts = SchemeEngine.SidesToEllipse(SideX,SideY, pcount);

    if (Engine.UseGTM)
      Pts = Engine.MulPoints(Pts);

    if (Engine.UseJavaShapes) {
      idx = 0;
      Path2D shape = new Path2D.Double();
      shape.moveTo(Pts[0],Pts[1]);
      for (i=1; i<pcount; i++) {
        idx = 2*i;
        shape.lineTo(Pts[idx], Pts[idx+1]);
      }
      shape.closePath();
      if (Engine.isNeedFill(BrushPattern)) {
        Engine.setActualBColor(g2d, bColor);
        g2d.fill(shape);
      }
      // The outline is drawn when a pen is needed and either nothing was filled or the pen color
      // differs from the fill color.
      if ((Engine.isNeedPen(PenPattern)) && (!Engine.isNeedFill(BrushPattern) || (Engine.getActualPColor(pColor) != Engine.getActualBColor(bColor)))) {
        Engine.setActualPColor(g2d, pColor);
        Engine.setActualPenStyle(g2d, PenPattern, lWidth);
        g2d.draw(shape);
      }
    } else {
      int[] x = new int[pcount];
      int[] y = new int[pcount];
      i = 0;
      idx = 0;
      for (i=0; i<pcount; i++) {
        idx = 2*i;
        // Each coordinate is rounded to the nearest integer pixel for the int-based polygon calls.
        x[i] = (int)Math.round(Pts[idx]);
        y[i] = (int)Math.round(Pts[idx+1]);
      }
      if (Engine.isNeedFill(BrushPattern)) {
        Engine.setActualBColor(g2d, bColor);
        g2d.fillPolygon(x, y, pcount);
      }
      if ((Engine.isNeedPen(PenPattern))  && (!Engine.isNeedFill(BrushPattern) || (Engine.getActualPColor(pColor) != Engine.getActualBColor(bColor)))) {
        Engine.setActualPColor(g2d, pColor);
        Engine.setActualPenStyle(g2d, PenPattern, lWidth);
        g2d.drawPolygon(x, y, pcount);
      }
    }
  }

  @Override
  public synchronized void writeTaggedData(final TaggedWriter writer, final boolean clipboard, final boolean simult) throws IOException {
    if (writer == null) {
      return;
    }
    ByteArrayOutputStream os = new ByteArrayOutputStream();
    TaggedWriter subWriter = new TaggedWriter(os);
    super.writeTaggedData(subWriter, clipboard, simult);
    subWriter.flush();
    // Unlike BaseShape, the nested block is written only when the superclass produced bytes.
    if (os.size()>0) writer.putRaw(3, os);

    if (Slices != 48)
      writer.putInt32(37, Slices);
  }

  @Override
  public int shapeType() {return 215;}
  @Override
  public int shapeVersion(){
    return version;
  }

}
