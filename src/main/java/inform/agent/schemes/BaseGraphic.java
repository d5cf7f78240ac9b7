/*
 * Models a shape in a scheme: its bounding box and origin, optional transform and text properties,
 * glue points, visual effects and extra metadata, and converts all of it to and from a tagged
 * binary stream. parse reads tags until the reader reports tag 0, creating TransProps, StringProps
 * and the glue list only when their tags appear. writeBG writes a shape class header and then
 * writeTaggedData, which emits most of the tags parse reads. Glue points are nested under tag 21,
 * and extra data goes under an empty tag 119 followed by a raw 202 block that readExtraTagged
 * decodes tag by tag. paint saves the current transform, applies this shape's transform, delegates
 * drawing to the subclass's actualPaint and restores the transform afterwards, while the scale
 * helpers offset a parent's scaling when FixScaleX or FixScaleY is set.
 */
package inform.agent.schemes;

import inform.adt.DateTime;
import inform.adt.LittleEndian;
import inform.adt.taggedio.ByteArrayOutputStream;
import inform.adt.taggedio.TaggedReader;
import inform.adt.taggedio.TaggedReaderException;
import inform.adt.taggedio.TaggedWriter;
import inform.agent.Core;
import inform.agent.schemes.effects.Glow;
import inform.agent.schemes.effects.Reflection;
import inform.agent.schemes.effects.Shadow;
import inform.agent.schemes.effects.SoftEdges;

import java.awt.Graphics2D;
import java.awt.geom.AffineTransform;
import java.io.IOException;
import java.util.ArrayList;
import java.util.List;

public abstract class BaseGraphic {

    /**
     * Notes loaded from extra tag 14; writeExtraTagged stores them back only when containsNotes
     * reports a non-empty note list.
     */
    private SchemePageNotes bgNotes;
    /**
     * Control point list that this class only stores and hands out; it is neither parsed nor
     * written here.
     */
    private List<PrimControlPoint> PrimControlPoints = null;

    /**
     * Mutable double-precision point; its fields are package-visible, so parse writes the snap
     * offset through rel.X and rel.Y directly.
     */
    public static class RealPoint {

        public RealPoint() {
        }

        public RealPoint(double x, double y) {
            X = x;
            Y = y;
        }

        /**
         * A null source leaves the new point at (0, 0).
         */
        public RealPoint(RealPoint p) {
            if (p != null) {
                X = p.X;
                Y = p.Y;
            }
        }

        /**
         * Builds a new two-element array on each call, so writing into the result does not move
         * the point.
         */
        public double[] getPoint() {
            return new double[]{X, Y};
        }
        double X = 0;
        double Y = 0;

        public double getX() {
            return X;
        }

        public void setX(double X) {
            this.X = X;
        }

        public double getY() {
            return Y;
        }

        public void setY(double Y) {
            this.Y = Y;
        }
    }

    /**
     * List of points that converts to and from a flat interleaved x,y array, e.g. (1,2),(3,4)
     * becomes [1, 2, 3, 4].
     */
    public static class RealPoints extends ArrayList<RealPoint> {

        public double[] getPoints() {
            int len = size();
            double[] result = new double[len * 2];
            int idx = 0;
            for (int i = 0; i < len; i++) {
                RealPoint point = get(i);
                result[idx++] = point.X;
                result[idx++] = point.Y;
            }
            return result;
        }

        public RealPoints() {
        }

        /**
         * Expects an even-length array read in pairs; [1, 2, 3, 4] adds (1,2) and then (3,4).
         */
        public RealPoints(double[] points) {
            for (int i = 0; i < points.length; i += 2) {
                double x = points[i];
                double y = points[i + 1];
                this.add(new RealPoint(x, y));
            }
        }
    }

    /**
     * Plain edge holder with no normalisation, so it keeps whatever edges it is given; ptArrToRect
     * fills it with Top as the smallest y and Bottom as the largest.
     */
    public static class RealRect {

        double Left = 0;
        double Top = 0;
        double Right = 0;
        double Bottom = 0;

        public double getLeft() {
            return Left;
        }

        public void setLeft(double Left) {
            this.Left = Left;
        }

        public double getTop() {
            return Top;
        }

        public void setTop(double Top) {
            this.Top = Top;
        }

        public double getRight() {
            return Right;
        }

        public void setRight(double Right) {
            this.Right = Right;
        }

        public double getBottom() {
            return Bottom;
        }

        public void setBottom(double Bottom) {
            this.Bottom = Bottom;
        }
    }

    /**
     * Shape type and version pair that writeBG passes to SchemeUtils.writeShapeClassInfo as the
     * header of every serialised shape.
     */
    public static class ShapeClassInfo {

        int shapeType;
        int version = 0;
    }

    /**
     * Snap target of a glue point, read from glue tags 17 to 22; snapBgChildIdx starts at -1, and
     * writeTaggedGluePoint omits tag 19 while it is negative.
     */
    public static class SnapParams {

        double snapBgId = 0;
        double snapBgChildId = 0;
        int snapBgChildIdx = -1;
        int snapVertIdx = 0;
        RealPoint rel = new BaseGraphic.RealPoint();
    }

    /**
     * Connection point of a shape. parse treats a negative parentPointIdx as the single dynamic
     * glue point, and writeTaggedGluePoint skips any point whose autoGen is 2.
     */
    public static class GluePoint {

