/*
 * Holds a multi-vertex line shape as flat x,y coordinate arrays, plus arrow, pattern and connector
 * settings. It reads and writes them as nested tagged binary records, and parse and
 * writeTaggedData use the same tag numbers. actualPaint either strokes the vertices with the
 * shape's pen or, when a primitive ID resolves, tiles copies of a primitive block along each
 * segment. Glue points are tied to vertices by index or by nearness after the shape transform.
 * Arrow helpers work out whether an end needs an arrow and how far a segment end is pulled back
 * for it.
 */
package inform.agent.schemes;

import inform.adt.LittleEndian;
import inform.adt.taggedio.ByteArrayOutputStream;
import inform.adt.taggedio.TaggedReader;
import inform.adt.taggedio.TaggedReaderException;
import inform.adt.taggedio.TaggedWriter;
import inform.agent.Core;

import java.awt.Graphics2D;
import java.awt.geom.AffineTransform;
import java.awt.geom.Path2D;
import java.io.IOException;
import java.util.Iterator;

public class Polyline extends BaseShape {

    /**
     * Vertex i sits at indices 2i and 2i+1, so the vertex count is length / 2. The array is filled
     * from tag 76 inside tag 74 and written back the same way.
     */
    protected double[] Points = null;
    /**
     * Read from tag 76 inside tag 23; any NaN (or a null result) marks the object as bad.
     */
    protected double[] PointsWithJump = null;
    /**
     * Integer counts read from tag 25 inside tag 24.
     */
    protected int[] PointsCounts = null;
    /**
     * Set by tag 150, for the start or the end arrow depending on which arrow-type tag was read
     * last (see parse).
     */
    protected double[] StartArrowPoints = null;
    protected double[] EndArrowPoints = null;
    protected double[] PointsPikets = null;

    /**
     * When the engine resolves this to a nonzero ID, actualPaint repeats a library primitive along
     * the line instead of drawing a pen stroke.
     */
    protected double PrimID = 0d;
    protected double StartPattern = 0d;
    protected double EndPattern = 0d;

    protected int StartVisArrowType;
    protected int EndVisArrowType;
    /**
     * Kept in the extra tagged block 38 as subtags 1 and 2, not in the main record.
     */
    protected double StartVisArrowPrimId = 0d;
    protected double EndVisArrowPrimId = 0d;
    protected double StartVisArrowSize;
    protected double EndVisArrowSize;
    protected int ConnectorView = 0;

    /**
     * Shape version reported by shapeVersion, built from a fixed little-endian byte sequence.
     */
    private static final int version = LittleEndian.getInt(new byte[]{0x00, 0x00, 0x1D, 0x04}, 0);

    @Override
    public int shapeType() {
        return 210;
    }

    @Override
    public int shapeVersion() {
        return version;
    }

    @Override
    public void assign(BaseGraphic Dest) throws IllegalAccessException, InstantiationException {
        super.assign(Dest);
        Polyline shape = (Polyline) Dest;
        shape.PrimID = PrimID;
        shape.StartPattern = StartPattern;
        shape.EndPattern = EndPattern;
        shape.StartVisArrowType = StartVisArrowType;
        shape.EndVisArrowType = EndVisArrowType;
        shape.StartVisArrowSize = StartVisArrowSize;
        shape.EndVisArrowSize = EndVisArrowSize;
        shape.ConnectorView = ConnectorView;

        int pointsCount = Points.length;
        int pointsWithJumpCount = PointsWithJump.length;
        int plotCount = PointsCounts.length;

        shape.Points = new double[pointsCount];
        shape.PointsWithJump = new double[pointsWithJumpCount];
        shape.PointsCounts = new int[plotCount];

        System.arraycopy(PointsCounts, 0, shape.PointsCounts, 0, plotCount);
        System.arraycopy(Points, 0, shape.Points, 0, pointsCount);
        System.arraycopy(PointsWithJump, 0, shape.PointsWithJump, 0, pointsWithJumpCount);
    }

    public double[] getPoints() {
        return Points;
    }

    public void setPoints(double[] points) {
        Points = points;
    }

    public void setStartVisArrowSize(double startVisArrowSize) {
        StartVisArrowSize = startVisArrowSize;
    }

