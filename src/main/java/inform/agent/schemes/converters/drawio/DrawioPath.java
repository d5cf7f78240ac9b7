/*
 * Holds a GeneralPath together with its shape type, fill and stroke flags and drawing state.
 * getPoints flattens the path into a coordinate array and records points per closed subpath for
 * later use.
 */
package inform.agent.schemes.converters.drawio;

import inform.adt.collections.DoubleList;
import inform.adt.collections.IntegerList;
import inform.agent.schemes.BaseGraphic;
import inform.agent.schemes.converters.odg.content.SchemeObjType;

import java.awt.geom.GeneralPath;
import java.awt.geom.PathIterator;

/**
 * Класс, который хранит общие данные для {@link SchemeObjType#REGION} и {@link SchemeObjType#POLYGON}
 */
public class DrawioPath {

    protected DrawioCanvas.State state;
    protected char command = '\0';
    /**
     * Filled by getPoints with one count per closed subpath.
     */
    private IntegerList pointCount;
    private GeneralPath genPath;
    private SchemeObjType type;
    private boolean stroked;
    private boolean filled;

    public DrawioPath() {
        this(SchemeObjType.UNDEFINED);
    }

    public DrawioPath(SchemeObjType type) {
        this.type = type;
        pointCount = new IntegerList(10);
        genPath = new GeneralPath();
        state = new DrawioCanvas.State();
    }

    /**
     * Emits x,y pairs: one for a move, three for a cubic, and one or three for a line. On close, a
     * REGION repeats the start point three times. Example: a REGION square (move, three lines,
     * close) gives 13 points and 26 values, and 13 is appended to pointCount. As a POLYGON it
     * gives 4 points. Segment types not listed, such as quadratics, emit nothing.
     */
    public double[] getPoints() {
        int pointCounter = 0;
        float[] coords = new float[6];
        BaseGraphic.RealPoint begin = new BaseGraphic.RealPoint();
        DoubleList doubles = new DoubleList(10);
        PathIterator pi = genPath.getPathIterator(null);
        while (!pi.isDone()) {
            int points = 0;
            int segmentType = pi.currentSegment(coords);
            switch (segmentType) {
                case PathIterator.SEG_MOVETO -> { // Start from point
                    points = 2;
                    begin.setX(coords[0]);
                    begin.setY(coords[1]);
                }
                case PathIterator.SEG_LINETO -> { // Straight line, stored as a degenerate cubic unless polygon
                    // Outside POLYGON a line becomes a cubic whose two control points equal its
                    // end point.
                    points = type == SchemeObjType.POLYGON ? 2 : 6;
                    coords[2] = coords[4] = coords[0];
                    coords[3] = coords[5] = coords[1];
                }
                case PathIterator.SEG_CUBICTO ->// Cubic Bezier Curve
                        points = 6;
                case PathIterator.SEG_CLOSE -> { // Close to start from point
                    if (type == SchemeObjType.REGION)
                        for (int i = 0; i < 3; i++) {
                            pointCounter++;
                            doubles.add(begin.getX());
                            doubles.add(begin.getY());
                        }
                    // Counts are appended on every call, so each call of getPoints adds entries to
                    // the stored list. A subpath with no close records no count.
                    pointCount.add(pointCounter);
                    pointCounter = 0;
                }
            }
            for (int i = 0; i < points; i++)
                doubles.add(coords[i]);
            // Each x,y pair is one point, so points / 2 is added.
            pointCounter += points / 2;
            pi.next();
        }
        return doubles.toArray();
    }

    public GeneralPath getGenPath() {
        return genPath;
    }

    public void setGenPath(GeneralPath genPath) {
        this.genPath = genPath;
    }

    public void setPointCount(IntegerList pointCount) {
        this.pointCount = pointCount;
    }

    public int[] getPointCount() {
        return pointCount.toArray();
    }

    public void setType(SchemeObjType type) {
        this.type = type;
    }

    public SchemeObjType getType() {
        return type;
    }

    public DrawioCanvas.State getState() {
        return state;
    }

    public boolean isFilledPaint() {
        return filled;
    }

    public boolean isStrokedPaint() {
        return stroked;
    }

    public void setFill(boolean filled) {
        this.filled = filled;
    }

    public boolean isFilled() {
        return filled;
    }

    public void setStroke(boolean paint) {
        this.stroked = paint;
    }

    public boolean isStroked() {
        return stroked;
    }

    public boolean isFilledAndStroked() {
        return this.filled && this.stroked;
    }

    /**
     * True only when command holds 'Z'. The constructors leave it as '\0'.
     */
    public boolean isClosed() {
        return command == 'Z';
    }

}