        double ptX = 0;
        double ptY = 0;
        byte flags = 0;
        int parentPointIdx = 0;
        int vertIdx = 0;
        int contactNumber = 0;
        double joinId = 0;
        byte autoGen = 0;
        SnapParams snapPrm;
    }
    /**
     * Threshold that writeTaggedData uses to decide whether a transform value differs from its
     * neutral value (0 for angle and skew, 1 for scale).
     */
    public static double FloatTolerance = 0.000000000001;
    public static int NO_POINT = Integer.MAX_VALUE;
    /**
     * Parent shape; needFixScale looks up both the parent and the grandparent.
     */
    BaseGraphic ParentGB = null;
    /**
     * Bounding box read from and written to tag 6 as four little-endian doubles in the order Left,
     * Top, Right, Bottom.
     */
    double Left = 0;
    double Top = 0;
    double Right = 0;
    double Bottom = 0;
    /**
     * Origin, stored as tag 4 in the same two-double layout.
     */
    double OrgX = 0;
    double OrgY = 0;
    private double AngleRoundSize = 0;
    /**
     * Zero means the shape has no identifier yet; writeTaggedData assigns one from Core.generateId
     * on its first write.
     */
    protected double ID = 0;
    protected double LayerID = 0;
    /**
     * Extra tag 1; written only when non-zero.
     */
    double ContainerID = 0;
    /**
     * FixScaleX and FixScaleY come from extra tags 3 and 4 and drive needFixScale; Hidden comes
     * from tag 149; isBadObject is changed only through its accessors.
     */
    boolean FixScaleX,
            FixScaleY,
            Hidden,
            isBadObject;
    String Categories = null;
    /**
     * Null until a transform tag or setter supplies it; the scale helpers then treat scale as 1,
     * and writeTaggedData emits no transform tags.
     */
    TransformProps TransProps = null;
    TextProps StringProps = null;
    /**
     * Non-dynamic glue points in stream order; the dynamic point is kept apart in
     * DynamicGluePoint.
     */
    protected List<GluePoint> GluePoints = null;
    GluePoint DynamicGluePoint = null;
    EmbeddedText EmbeddedText = null;
    /**
     * Each effect starts as its NO_EFFECT value; readTaggedEffects replaces all four with new
     * instances as soon as an effects block is read.
     */
    Reflection ReflectionEffect = Reflection.NO_EFFECT;
    Glow GlowEffect = Glow.NO_EFFECT;
    SoftEdges SoftEdgesEffect = SoftEdges.NO_EFFECT;
    Shadow ShadowEffect = Shadow.NO_EFFECT;
    public String url = null;
    public String urlDescription = null;
    protected SchemeEngine Engine;

    public double getBottom() {
        return Bottom;
    }

    /**
     * Copies geometry, identifiers, parent link and URL fields, and puts fresh TransformProps and
     * TextProps objects into Dest so later edits to one shape's properties leave the other
     * unchanged. Glue points, flags, categories, notes, embedded text, effects, ContainerID and
     * AngleRoundSize are not copied, and a null source property clears the destination's.
     */
    public void assign(BaseGraphic Dest) throws IllegalAccessException, InstantiationException {
        Dest.Left = Left;
        Dest.Top = Top;
        Dest.Right = Right;
        Dest.Bottom = Bottom;
        Dest.OrgX = OrgX;
        Dest.OrgY = OrgY;
        Dest.ID = ID;
        Dest.LayerID = LayerID;
        Dest.ParentGB = ParentGB;
        Dest.url = url;
        Dest.urlDescription = urlDescription;
        if (TransProps != null) {
            Dest.TransProps = new TransformProps();
            Dest.TransProps.Angle = TransProps.Angle;
            Dest.TransProps.CenterX = TransProps.CenterX;
            Dest.TransProps.CenterY = TransProps.CenterY;
            Dest.TransProps.ScaleX = TransProps.ScaleX;
            Dest.TransProps.ScaleY = TransProps.ScaleY;
            Dest.TransProps.SkewX = TransProps.SkewX;
            Dest.TransProps.SkewY = TransProps.SkewY;
        } else {
            Dest.TransProps = null;
        }
        if (StringProps != null) {
            Dest.StringProps = new TextProps();
            Dest.StringProps.Caption = StringProps.Caption;
            Dest.StringProps.Hint = StringProps.Hint;
            Dest.StringProps.Name = StringProps.Name;
        } else {
            Dest.StringProps = null;
        }
    }

    /**
     * Empty hook that subclasses may override.
     */
    protected void afterParse() {
    }