    public void setEndVisArrowSize(double endVisArrowSize) {
        EndVisArrowSize = endVisArrowSize;
    }

    public int getStartVisArrowType() {
        return StartVisArrowType;
    }

    public int getEndVisArrowType() {
        return EndVisArrowType;
    }

    public double getStartVisArrowSize() {
        return StartVisArrowSize;
    }

    public double getEndVisArrowSize() {
        return EndVisArrowSize;
    }

    /**
     * checks if array has Double.NaN and returns true if yes
     *
     * @param pts Array to check
     * @return boolean true if NaN
     */
    private static boolean isBadPoints(double[] pts) {
        if (pts == null) {
            return true;
        } else {
            for (double pt : pts) {
                if (Double.isNaN(pt)) {
                    return true;
                }
            }
            return false;
        }

    }

    @Override
    protected void parse(SchemeParser Parser, TaggedReader reader) throws IOException, TaggedReaderException {
        // Starts true, so a tag 150 record that comes before any 137 or 138 fills
        // StartArrowPoints.
        boolean isStartArrow = true;
        while (reader.getNextTag() != 0) {
            switch (reader.getCurrentTag()) {
                case 3: {
                    TaggedReader StreamReader = reader.getStreamReader();
                    if (StreamReader != null) {
                        // Base-class fields arrive nested under tag 3, mirroring how
                        // writeTaggedData wraps them.
                        super.parse(Parser, StreamReader);
                    }
                    break;
                }
                case 23: {
                    TaggedReader StreamReader = reader.getStreamReader();
                    if (StreamReader != null) {
                        while (StreamReader.getNextTag() != 0) {
                            if (StreamReader.getCurrentTag() == 76) {
                                PointsWithJump = LittleEndian.toDoubleArray(StreamReader.getRaw());
                                // The array is kept even when bad; only the isBadObject flag
                                // records the problem.
                                if(isBadPoints(PointsWithJump)){
                                    isBadObject = true;
                                }
                            }
                        }
                    }
                    break;
                }
                case 24: {
                    TaggedReader StreamReader = reader.getStreamReader();
                    if (StreamReader != null) {
                        while (StreamReader.getNextTag() != 0) {
                            if (StreamReader.getCurrentTag() == 25) {
                                PointsCounts = LittleEndian.toIntArray(StreamReader.getRaw());
                            }
                        }
                    }
                    break;
                }
                case 74: {
                    TaggedReader StreamReader = reader.getStreamReader();
                    if (StreamReader != null) {
                        while (StreamReader.getNextTag() != 0) {
                            if (StreamReader.getCurrentTag() == 76) {
                                Points = LittleEndian.toDoubleArray(StreamReader.getRaw());
                                if(isBadPoints(Points)){
                                    isBadObject = true;
                                }
                            }
                        }
                    }
                    break;
                }
                // Each arrow-type tag also switches the target of later tag 150 records, for
                // example 137, 150, 138, 150 fills the start points and then the end points.
                case 137:
                    StartVisArrowType = reader.getInt();
					isStartArrow = true;
					break;
                case 138:
                    EndVisArrowType = reader.getInt();
					isStartArrow = false;
                    break;
                case 139:
                    StartVisArrowSize = reader.getDouble();
                    break;
                case 140:
                    EndVisArrowSize = reader.getDouble();
                    break;
                case 148:
                    ConnectorView = reader.getInt();
                    break;
                case 150: {
                    final TaggedReader subReader = reader.getStreamReader();
                    if (subReader != null) {
                        while(subReader.getNextTag() != 0) {
							switch (subReader.getCurrentTag()) {
								case 76:
									if (isStartArrow) {
										StartArrowPoints = LittleEndian.toDoubleArray(subReader.getRaw());
									} else {
										EndArrowPoints = LittleEndian.toDoubleArray(subReader.getRaw());
									}
                            }
                        }
                    }
					break;
                }
                case 77:
                    PrimID = reader.getDouble();
                    break;
                case 117:
                    StartPattern = reader.getDouble();
                    break;
                case 118:
                    EndPattern = reader.getDouble();
                    break;
            }
        }
    }

