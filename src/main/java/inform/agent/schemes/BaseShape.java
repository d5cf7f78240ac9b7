/*
 * Holds the fill, pen, background, corner and transparency styling shared by shapes, and moves it
 * through copying, tagged reading and tagged writing. Reading and writing mirror each other: the
 * inherited data travels as a nested stream under tag 3, followed by this class's own tags.
 * Optional flags travel through the readExtraTagged/writeExtraTagged pair, which chains to the
 * superclass. The geometry methods scan the vertices, and in some cases the glue points, for
 * min/max extents. They either recentre the vertices or transform the four box corners into a
 * rectangle.
 */
package inform.agent.schemes;

import inform.adt.taggedio.ByteArrayOutputStream;
import inform.adt.taggedio.TaggedReader;
import inform.adt.taggedio.TaggedReaderException;
import inform.adt.taggedio.TaggedWriter;

import java.awt.Color;
import java.awt.Graphics2D;
import java.io.IOException;

public abstract class BaseShape extends BaseGraphic {

  /**
   * When nonzero, writeTaggedData emits only this id under tag 29 and skips the three colors, both
   * patterns and the line width.
   */
  protected double ProfileID = 0;
  protected Color bColor = null;
  protected Color pColor = null;
  protected Color BkColor = null;
  /**
   * PenPattern, BrushPattern and lWidth use -1 to mean unset; writeTaggedData omits their tags
   * while they hold -1.
   */
  protected int PenPattern = -1;
  protected int BrushPattern = -1;
  protected double lWidth = -1;
  /**
   * CornerStyle and CornerRadius are written only as a pair, and only when the style is nonzero
   * and the radius exceeds FloatTolerance.
   */
  protected int CornerStyle = 0;
  protected double CornerRadius = 0;
  protected int LineCap;
  /**
   * Read as an unsigned byte (0..255) and written back as one byte, so only the low 8 bits survive
   * a write.
   */
  protected int Transparent = 0;
  protected int TransparentBorder = 0;
  /**
   * Set to true by bare tags 12 and 13 when reading; reading never clears them, so a reused object
   * keeps earlier true values.
   */
  protected boolean TransparentByLayer = false;
  protected boolean TransparentBorderByLayer = false;
  protected int CompoundType = 0;

  @Override
  public int shapeType() {
    return 209;
  }

  @Override
  public void assign(BaseGraphic Dest) throws IllegalAccessException, InstantiationException {
    super.assign(Dest);
    BaseShape shape = (BaseShape) Dest;
    shape.ProfileID = this.ProfileID;
    shape.bColor = this.bColor;
    shape.pColor = this.pColor;
    shape.BkColor = this.BkColor;
    shape.PenPattern = this.PenPattern;
    shape.BrushPattern = this.BrushPattern;
    shape.lWidth = this.lWidth;
    shape.CornerStyle = this.CornerStyle;
    shape.CornerRadius = this.CornerRadius;
    shape.LineCap = this.LineCap;
    shape.Transparent = this.Transparent;
    shape.TransparentBorder = this.TransparentBorder;
    shape.TransparentByLayer = this.TransparentByLayer;
    shape.TransparentBorderByLayer = this.TransparentBorderByLayer;
    shape.CompoundType = this.CompoundType;
  }

  public Color getbColor() {
    return bColor;
  }

  public void setbColor(Color bColor) {
    this.bColor = bColor;
  }

  public int getPenPattern() {
    return PenPattern;
  }

  public void setPenPattern(int penPattern) {
    this.PenPattern = penPattern;
  }

  public double getlWidth() {
    return lWidth;
  }

  public void setlWidth(double lWidth) {
    this.lWidth = lWidth;
  }

  public int getLineCap() {
    return LineCap;
  }

  public Color getBkColor() {
    return BkColor;
  }

  public void setBkColor(Color bkColor) {
    this.BkColor = bkColor;
  }

  public int getTransparent() {
    return Transparent;
  }

  public int getTransparentBorder() {
    return TransparentBorder;
  }

  public void setTransparent(int transparent) {
    this.Transparent = transparent;
  }

  public void setTransparentBorder(int transparentBorder) {
    this.TransparentBorder = transparentBorder;
  }

  public Color getpColor() {
    return pColor;
  }

  public void setpColor(Color pColor) {
    this.pColor = pColor;
  }

  public int getBrushPattern() {
    return BrushPattern;
  }