    /**
     * Reads top-level tags into fields until getNextTag returns 0; tags without a case are passed
     * over by the switch. Subclasses can extend reading through readExtraTagged, which tag 119
     * feeds.
     */
    protected void parse(SchemeParser Parser, TaggedReader reader) throws IOException, TaggedReaderException {
        while (reader.getNextTag() != 0) {
            switch (reader.getCurrentTag()) {
                case 4: {
                    // Payload is two little-endian doubles at byte offsets 0 and 8.
                    byte[] tmpBytes = reader.getRaw();
                    OrgX = LittleEndian.getDouble(tmpBytes, 0);
                    OrgY = LittleEndian.getDouble(tmpBytes, 8);
                    break;
                }
                case 5: {
                    byte[] tmpBytes = reader.getRaw();
                    if (TransProps == null) {
                        TransProps = new TransformProps();
                    }
                    TransProps.CenterX = LittleEndian.getDouble(tmpBytes, 0);
                    TransProps.CenterY = LittleEndian.getDouble(tmpBytes, 8);
                    break;
                }
                case 6: {
                    byte[] tmpBytes = reader.getRaw();
                    // Payload is four little-endian doubles at offsets 0, 8, 16 and 24.
                    Left = LittleEndian.getDouble(tmpBytes, 0);
                    Top = LittleEndian.getDouble(tmpBytes, 8);
                    Right = LittleEndian.getDouble(tmpBytes, 16);
                    Bottom = LittleEndian.getDouble(tmpBytes, 24);
                    break;
                }
                case 7:
                    if (TransProps == null) {
                        TransProps = new TransformProps();
                    }
                    TransProps.Angle = reader.getDouble();
                    break;
                case 8:
                    if (TransProps == null) {
                        TransProps = new TransformProps();
                    }
                    TransProps.ScaleX = reader.getDouble();
                    break;
                case 9:
                    if (TransProps == null) {
                        TransProps = new TransformProps();
                    }
                    TransProps.ScaleY = reader.getDouble();
                    break;
                case 10:
                    if (TransProps == null) {
                        TransProps = new TransformProps();
                    }
                    TransProps.SkewX = reader.getDouble();
                    break;
                case 11:
                    if (TransProps == null) {
                        TransProps = new TransformProps();
                    }
                    TransProps.SkewY = reader.getDouble();
                    break;
                case 12:
                    if (StringProps == null) {
                        StringProps = new TextProps();
                    }
                    StringProps.Caption = reader.getUnicode();
                    break;
                case 13:
                    if (StringProps == null) {
                        StringProps = new TextProps();
                    }
                    StringProps.Hint = reader.getUnicode();
                    break;
                case 15:
                    ID = reader.getDouble();
                    break;
                case 17:
                    LayerID = reader.getDouble();
                    break;
                case 21: {
                    // The list is created even if the nested stream holds no glue point records.
                    if (GluePoints == null) {
                        GluePoints = new ArrayList<>();
                    }
                    TaggedReader gluePointsReader = reader.getStreamReader(21);
                    // The tag 21 stream contains one tag 22 record per glue point, each a nested
                    // stream of field tags.
                    while (gluePointsReader.next()) {
                        switch (gluePointsReader.getCurrentTag()) {
                            case 22: {
                                TaggedReader gluePointReader = gluePointsReader.getStreamReader(22);
                                BaseGraphic.GluePoint gp = new BaseGraphic.GluePoint();
                                while (gluePointReader.next()) {
                                    switch (gluePointReader.getCurrentTag()) {
                                        case 17:
                                            // Tag 17 creates the snap parameters; tags 18 to 22
                                            // assert they already exist, which holds for data
                                            // written by writeTaggedGluePoint because it writes
                                            // tag 17 first.
                                            if (gp.snapPrm == null) {
                                                gp.snapPrm = new SnapParams();
                                            }
                                            gp.snapPrm.snapBgId = gluePointReader.getDouble();
                                            break;
                                        case 18:
                                            assert (gp.snapPrm != null);
                                            gp.snapPrm.snapBgChildId = gluePointReader.getDouble();
                                            break;
                                        case 19:
                                            assert (gp.snapPrm != null);
                                            gp.snapPrm.snapBgChildIdx = gluePointReader.getInt();
                                            break;
                                        case 20:
                                            assert (gp.snapPrm != null);
                                            gp.snapPrm.snapVertIdx = gluePointReader.getInt();
                                            break;
                                        case 21:
                                            assert (gp.snapPrm != null);
                                            gp.snapPrm.rel.X = gluePointReader.getDouble();
                                            break;
                                        case 22:
                                            assert (gp.snapPrm != null);
                                            gp.snapPrm.rel.Y = gluePointReader.getDouble();
                                            break;
                                        case 23:
                                            gp.flags = gluePointReader.getByte();
                                            break;
                                        case 24: {
                                            byte[] data = gluePointReader.getRaw(24);
                                            gp.ptX = LittleEndian.getDouble(data, 0);
                                            gp.ptY = LittleEndian.getDouble(data, 8);
                                            break;
                                        }
                                        case 25:
                                            gp.parentPointIdx = gluePointReader.getInt();
                                            break;
                                        case 26:
                                            gp.vertIdx = gluePointReader.getInt();
                                            break;
                                        case 27:
                                            gp.contactNumber = gluePointReader.getInt();
                                            break;
                                        case 28:
                                            gp.joinId = gluePointReader.getDouble();
                                            break;
                                    }
                                }
                                // A negative parent index marks the dynamic point
                                // (addDynamicGluePoint uses -1); a later dynamic record replaces
                                // an earlier one, and all other points are appended in stream
                                // order.
                                if (gp.parentPointIdx < 0) {
                                    DynamicGluePoint = gp;
                                } else {
                                    GluePoints.add(gp);
                                }
                            }
                            break;
                        }
                    }
                    break;
                }
                case 112:
                    if (StringProps == null) {
                        StringProps = new TextProps();
                    }
                    StringProps.Name = reader.getString();
                    break;
                case 119: {
                    // Tag 119 is an empty marker; the actual extra data follows as a 202 stream
                    // whose tags are handed one by one to readExtraTagged.
                    reader.skip();
                    TaggedReader stream = reader.getStreamReader(202);
                    while (stream.next()) {
                        readExtraTagged(Parser, stream, stream.getCurrentTag());
                    }
                }
                break;
                case 149:
                    Hidden = reader.getBoolean();
                    break;
            }
        }
    }