    @Override
    protected synchronized void readExtraTagged(SchemeParser parser, TaggedReader reader, int tag) throws IOException {
        switch (tag) {
            case 38:
                TaggedReader subReader = reader.getStreamReader();
                while (subReader.next()) {
                    switch (subReader.getCurrentTag()) {
                        case 1:
                            StartVisArrowPrimId = subReader.getDouble();
                            break;
                        case 2:
                            EndVisArrowPrimId = subReader.getDouble();
                            break;
                    }
                }
                break;
            default:
                super.readExtraTagged(parser, reader, tag);
        }
    }

    @Override
    public synchronized void writeTaggedData(TaggedWriter writer, boolean clipboard, boolean simult) throws IOException {
        if (null == writer) {
            return;
        }
        ByteArrayOutputStream os = new ByteArrayOutputStream();
        TaggedWriter subWriter = new TaggedWriter(os);

        // The base data goes into a separate buffer first, so tag 3 is emitted only when the base
        // class actually wrote something.
        super.writeTaggedData(subWriter, clipboard, simult);
        subWriter.flush();
        if (os.size() > 0) {
            writer.putRaw(3, os);
        }
        writeTaggedPoints(writer);
        // 0xD2 is 210, the value this class returns from shapeType. Any type that is neither 0xD2
        // nor 0xD4 stops after the points, without pattern, arrow or connector tags.
        if ((this.shapeType() != 0xD2) && (this.shapeType() != 0xD4)) {
            return;
        }
        // Values at or below FloatTolerance, including negatives, are not written, so a reader
        // that starts from 0 gets 0 back.
        if (PrimID > FloatTolerance) {
            writer.putDouble(77, PrimID);
        }
        if (StartPattern > FloatTolerance) {
            writer.putDouble(117, StartPattern);
        }
        if (EndPattern > FloatTolerance) {
            writer.putDouble(118, EndPattern);
        }

        if (StartVisArrowType != 0) {
            writer.putInt32(137, StartVisArrowType);
        }
        if (EndVisArrowType != 0) {
            writer.putInt32(138, EndVisArrowType);
        }

        if (StartVisArrowSize != 0) {
            writer.putDouble(139, StartVisArrowSize);
        }
        if (EndVisArrowSize != 0) {
            writer.putDouble(140, EndVisArrowSize);
        }
        // Written always, even when zero, unlike the fields above.
        writer.putInt32(148, ConnectorView);
    }

    /**
     * Emits nothing when there are no points. Otherwise it writes tag 74 holding an optional
     * vertex count (tag 75) and the raw coordinates (tag 76).
     */
    synchronized void writeTaggedPoints(TaggedWriter writer) throws IOException {

        if ((Points == null) || (Points.length == 0)) {
            return;
        }

        ByteArrayOutputStream os = new ByteArrayOutputStream();
        TaggedWriter w = new TaggedWriter(os);
        // The count is left out only for exactly four doubles (two vertices). Six doubles, for
        // example, write a count of 3.
        if (Points.length != 4) {
            w.putInt32(75, Points.length / 2);
        }
        w.putRaw(76, LittleEndian.doubleArrayToBinary(Points, Points.length));
        w.flush();
        writer.putRaw(74, os);
        // Pikets are written as a top-level raw tag 0x78 (120), outside the tag 74 block.
        if ((PointsPikets != null) && (PointsPikets.length > 0)) {
            writer.putRaw(0x78, LittleEndian.doubleArrayToBinary(PointsPikets));
        }
    }

    @Override
    protected synchronized void writeExtraTagged(TaggedWriter writer) throws IOException {
        if (writer == null) {
            return;
        }

        super.writeExtraTagged(writer);

        ByteArrayOutputStream stream = new ByteArrayOutputStream();
        TaggedWriter w = new TaggedWriter(stream);

        if (StartVisArrowPrimId != 0) {
            w.putDouble(1, StartVisArrowPrimId);
        }
        if (EndVisArrowPrimId != 0) {
            w.putDouble(2, EndVisArrowPrimId);
        }
        w.flush();
        // When both IDs are zero the whole tag 38 block is omitted, and a later read leaves both
        // at their default 0.
        if (stream.size() > 0) {
            writer.putRaw(38, stream);
        }
    }