  public void setBrushPattern(int BrushPattern) {
    this.BrushPattern = BrushPattern;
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
        case 29:
          ProfileID = reader.getDouble();
          break;
        case 30:
          bColor = SchemeParser.parseColor(reader.getInt());
          break;
        case 31:
          pColor = SchemeParser.parseColor(reader.getInt());
          break;
        case 32:
          BkColor = SchemeParser.parseColor(reader.getInt());
          break;
        case 33:
          PenPattern = reader.getInt();
          break;
        case 34:
          BrushPattern = reader.getInt();
          break;
        case 35:
          lWidth = reader.getDouble();
          break;
        case 115:
          CornerStyle = reader.getInt();
          break;
        case 116:
          CornerRadius = reader.getDouble();
          break;
        case 141:
          LineCap = reader.getInt();
          break;
        case 145:
          // toUnsignedInt turns a stored byte of 0xFF into 255 rather than -1.
          Transparent = Byte.toUnsignedInt(reader.getByte());
          break;
        case 146:
          TransparentBorder = Byte.toUnsignedInt(reader.getByte());
          break;
      }
    }
  }

  @Override
  protected synchronized void readExtraTagged(final SchemeParser parser, final TaggedReader reader, final int tag) throws IOException {
    switch (tag) {
      case 12:
        TransparentByLayer = true;
        break;
      case 13:
        TransparentBorderByLayer = true;
        break;
      case 39:
        CompoundType = Byte.toUnsignedInt(reader.getByte());
        break;
      default:
        super.readExtraTagged(parser, reader, tag);
    }
  }

  @Override
  protected synchronized void writeExtraTagged(TaggedWriter writer) throws IOException {
    if (writer == null) {
      return;
    }
    // Superclass extras are written first, then this class's flags, which are emitted only when
    // set or nonzero.
    super.writeExtraTagged(writer);
    if (TransparentByLayer)
      writer.putEmpty(12);
    if (TransparentBorderByLayer)
      writer.putEmpty(13);
    if (CompoundType != 0)
      writer.putInt08(39, (byte) CompoundType);
  }


  @Override
  protected void actualPaint(final Graphics2D g2d, final SchemeEngine Engine)
      throws IllegalAccessException, InstantiationException {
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
    writer.putRaw(3, os);

    // A nonzero profile id replaces explicit styling in the output. A shape with ProfileID 5 and a
    // red bColor writes tag 29 but no tag 30.
    if (ProfileID != 0)
    {
      writer.putDouble(29, ProfileID);
    }
    else
    {
      SchemeUtils.writeColor(writer, 30, bColor);
      SchemeUtils.writeColor(writer, 31, pColor);
      SchemeUtils.writeColor(writer, 32, BkColor);
      if (PenPattern != -1)
        writer.putInt32(33, PenPattern);
      if (BrushPattern != -1)
        writer.putInt32(34, BrushPattern);
      if (lWidth != -1)
        writer.putDouble(35, lWidth);
    }


    if (CornerStyle != 0 && CornerRadius > FloatTolerance)
    {
      writer.putInt32(115, CornerStyle);
      writer.putDouble(116, CornerRadius);
    }

    // LineCap, Transparent and TransparentBorder are written only when nonzero, so zero is the
    // value a reader gets when their tags are absent.
    if (LineCap != 0)
      writer.putInt32(141, LineCap);
    if (Transparent != 0)
      writer.putInt08(145, (byte) Transparent);
    if (TransparentBorder != 0)
      writer.putInt08(146, (byte) TransparentBorder);
  }


  @Override
  protected void calcOrgAndAjust(int idxPoint, boolean ignoreGP) {
    int verticesCount = getVerticesCount();
    // With fewer than two vertices, the origin and the vertices stay as they are.
    if (verticesCount <= 1)
      return;
    // Extremes start at plus and minus Integer.MAX_VALUE, so the first vertex replaces all four.
    double maxPtX = -Integer.MAX_VALUE, maxPtY = -Integer.MAX_VALUE, minPtX = Integer.MAX_VALUE, minPtY = Integer.MAX_VALUE, vX, vY;
    int i;

    for (i = 0; i < verticesCount; i++) {
      vX = getVertexX(i);
      vY = getVertexY(i);
      if (maxPtX < vX) maxPtX = vX;
      if (maxPtY < vY) maxPtY = vY;
      if (minPtX > vX) minPtX = vX;
      if (minPtY > vY) minPtY = vY;
    }
    OrgX = minPtX + (maxPtX - minPtX) / 2;
    OrgY = minPtY + (maxPtY - minPtY) / 2;
    for (i = 0; i < verticesCount; i++) {
      vX = getVertexX(i);
      vY = getVertexY(i);
      setVertex(i, vX - OrgX, vY - OrgY);
    }
  }

  @Override
  public void genDistRadius(boolean ignoreGP) {
    int verticesCount = getVerticesCount();
    // With fewer than two vertices, the stored bounds stay unchanged.
    if (verticesCount <= 1)
      return;
    double maxPtX = -Integer.MAX_VALUE, maxPtY = -Integer.MAX_VALUE, minPtX = Integer.MAX_VALUE, minPtY = Integer.MAX_VALUE;
    int i;
    double vX, vY;
    BaseGraphic.GluePoint gp;

    for (i = 0; i < verticesCount; i++) {
      vX = getVertexX(i);
      vY = getVertexY(i);
      if (maxPtX < vX) maxPtX = vX;
      if (maxPtY < vY) maxPtY = vY;
      if (minPtX > vX) minPtX = vX;
      if (minPtY > vY) minPtY = vY;
    }

    if (!ignoreGP) {
      int cnt = (GluePoints == null) ? 0 : GluePoints.size();
      for (i = 0; i < cnt; i++) {
        gp = GluePoints.get(i);
        vX = gp.ptX;
        vY = gp.ptY;
        if (maxPtX < vX) maxPtX = vX;
        if (maxPtY < vY) maxPtY = vY;
        if (minPtX > vX) minPtX = vX;
        if (minPtY > vY) minPtY = vY;
      }
    }

    // The array holds the four box corners as x,y pairs, then a trailing (0,0) pair; only four
    // points are passed to ptArrToBounds.
    double[] pts = new double[10];
    pts[0] = minPtX;
    pts[1] = minPtY;
    pts[2] = maxPtX;
    pts[3] = minPtY;
    pts[4] = maxPtX;
    pts[5] = maxPtY;
    pts[6] = minPtX;
    pts[7] = maxPtY;
    pts[8] = 0;
    pts[9] = 0;
    pts = SchemeEngine.MulPointsTM(Engine.GTM, pts);
    ptArrToBounds(pts, 4);
  }

  /**
   * Hook that getMinMaxRect consults first. Returning false makes it fall back to scanning the
   * vertices; an override that fills minPt/maxPt returns true to skip that scan.
   */
  public boolean calcPrimPolylineBounds(RealPoint minPt, RealPoint maxPt) {
    return false;
  }

  /**
   * If ptArrToRect yields null, the stored bounds keep their previous values.
   */
  private void ptArrToBounds(double[] points, int cntPoint) {
    RealRect rect = ptArrToRect(points, cntPoint);

    if (rect == null)
      return;
    this.Left = rect.Left;
    this.Top = rect.Top;
    this.Right = rect.Right;
    this.Bottom = rect.Bottom;
  }

  @Override
  public BaseGraphic.RealRect getMinMaxRect() {
    int verticesCount = getVerticesCount();
    if (verticesCount > 0) {
      // The seeds from initMinX/initMaxX and the related methods are starting extremes that the
      // vertex and glue-point scans can only widen.
      RealPoint minPt = new RealPoint(initMinX(), initMinY());
      RealPoint maxPt = new RealPoint(initMaxX(), initMaxY());
      boolean primPolylineBoundsCalced = calcPrimPolylineBounds(minPt, maxPt);
      if (!primPolylineBoundsCalced) {
        for (int i = 0; i < verticesCount; i++) {
          double vX = getVertexX(i);
          double vY = getVertexY(i);
          if (maxPt.X < vX) maxPt.X = vX;
          if (maxPt.Y < vY) maxPt.Y = vY;
          if (minPt.X >= vX) minPt.X = vX;
          if (minPt.Y >= vY) minPt.Y = vY;
        }
      }

      int gluePointsCount = (GluePoints == null) ? 0 : GluePoints.size();
      for (int i = 0; i < gluePointsCount; i++) {
        BaseGraphic.GluePoint gp = GluePoints.get(i);
        if (maxPt.X < gp.ptX) maxPt.X = gp.ptX;
        if (maxPt.Y < gp.ptY) maxPt.Y = gp.ptY;
        if (minPt.X >= gp.ptX) minPt.X = gp.ptX;
        if (minPt.Y >= gp.ptY) minPt.Y = gp.ptY;
      }
      double[] pts = new double[8];
      pts[0] = minPt.X;
      pts[1] = minPt.Y;
      pts[2] = maxPt.X;
      pts[3] = minPt.Y;
      pts[4] = maxPt.X;
      pts[5] = maxPt.Y;
      pts[6] = minPt.X;
      pts[7] = maxPt.Y;
      pts = SchemeEngine.MulPointsTM(SchemeEngine.GenTransform(this), pts);
      return ptArrToRect(pts, 4);
    }
    return new RealRect();
  }
}