    /**
     * Returns without drawing when the engine's current layer is not visible in its layer
     * configuration. With UseGTM the shape's transform is combined into Engine.GTM and its angle
     * into Engine.tmpAngle; otherwise it is applied straight to g2d. Either way the finally blocks
     * restore the previous state, so sibling shapes drawn next are not affected even if
     * actualPaint throws.
     */
    protected void paint(Graphics2D g2d, SchemeEngine Engine) throws IllegalAccessException, InstantiationException {
        if (Engine.tmpLayer != null && !Engine.tmpLayer.getConfigVisible(Engine.getLayersConfig())) {
            return;
        }
        // Holds a copy of the matrix in use before this shape, since GTM and the g2d transform are
        // changed while painting.
        AffineTransform OldGTM = new AffineTransform();
        if (Engine.UseGTM) {
            OldGTM.setTransform(Engine.GTM);
            double OldAngle = Engine.tmpAngle;
            // tmpAngle adds up the rotations of nested shapes: a parent at 30 and a child at 15
            // give 45 while the child paints, and 30 again once it finishes.
            if ((TransProps != null) && (TransProps.Angle != 0)) {
                Engine.tmpAngle += TransProps.Angle;
            }
            try {
                Engine.GTM.concatenate(SchemeEngine.GenTransform(this));
                actualPaint(g2d, Engine);
            } finally {
                Engine.GTM.setTransform(OldGTM);
                Engine.tmpAngle = OldAngle;
            }
        } else {
            OldGTM.setTransform(g2d.getTransform());
            try {
                SchemeEngine.Transform(g2d, this);
                actualPaint(g2d, Engine);
            } finally {
                g2d.setTransform(OldGTM);
            }
        }
    }

    protected abstract void actualPaint(Graphics2D g2d, SchemeEngine Engine) throws IllegalAccessException, InstantiationException;

    /**
     * Type code written in the shape header; subclasses override it, and emText and needFixScale
     * compare other shapes' codes against fixed values.
     */
    public int shapeType() {
        return 201;
    }

    public int shapeVersion() {
        return version;
    }

    public ShapeClassInfo getShapeClassInfo() {
        ShapeClassInfo result = new ShapeClassInfo();
        result.shapeType = shapeType();
        result.version = shapeVersion();
        return result;
    }
    /**
     * Version value shared by every shape that does not override shapeVersion.
     */
    private static final int version = LittleEndian.getInt(new byte[]{0x00, 0x00, 0x1D, 0x02}, 0);

    /**
     * Each text setter creates StringProps on first use so callers need not check for null.
     */
    public void setCaption(String value) {
        if (StringProps == null) {
            StringProps = new TextProps();
        }
        StringProps.Caption = value;
    }

    public void setName(String value) {
        if (StringProps == null) {
            StringProps = new TextProps();
        }
        StringProps.Name = value;
    }

    public void setHint(String value) {
        if (StringProps == null) {
            StringProps = new TextProps();
        }
        StringProps.Hint = value;
    }

    /**
     * Serialises this shape, header included, into a new byte array with clipboard and simult both
     * false.
     */
    public synchronized byte[] asBinary() throws IOException {
        ByteArrayOutputStream os = new ByteArrayOutputStream();
        TaggedWriter writer = new TaggedWriter(os);
        writeBG(writer, false, false);
        return os.toByteArray();
    }

    /**
     * The header has to come before the tagged fields; flush makes sure buffered output reaches
     * the stream before the caller reads it.
     */
    public synchronized void writeBG(TaggedWriter writer, boolean clipboard, boolean simult) throws IOException {
        SchemeUtils.writeShapeClassInfo(writer, getShapeClassInfo());
        writeTaggedData(writer, clipboard, simult);
        writer.flush();
    }

    /**
     * Writes the shape's fields as tags, leaving out values equal to their defaults to keep the
     * stream short. A null writer returns without any side effect, but otherwise the first call
     * gives the shape a permanent ID.
     */
    public synchronized void writeTaggedData(TaggedWriter writer, boolean clipboard, boolean simult) throws IOException {
        if (writer == null) {
            return;
        }
        // The ID assigned here is the one the tag 15 check below writes.
        if (ID == 0) {
            ID = Core.generateId();
        }
        SchemeUtils.writeDoubles(writer, 4, OrgX, OrgY);
        if (TransProps != null) {
            SchemeUtils.writeDoubles(writer, 5, TransProps.CenterX, TransProps.CenterY);
        }
        writeTaggedBounds(writer);
        if (TransProps != null) {
            // Values within 1e-12 of neutral are left out: a ScaleX of 1.0000000000001 is dropped,
            // while 1.001 is written as tag 8.
            if (Math.abs(TransProps.Angle) > FloatTolerance) {
                writer.putDouble(7, TransProps.Angle);
            }
            if (Math.abs(1 - TransProps.ScaleX) > FloatTolerance) {
                writer.putDouble(8, TransProps.ScaleX);
            }
            if (Math.abs(1 - TransProps.ScaleY) > FloatTolerance) {
                writer.putDouble(9, TransProps.ScaleY);
            }
            if (Math.abs(TransProps.SkewX) > FloatTolerance) {
                writer.putDouble(10, TransProps.SkewX);
            }
            if (Math.abs(TransProps.SkewY) > FloatTolerance) {
                writer.putDouble(11, TransProps.SkewY);
            }
        }
        if (StringProps != null) {
            // Name uses putString while Caption and Hint use putUnicode, matching parse's
            // getString for tag 112 and getUnicode for tags 12 and 13.
            if (StringProps.Name != null && !StringProps.Name.isEmpty()) {
                writer.putString(112, StringProps.Name);
            }
            if (StringProps.Caption != null && !StringProps.Caption.isEmpty()) {
                writer.putUnicode(12, StringProps.Caption);
            }
            if (StringProps.Hint != null && !StringProps.Hint.isEmpty()) {
                writer.putUnicode(13, StringProps.Hint);
            }
        }
        if (ID != 0) {
            writer.putDouble(15, ID);
        }
        writeTaggedGluePoints(writer);
        // Tag 16 is stamped with the current time on every write; parse does not read it back.
        writer.putDouble(16, DateTime.currentDateTime());
        if (LayerID != 0) {
            writer.putDouble(17, LayerID);
        }
        if (Hidden) {
            writer.putBool(149, Hidden);
        }
        // Extra tags are built in a separate buffer so that the 119 marker and 202 block are
        // written only when there is extra data.
        ByteArrayOutputStream extraOS = new ByteArrayOutputStream();
        TaggedWriter extraW = new TaggedWriter(extraOS);
        writeExtraTagged(extraW);
        extraW.flush();
        if (extraOS.size() > 0) {
            writer.putEmpty(119);
            writer.putRaw(202, extraOS);
        }
    }