    @Override
    protected void actualPaint(Graphics2D g2d, SchemeEngine Engine) throws IllegalAccessException, InstantiationException {
        int pPattern = PenPattern;
        double lPrimID = Engine.getActualPrimID(pPattern, PrimID);
        // Engine.tmpPrimPolylinePaint is set while a primitive is being tiled. A polyline painted
        // inside that primitive therefore drops to the pen branch with pattern 0 instead of tiling
        // again.
        if ((lPrimID != 0) && (Engine.tmpPrimPolylinePaint)) {
            lPrimID = 0;
            pPattern = 0;
        }
        if (lPrimID != 0) {
            Primitive Prim = null;
            // Libraries are searched in order and the first one holding the ID wins. Each library
            // is locked only while it is looked up.
            Iterator it = Engine.s.PrimLibraries.iterator();
            while (it.hasNext()) {
                PrimLibrary Lib = (PrimLibrary) it.next();
                assert(Lib != null);
                synchronized (Lib) {
                    Prim = Lib.Primitives.get(lPrimID);
                    if (Prim != null) {
                        break;
                    }
                }
            }
            // An unresolved primitive, or one without a block, draws nothing; there is no fallback
            // to the pen branch.
            if (Prim == null || Prim.BG == null) {
                return;
            }
            try {
                Engine.tmpPrimPolylinePaint = true;
                GraphicBlock Block = new GraphicBlock();
                Prim.BG.assign(Block);
                Block.LayerID = LayerID;
                double PrimWidth = Block.MaxPtX - Block.MinPtX;
                // A zero or negative width would make the tile count below divide by zero, so
                // nothing is drawn.
                if (PrimWidth <= 0) {
                    return;
                }
                double PrimCenterX = 0;
                if (Block.TransProps == null) {
                    Block.TransProps = new TransformProps();
                }
                PrimCenterX = Block.TransProps.CenterX;
                // CenterShift is half the primitive width minus its transform center. For width 10
                // and CenterX 5 it is 0.
                double CenterShift = 0.5 * PrimWidth - PrimCenterX;
                int p_idx = 0;
                double StartPointX = 0;
                double StartPointY = 0;
                double EndPointX = 0;
                double EndPointY = 0;
                double SegmWidth = 0;
                double SegmHeight = 0;
                double SegmLength = 0;
                int CountInSegm = 0;
                double k = 0;
                double k1 = 0;
                double dx = 0;
                double dy = 0;
                int pcount = Points.length / 2;
                for (int i = 0; i < pcount - 1; i++) {
                    p_idx = 2 * i;
                    StartPointX = Points[p_idx];
                    StartPointY = Points[p_idx + 1];
                    EndPointX = Points[p_idx + 2];
                    EndPointY = Points[p_idx + 3];
                    SegmWidth = EndPointX - StartPointX;
                    SegmHeight = EndPointY - StartPointY;
                    SegmLength = Math.sqrt(SegmWidth * SegmWidth + SegmHeight * SegmHeight);
                    if (SegmLength > 0) {
                        // The step works out to PrimWidth along the segment, because dx =
                        // SegmWidth * PrimWidth / SegmLength. Example: width 10, shift 0, a
                        // horizontal segment of length 25 gives ceil(2.5) = 3 copies at x offsets
                        // 0, 10 and 20.
                        CountInSegm = (int) Math.ceil((SegmLength + CenterShift) / PrimWidth);
                        k = SegmLength / (CountInSegm * PrimWidth);
                        k1 = CountInSegm * k;
                        dx = SegmWidth / k1;
                        dy = SegmHeight / k1;
                        // Rotates each copy to the segment direction, in degrees.
                        Block.TransProps.Angle = Math.atan2(EndPointY - StartPointY, EndPointX - StartPointX) / Math.PI * 180;
                        for (int j = 0; j < CountInSegm; j++) {
                            Block.OrgX = StartPointX + j * dx;
                            Block.OrgY = StartPointY + j * dy;
                            Block.paint(g2d, Engine);
                        }
                    }
                }
            } finally {
                // Reset in finally so an exception or early return does not leave later polylines
                // stuck in the pen branch.
                Engine.tmpPrimPolylinePaint = false;
            }
        } else {
            if (Engine.isNeedPen(pPattern)) {
                Engine.setActualPColor(g2d, pColor);
                Engine.setActualPenStyle(g2d, pPattern, lWidth);
                double[] Pts = null;
                // With UseGTM set, the vertices are first mapped through the engine's global
                // transform; otherwise the stored coordinates are drawn as they are.
                if (Engine.UseGTM) {
                    Pts = Engine.MulPoints(Points);
                } else {
                    Pts = Points;
                }

                int pcount = Pts.length / 2;
                // Three or more vertices with UseJavaShapes take a double-precision Path2D.
                // Otherwise coordinates are rounded to ints for drawPolyline; for example, 2.5
                // becomes 3.
                if (Engine.UseJavaShapes && pcount > 2) {
                    Path2D shape = new Path2D.Double();
                    shape.moveTo(Pts[0], Pts[1]);
                    int idx = 0;
                    for (int i = 1; i < pcount; i++) {
                        idx = 2 * i;
                        shape.lineTo(Pts[idx], Pts[++idx]);
                    }
                    g2d.draw(shape);
                } else {
                    int[] x = new int[pcount];
                    int[] y = new int[pcount];
                    int idx = 0;
                    for (int i = 0; i < pcount; i++) {
                        idx = 2 * i;
                        x[i] = (int) Math.round(Pts[idx]);
                        y[i] = (int) Math.round(Pts[idx + 1]);
                    }
                    g2d.drawPolyline(x, y, pcount);
                }
            }
        }
    }

    @Override
    protected int getVerticesCount() {
        // A null array counts as zero vertices; an odd trailing coordinate is ignored by the
        // integer division.
        return Points == null ? 0 : Points.length / 2;
    }

    @Override
    protected double getVertexX(int index) {
        int cnt = Points == null ? 0 : Points.length / 2;
        // The index check runs only with assertions enabled. Without it, a bad index throws from
        // the array access, or a null Points throws on access.
        assert(index>=0 && index<cnt);
        return Points[index * 2];
    }

    @Override
    protected double getVertexY(int index) {
        int cnt = Points == null ? 0 : Points.length / 2;
        assert(index>=0 && index<cnt);
        return Points[index * 2 + 1];
    }

    @Override
    protected void setVertex(int index, double x, double y) {
        int cnt = Points == null ? 0 : Points.length / 2;
        assert(index>=0 && index<cnt);
        Points[index * 2] = x;
        Points[index * 2 + 1] = y;
    }

    /**
     * Adds the glue point and, if that succeeded and idx is a valid vertex, binds the newest glue
     * point (the last in the list) to that vertex. Then it tries to bind any still-unbound glue
     * points by position.
     */
    public boolean addGluePointToVertex(double x, double y, int idx) {
        boolean result = super.addGluePoint(x, y);
        int verticesCount = getVerticesCount();
        int gluePointsCount = GluePoints == null ? 0 : GluePoints.size();
        if (result && idx >= 0 && idx < verticesCount && gluePointsCount > 0) {
            GluePoints.get(gluePointsCount - 1).vertIdx = idx;
        }
        smartRevertexNearGlueds();

        return result;
    }

    @Override
    public boolean addGluePoint(double x, double y) {
        boolean result = super.addGluePoint(x, y);
        smartRevertexNearGlueds();

        return result;
    }

    /**
     * For each glue point with vertIdx -1, compares it against every vertex after both go through
     * the shape's transform. A vertex within FloatTolerance that has no glue yet and is gluable
     * takes the point, which is then snapped to that vertex's untransformed coordinates.
     */
    private void smartRevertexNearGlueds() {
        GluePoint gp;
        int gluePointsCount = GluePoints == null ? 0 : GluePoints.size();
        double gluePt[] = new double[2];
        double pt[] = new double[2];
        AffineTransform tm = SchemeEngine.GenTransform(this);
        for (int j = 0; j < gluePointsCount; j++) {
            gp = GluePoints.get(j);
            if (gp.vertIdx == -1) { // проверяем эти точки
                gluePt[0] = gp.ptX;
                gluePt[1] = gp.ptY;
                gluePt = SchemeEngine.MulPointsTM(tm, gluePt);
                int cnti = getVerticesCount();
                for (int i = 0; i < cnti; i++) {
                    pt[0] = getVertexX(i);
                    pt[1] = getVertexY(i);
                    pt = SchemeEngine.MulPointsTM(tm, pt);
                    double mag2D = Math.sqrt((pt[0] - gluePt[0]) * (pt[0] - gluePt[0]) + (pt[1] - gluePt[1]) * (pt[1] - gluePt[1]));
                    if (mag2D <= FloatTolerance) {
                        // The vertex loop does not stop at the first match, so when several
                        // vertices qualify, the last qualifying index is kept.
                        if (glueByVertIdx(i) == null && isVertexGluable(i)) {
                            gp.vertIdx = i;
                            gp.ptX = getVertexX(i);
                            gp.ptY = getVertexY(i);
                        }
                    }
                }
            }
        }
    }