    /**
     * Writes the bounding box as tag 6 in the layout parse expects.
     */
    synchronized void writeTaggedBounds(TaggedWriter writer) throws IOException {
        SchemeUtils.writeDoubles(writer, 6, Left, Top, Right, Bottom);
    }

    /**
     * Writes nothing when there is neither a dynamic point nor any listed point. Otherwise the
     * dynamic point goes first and the list follows in order, so rereading rebuilds the same list.
     */
    synchronized void writeTaggedGluePoints(TaggedWriter writer) throws IOException {
        if (writer == null || (DynamicGluePoint == null && (GluePoints == null || GluePoints.isEmpty()))) {
            return;
        }
        ByteArrayOutputStream os = new ByteArrayOutputStream();
        TaggedWriter w = new TaggedWriter(os);
        if (DynamicGluePoint != null) {
            writeTaggedGluePoint(w, DynamicGluePoint);
        }
        if (GluePoints != null) {
            for (BaseGraphic.GluePoint gp : GluePoints) {
                writeTaggedGluePoint(w, gp);
            }
        }
        w.flush();
        writer.putRaw(21, os);
    }

    synchronized void writeTaggedGluePoint(TaggedWriter w, GluePoint gp) throws IOException {
        assert (gp != null);
        // Points with autoGen 2 are left out of the stream.
        if (gp.autoGen == 2) {
            return;
        }
        ByteArrayOutputStream os1 = new ByteArrayOutputStream();
        TaggedWriter w1 = new TaggedWriter(os1);
        // Zero-valued fields are omitted because a freshly constructed GluePoint in parse already
        // holds zero; a dynamic point's parentPointIdx of -1 is non-zero, so it is written and the
        // point is read back as dynamic.
        if (gp.flags != 0) {
            w1.putInt08(23, gp.flags);
        }
        if (gp.ptX != 0 || gp.ptY != 0) {
            SchemeUtils.writeDoubles(w1, 24, gp.ptX, gp.ptY);
        }
        if (gp.parentPointIdx != 0) {
            w1.putInt32(25, gp.parentPointIdx);
        }
        if (gp.vertIdx != 0) {
            w1.putInt32(26, gp.vertIdx);
        }
        if (gp.contactNumber != 0) {
            w1.putInt32(27, gp.contactNumber);
        }
        if (gp.joinId != 0) {
            w1.putDouble(28, gp.joinId);
        }
        // Snap fields are written whenever snap parameters exist, except a negative child index,
        // which stays at its -1 default when read back.
        if (gp.snapPrm != null) {
            w1.putDouble(17, gp.snapPrm.snapBgId);
            w1.putDouble(18, gp.snapPrm.snapBgChildId);
            if (gp.snapPrm.snapBgChildIdx >= 0) {
                w1.putInt32(19, gp.snapPrm.snapBgChildIdx);
            }
            w1.putInt32(20, gp.snapPrm.snapVertIdx);
            w1.putDouble(21, gp.snapPrm.rel.getX());
            w1.putDouble(22, gp.snapPrm.rel.getY());
        }
        w1.flush();
        w.putRaw(22, os1);
    }

    /**
     * Writes categories as extra tag 7; a null or empty string writes nothing.
     */
    synchronized void writeCategoriesTagged(TaggedWriter writer) throws IOException {
        if (writer == null || Categories == null) {
            return;
        }
        if (!Categories.isEmpty()) {
            writer.putString(7, Categories);
        }
    }

    /**
     * Handles one tag of the extra 202 stream; subclasses override it to add their own tags. Tags
     * 3 and 4 also make sure TransProps exists although they only set the fix-scale flags.
     */
    protected synchronized void readExtraTagged(SchemeParser parser, TaggedReader reader, int tag) throws IOException {
        switch (tag) {
            case 1:
                ContainerID = reader.getDouble();
                break;
            case 3:
                if (TransProps == null) {
                    TransProps = new TransformProps();
                }
                FixScaleX = reader.getBoolean();
                break;
            case 4:
                if (TransProps == null) {
                    TransProps = new TransformProps();
                }
                FixScaleY = reader.getBoolean();
                break;
            case 7:
                Categories = reader.getString();
                break;
            case 10:
                url = reader.getString();
                break;
            case 11:
                urlDescription = reader.getString();
                break;
            case 14:
                // An empty notes payload leaves bgNotes untouched; otherwise the bytes load into
                // the existing notes object or a new one.
                byte[] content = reader.getRaw();
                if (content.length == 0) {
                    break;
                }
                if (bgNotes == null) {
                    bgNotes = new SchemePageNotes();
                }
                bgNotes.load(new TaggedReader(content));
                break;
            case 20: {
                if (EmbeddedText == null) {
                    EmbeddedText = new EmbeddedText();
                }
                // Same marker-plus-202 pattern as tag 119. Embedded text takes this shape's
                // LayerID as read so far, which is already set when reading data from
                // writeTaggedData because tag 17 precedes tag 119 there.
                reader.skip();
                TaggedReader fieldReader = reader.getStreamReader(202);
                EmbeddedText.loadTags(fieldReader);
                EmbeddedText.LayerID = LayerID;
                EmbeddedText.ParentGB = this;
            }
            break;
            case 22:
                AngleRoundSize = reader.getDouble();
                break;
            // Effects use the same pattern: an empty tag 28 and then a 202 stream passed to
            // readTaggedEffects.
            case 28: {
                reader.skip();
                TaggedReader effectsReader = reader.getStreamReader(202);
                readTaggedEffects(effectsReader);
            }
            break;
        }
    }