    /**
     * True when a start arrow type is set, or when vertex 0 carries a glue point with
     * contactNumber 2 and bit 4 set in its flags. Fewer than two vertices skip the glue check.
     */
    public boolean checkIfFirstArrowNeeded() {
        GluePoint gp;
        if (StartVisArrowType != 0) {
            return true;
        }
        if (getVerticesCount() > 1 && GluePoints != null && GluePoints.size() > 0) {
            gp = glueByVertIdx(0);
            if (gp != null && gp.contactNumber == 2 && (gp.flags & 4) != 0) {
                return true;
            }
        }
        return false;
    }

    /**
     * Same test as checkIfFirstArrowNeeded, using the end arrow type and the last vertex.
     */
    public boolean checkIfLastArrowNeeded() {
        GluePoint gp;
        if (EndVisArrowType != 0) {
            return true;
        }
        if (getVerticesCount() > 1 && GluePoints != null && GluePoints.size() > 0) {
            gp = glueByVertIdx(getVerticesCount() - 1);
            if (gp != null && gp.contactNumber == 2 && (gp.flags & 4) != 0) {
                return true;
            }
        }
        return false;
    }

    /**
     * Returns where the segment from beginIndex to endIndex should end so the arrow at endIndex
     * fits. The started flag picks the start or end arrow settings. The result lies on the line
     * through both points, arrowLength back from the end point.
     */
    public RealPoint trimSegmentByArrow(double[] pts, int beginIndex, int endIndex, boolean started) {
        // 1) Determine how ends sizes
        double arrowWidth = lWidth;
        double arrowSize = started ? StartVisArrowSize : EndVisArrowSize;
        int arrowType = started ? StartVisArrowType : EndVisArrowType;

        RealPoint rpBegin = new RealPoint(pts[beginIndex * 2], pts[beginIndex * 2 + 1]);
        RealPoint rpEnd = new RealPoint(pts[endIndex * 2], pts[endIndex * 2 + 1]);
        // For an arrow type, the size is scaled by type, a size at or below 1e-12 returns the
        // untouched end, and the width becomes size / 6 so that the length below equals the
        // adjusted size.
        if (arrowType != 0) {
            if (arrowSize <= 1e-12) {
                return rpEnd;
            }
            switch (arrowType) {
                case 2:
                case 4:
                case 5:
                case 6:
                case 7:
                case 9:
                case 16:
                case 29:
                    // These types pull back only by half the line width, and only with a positive
                    // width and LineCap 2; otherwise the end is kept.
                    if (arrowWidth <= 0 || LineCap != 2) {
                        return rpEnd;
                    }
                    arrowSize = 0;
                    break;
                case 8:
                case 10:
                case 11:
                case 32:
                    arrowSize = arrowSize / 2;
                    break;
                case 19:
                case 25:
                case 28:
                    return rpEnd;
                case 21:
                case 22:
                    arrowSize = arrowSize * 1.95;
                    break;
                case 23:
                case 24:
                    arrowSize = arrowSize * 2.5;
                    break;
                case 26:
                case 27:
                case 30:
                case 31:
                    arrowSize = arrowSize * 2;
                    break;
                default:
                    break;
            }

            // With LineCap 2, half the pen width is added. For example, type 8, size 12 and width
            // 2 give 6 + 1 = 7, then a width of 7/6 and a length of 7.
            if (arrowWidth > 0 && LineCap == 2) {
                arrowSize += arrowWidth / 2;
            }
            arrowWidth = arrowSize / 6;
        }

        double arrowLength;

        // A width at or below 1e-12 still gives a length of 6, which covers type 0 drawn with a
        // zero pen width.
        if (arrowWidth <= 1e-12) {
            arrowLength = 6;
        } else {
            arrowLength = 6 * arrowWidth;
        }
        if ((arrowLength < 1e-12) && (arrowLength > -1e-12)) {
            return rpEnd;
        }
        // 2) Calculate arrow end point coordinates
        double lambda = Math.abs(SchemeUtils.mag2d(rpBegin, rpEnd) - arrowLength) / arrowLength;
        if (((1 + lambda) <= 1e-12) || (lambda <= 0)) {
            return rpEnd;
        }

        return new RealPoint((rpBegin.X + lambda * rpEnd.X) / (1 + lambda), (rpBegin.Y + lambda * rpEnd.Y) / (1 + lambda));
    }