    /**
     * Writes the extra tags that readExtraTagged understands; embedded text and effects are each
     * serialised into a buffer first and written as an empty marker plus a 202 block only when
     * that buffer is not empty.
     */
    protected synchronized void writeExtraTagged(TaggedWriter writer) throws IOException {
        if (ContainerID != 0) {
            writer.putDouble(1, ContainerID);
        }
        if (AngleRoundSize != 0) {
            writer.putDouble(22, AngleRoundSize);
        }
        if (FixScaleX) {
            writer.putBool(3, FixScaleX);
        }
        if (FixScaleY) {
            writer.putBool(4, FixScaleY);
        }
        writeCategoriesTagged(writer);
        if (containsNotes()) {
            byte[] bytes = bgNotes.asBinary();
            if (bytes != null && bytes.length > 0) {
                writer.putRaw(14, bytes);
            }
        }
        if (EmbeddedText != null) {
            ByteArrayOutputStream os = new ByteArrayOutputStream();
            TaggedWriter extraWriter = new TaggedWriter(os);
            EmbeddedText.storeTags(extraWriter);
            extraWriter.flush();
            if (os.size() > 0) {
                writer.putEmpty(20);
                writer.putRaw(202, os);
            }
        }
        if (hasEffects()) {
            ByteArrayOutputStream os = new ByteArrayOutputStream();
            TaggedWriter effectsWriter = new TaggedWriter(os);
            writeTaggedEffects(effectsWriter);
            effectsWriter.flush();
            if (os.size() > 0) {
                writer.putEmpty(28);
                writer.putRaw(202, os);
            }
        }
    }

    /**
     * True when at least one of the four effects is enabled; writeExtraTagged skips the effects
     * block otherwise.
     */
    public boolean hasEffects() {
        return ReflectionEffect.isEnabled()
                || GlowEffect.isEnabled()
                || ShadowEffect.isEnabled()
                || SoftEdgesEffect.isEnabled();
    }

    /**
     * Only enabled effects write their tags, all into the same nested stream.
     */
    private void writeTaggedEffects(TaggedWriter effectsWriter) throws IOException {
        if (ReflectionEffect.isEnabled()) {
            ReflectionEffect.writeTaggedEffects(effectsWriter);
        }
        if (GlowEffect.isEnabled()) {
            GlowEffect.writeTaggedEffects(effectsWriter);
        }
        if (SoftEdgesEffect.isEnabled()) {
            SoftEdgesEffect.writeTaggedEffects(effectsWriter);
        }
        if (ShadowEffect.isEnabled()) {
            ShadowEffect.writeTaggedEffects(effectsWriter);
        }
    }

    /**
     * Replaces all four effects with new instances before reading, then passes every tag to each
     * effect's readTag in turn.
     */
    private void readTaggedEffects(TaggedReader reader) throws IOException {
        ReflectionEffect = Reflection.createReflection();
        GlowEffect = Glow.createGlow();
        SoftEdgesEffect = SoftEdges.createSoftEdges();
        ShadowEffect = Shadow.createShadow();
        while (reader.next()) {
            int tag = reader.getCurrentTag();
            ReflectionEffect.readTag(tag, reader);
            GlowEffect.readTag(tag, reader);
            SoftEdgesEffect.readTag(tag, reader);
            ShadowEffect.readTag(tag, reader);
        }
    }

    /**
     * Subclasses provide vertex access and origin recalculation.
     */
    protected abstract void calcOrgAndAjust(int index, boolean adjust);

    protected abstract int getVerticesCount();

    protected abstract double getVertexX(int index);

    protected abstract double getVertexY(int index);

    protected abstract void setVertex(int index, double x, double y);

    /**
     * Returns the first listed glue point whose coordinates match according to
     * SchemeUtils.isEqual, or null; the dynamic point is not searched.
     */
    public GluePoint getGluePoint(double x, double y) {
        if (GluePoints == null) {
            return null;
        }
        for (GluePoint p : GluePoints) {
            if (SchemeUtils.isEqual(x, p.ptX) && SchemeUtils.isEqual(y, p.ptY)) {
                return p;
            }
        }
        return null;
    }

    /**
     * Appends a point whose parentPointIdx is its list position and whose contactNumber alternates
     * 1, 2, 1 with that position: index 0 gets 1, index 1 gets 2 and index 2 gets 1. vertIdx is
     * -1, and the method always returns true.
     */
    public boolean addGluePoint(double x, double y) {
        GluePoint addPt = new GluePoint();
        addPt.ptX = x;
        addPt.ptY = y;
        addPt.flags = 4;
        if (GluePoints == null) {
            GluePoints = new ArrayList<>();
        }
        GluePoints.add(addPt);
        addPt.parentPointIdx = GluePoints.size() - 1;
        addPt.vertIdx = -1;
        addPt.contactNumber = (GluePoints.size() - 1) % 2 + 1;
        return true;
    }

    /**
     * A shape keeps one dynamic glue point, so this is a no-op once one exists; parentPointIdx -1
     * is what parse and writeTaggedGluePoint use to recognise it.
     */
    public void addDynamicGluePoint() {
        if (DynamicGluePoint != null) {
            return;
        }
        DynamicGluePoint = new BaseGraphic.GluePoint();
        DynamicGluePoint.flags = 4;
        DynamicGluePoint.parentPointIdx = -1;
        DynamicGluePoint.vertIdx = -1;
    }

    /**
     * Returns the first listed point with the given vertIdx; points made by addGluePoint have
     * vertIdx -1, so an index of -1 finds the first of them.
     */
    public GluePoint glueByVertIdx(int index) {
        if (GluePoints == null) {
            return null;
        }
        for (GluePoint p : GluePoints) {
            if (p.vertIdx == index) {
                return p;
            }
        }
        return null;
    }

    public boolean isVertexGluable(int index) {
        return true;
    }

    /**
     * Start values for min/max scans: the maxima begin at -2147483647 and the minima at
     * 2147483647, so the first real coordinate replaces them.
     */
    public static double initMaxX() {
        return -Integer.MAX_VALUE;
    }

    public static double initMaxY() {
        return -Integer.MAX_VALUE;
    }

    public static double initMinX() {
        return Integer.MAX_VALUE;
    }

    public static double initMinY() {
        return Integer.MAX_VALUE;
    }

    public boolean isCartographic() {
        return true;
    }

    /**
     * Does nothing in the base class; subclasses override it.
     */
    public void minMaxPt(boolean ignoreInvisible, boolean ignoreGP) {

    }

    public void genDistRadius(boolean ignoreGP) {

    }

    /**
     * Returns an all-zero rectangle unless a subclass overrides it.
     */
    public RealRect getMinMaxRect() {
        return new RealRect();
    }

    /**
     * Starts from the first x,y pair and widens the rectangle over at most cntPoint further pairs.
     * For [0, 0, 5, -2, 3, 4] with cntPoint 2, (5,-2) sets Right 5 and Top -2, and (3,4) sets
     * Bottom 4, giving Left 0, Top -2, Right 5, Bottom 4. A null array or one shorter than 2
     * returns null.
     */
    protected RealRect ptArrToRect(double[] points, int cntPoint) {
        if (points == null || points.length < 2) {
            return null;
        }
        RealRect rect = new RealRect();
        rect.Left = points[0];
        rect.Top = points[1];
        rect.Right = points[0];
        rect.Bottom = points[1];
        int i = 2;
        int cnt = points.length - 1;
        while (i < cnt && cntPoint > 0) {
            double x = points[i++];
            double y = points[i++];
            if (x > rect.Right) {
                rect.Right = x;
            }
            if (x < rect.Left) {
                rect.Left = x;
            }
            if (y > rect.Bottom) {
                rect.Bottom = y;
            }
            if (y < rect.Top) {
                rect.Top = y;
            }
            cntPoint--;
        }
        return rect;
    }

    public SchemeEngine getEngine() {
        return Engine;
    }

    public void setEngine(SchemeEngine engine) {
        this.Engine = engine;
    }

    /**
     * Fills parentScale with the parent scale to offset and returns true when either part differs
     * from 1; parentScale is reset to (1, 1) first, so callers always get a defined value.
     * Offsetting applies only when a fix flag is set, the grandparent has type 207 or is a layer,
     * and the angle lies within 0.5 degrees of a multiple of 90: 90.3 passes, 45 does not.
     */
    public boolean needFixScale(RealPoint parentScale) {
        parentScale.X = 1;
        parentScale.Y = 1;
        if (!FixScaleX && !FixScaleY) {
            return false;
        }
        if (ParentGB == null || ParentGB.ParentGB == null) {
            return false;
        }
        int parentType = ParentGB.ParentGB.shapeType();
        boolean inInsert = (parentType == 207);
        if (!(inInsert || SchemeObjectsTypes.ObjTypeIsLayer(parentType))) {
            return false;
        }
        double a = TransProps != null ? TransProps.Angle : 0;
        if (Math.abs(a - 90 * (int) (a / 90)) > 0.5) {
            return false;
        }
        // Inside type 207 the grandparent supplies the scale, otherwise the direct parent does.
        BaseGraphic parent = inInsert ? ParentGB.ParentGB : ParentGB;
        // Odd multiples of 90 swap the axes: at 90 degrees the parent's ScaleX goes into
        // parentScale.Y and its ScaleY into parentScale.X, while at 180 the axes stay as they are.
        boolean vert = Math.abs(a - 180 * (int) (a / 180)) > 0.5;
        if (!vert) {
            if (FixScaleX) {
                parentScale.X = parent.scaleX0();
            }
            if (FixScaleY) {
                parentScale.Y = parent.scaleY0();
            }
        } else {
            if (FixScaleX) {
                parentScale.Y = parent.scaleX0();
            }
            if (FixScaleY) {
                parentScale.X = parent.scaleY0();
            }
        }
        return Math.abs(parentScale.X - 1) > 0.000000000001 || Math.abs(parentScale.Y - 1) > 0.000000000001;
    }

    /**
     * Own scale divided by the parent scale to offset, e.g. ScaleX 2 under a parent ScaleX of 4
     * gives 0.5; a near-zero parent scale is treated as 1 so the division stays finite.
     */
    public double scaleX() {
        RealPoint parentScale = new RealPoint();
        double sp = needFixScale(parentScale) ? parentScale.X : 1;
        if (Math.abs(parentScale.X - 1) > 0.000000000001) {
            parentScale.X = 1;
        }
        if (Math.abs(sp) < 0.000000000001) {
            sp = 1;
        }
        return TransProps != null ? TransProps.ScaleX / sp : 1 / sp;
    }