    /**
     * Copies the geometry and style of another polyline into this shape, but gives it a new ID.
     */
    public void convertFrom(Polyline polyline) {
        this.Left = polyline.Left;
        this.Top = polyline.Top;
        this.Right = polyline.Right;
        this.Bottom = polyline.Bottom;
        this.OrgX = polyline.OrgX;
        this.OrgY = polyline.OrgY;
        this.ID = Core.generateId();
        this.LayerID = polyline.LayerID;
        this.ParentGB = polyline.ParentGB;
        this.StringProps = polyline.StringProps;

        // The transform is copied field by field into a new TransformProps, so the two shapes do
        // not share it.
        if (polyline.TransProps != null) {
            this.TransProps = new TransformProps();
            this.TransProps.Angle = polyline.TransProps.Angle;
            this.TransProps.CenterX = polyline.TransProps.CenterX;
            this.TransProps.CenterY = polyline.TransProps.CenterY;
            this.TransProps.ScaleX = polyline.TransProps.ScaleX;
            this.TransProps.ScaleY = polyline.TransProps.ScaleY;
            this.TransProps.SkewX = polyline.TransProps.SkewX;
            this.TransProps.SkewY = polyline.TransProps.SkewY;
        }

        this.ProfileID = polyline.ProfileID;
        this.bColor = polyline.bColor;
        this.pColor = polyline.pColor;
        this.BkColor = polyline.BkColor;
        this.PenPattern = polyline.PenPattern;
        this.BrushPattern = polyline.BrushPattern;
        this.lWidth = polyline.lWidth;
        this.CornerStyle = polyline.CornerStyle;
        this.CornerRadius = polyline.CornerRadius;
        this.LineCap = polyline.LineCap;
        this.Transparent = polyline.Transparent;
        this.TransparentBorder = polyline.TransparentBorder;
        this.TransparentByLayer = polyline.TransparentByLayer;
        this.TransparentBorderByLayer = polyline.TransparentBorderByLayer;

        this.PrimID = polyline.PrimID;

        this.StartPattern = polyline.StartPattern;
        this.EndPattern = polyline.EndPattern;

        this.StartVisArrowType = polyline.StartVisArrowType;
        this.EndVisArrowType = polyline.EndVisArrowType;
        this.StartVisArrowSize = polyline.StartVisArrowSize;
        this.EndVisArrowSize = polyline.EndVisArrowSize;

        this.ConnectorView = polyline.ConnectorView;
        // The arrays are assigned by reference and stay shared with the source, so changing
        // vertices in one shape changes the other.
        this.Points = polyline.Points;
        this.PointsWithJump = polyline.PointsWithJump;
        this.PointsCounts = polyline.PointsCounts;
        this.StartArrowPoints = polyline.StartArrowPoints;
        this.EndArrowPoints = polyline.EndArrowPoints;
        this.PointsPikets = polyline.PointsPikets;

        // Polygon and Region targets get a single contour count covering every source vertex. For
        // example, 10 doubles give Counts {5}.
        if (this instanceof Polygon) {
            Polygon polygon = (Polygon) this;
            polygon.Counts = new int[]{polyline.Points.length / 2};
        } else if (this instanceof Region) {
            Region region = (Region) this;
            region.Counts = new int[]{polyline.Points.length / 2};
        }
    }
}