    /**
     * Same calculation as scaleX for the Y axis.
     */
    public double scaleY() {
        RealPoint parentScale = new RealPoint();
        double sp = needFixScale(parentScale) ? parentScale.Y : 1;
        if (Math.abs(sp) < 0.000000000001) {
            sp = 1;
        }
        return TransProps != null ? TransProps.ScaleY / sp : 1 / sp;
    }

    /**
     * Raw scale without offsetting, read from the parent inside needFixScale.
     */
    private double scaleX0() {
        return TransProps != null ? TransProps.ScaleX : 1;
    }

    private double scaleY0() {
        return TransProps != null ? TransProps.ScaleY : 1;
    }

    /**
     * True only when embedded text is present and the shape type is not one of the eight listed
     * codes.
     */
    public boolean emText() {
        int type = shapeType();
        boolean supportEmText
                = type != 223
                && type != 224
                && type != 225
                && type != 226
                && type != 231
                && type != 232
                && type != 233
                && type != 234;
        return supportEmText && EmbeddedText != null;
    }

    /**
     * True only when a notes object exists and its note list is non-null and non-empty.
     */
    public boolean containsNotes() {
        return bgNotes != null && bgNotes.getNotes() != null && !bgNotes.getNotes().isEmpty();
    }

    public SchemePageNotes getBgNotes() {
        return bgNotes;
    }

    public void setBgNotes(SchemePageNotes value) {
        bgNotes = value;
    }

    public List<PrimControlPoint> getPrimControlPoints() {
        return PrimControlPoints;
    }

    public void setPrimControlPoints(List<PrimControlPoint> primControlPoints) {
        this.PrimControlPoints = primControlPoints;
    }

    public BaseGraphic getParentGB() {
        return ParentGB;
    }

    public void setParentGB(BaseGraphic ParentGB) {
        this.ParentGB = ParentGB;
    }

    public double getLeft() {
        return Left;
    }

    public void setLeft(double Left) {
        this.Left = Left;
    }

    public double getTop() {
        return Top;
    }

    public void setTop(double Top) {
        this.Top = Top;
    }

    public double getRight() {
        return Right;
    }

    public void setRight(double Right) {
        this.Right = Right;
    }

    public void setBottom(double Bottom) {
        this.Bottom = Bottom;
    }

    public double getOrgX() {
        return OrgX;
    }

    public void setOrgX(double OrgX) {
        this.OrgX = OrgX;
    }

    public double getOrgY() {
        return OrgY;
    }

    public void setOrgY(double OrgY) {
        this.OrgY = OrgY;
    }

    public double getContainerID() {
        return ContainerID;
    }

    public void setContainerID(double ContainerID) {
        this.ContainerID = ContainerID;
    }

    public double getAngleRoundSize() {
        return AngleRoundSize;
    }

    public void setAngleRoundSize(double AngleRoundSize) {
        this.AngleRoundSize = AngleRoundSize;
    }

    public boolean isFixScaleX() {
        return FixScaleX;
    }

    public void setFixScaleX(boolean FixScaleX) {
        this.FixScaleX = FixScaleX;
    }

    public boolean isFixScaleY() {
        return FixScaleY;
    }

    public void setFixScaleY(boolean FixScaleY) {
        this.FixScaleY = FixScaleY;
    }

    public boolean isHidden() {
        return Hidden;
    }

    public void setHidden(boolean Hidden) {
        this.Hidden = Hidden;
    }

    public double getLayerID() {
        return LayerID;
    }

    public boolean isIsBadObject() {
        return isBadObject;
    }

    public void setIsBadObject(boolean isBadObject) {
        this.isBadObject = isBadObject;
    }

    public String getCategories() {
        return Categories;
    }

    public void setCategories(String Categories) {
        this.Categories = Categories;
    }

    public TransformProps getTransProps() {
        return TransProps;
    }

    public void setTransProps(TransformProps TransProps) {
        this.TransProps = TransProps;
    }

    public TextProps getStringProps() {
        return StringProps;
    }

    public void setStringProps(TextProps StringProps) {
        this.StringProps = StringProps;
    }

    public GluePoint getDynamicGluePoint() {
        return DynamicGluePoint;
    }

    public void setDynamicGluePoint(GluePoint DynamicGluePoint) {
        this.DynamicGluePoint = DynamicGluePoint;
    }

    public EmbeddedText getEmbeddedText() {
        return EmbeddedText;
    }

    public void setEmbeddedText(EmbeddedText EmbeddedText) {
        this.EmbeddedText = EmbeddedText;
    }

    public Reflection getReflectionEffect() {
        return ReflectionEffect;
    }

    public void setReflectionEffect(Reflection ReflectionEffect) {
        this.ReflectionEffect = ReflectionEffect;
    }

    public Glow getGlowEffect() {
        return GlowEffect;
    }

    public void setGlowEffect(Glow GlowEffect) {
        this.GlowEffect = GlowEffect;
    }

    public SoftEdges getSoftEdgesEffect() {
        return SoftEdgesEffect;
    }

    public void setSoftEdgesEffect(SoftEdges SoftEdgesEffect) {
        this.SoftEdgesEffect = SoftEdgesEffect;
    }

    public Shadow getShadowEffect() {
        return ShadowEffect;
    }

    public void setShadowEffect(Shadow ShadowEffect) {
        this.ShadowEffect = ShadowEffect;
    }
}
