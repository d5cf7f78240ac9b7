/*
 * Records the geometry that draw.io shape scripts draw; it is exposed to them as a Rhino
 * scriptable object. Scripts call the state setters, the transform calls and the path commands.
 * Each path command applies the current state's transform and appends the point to a GeneralPath.
 * fill, stroke and fillAndStroke hand that path to paint, which stores it as a DrawioPath with a
 * copy of the state and a type chosen from whether it is closed and whether it has curves. save
 * and restore keep a stack of state copies. For shapes drawn with redrawPath, pathAndBegin
 * separates the passes and getPaths records the last path still pending.
 */
package inform.agent.schemes.converters.drawio;

import com.mxgraph.util.mxConstants;
import com.mxgraph.util.mxUtils;

import inform.agent.schemes.DrawioReader;
import inform.agent.schemes.converters.odg.content.SchemeObjType;

import java.awt.Color;
import java.awt.GradientPaint;
import java.awt.Paint;
import java.awt.geom.AffineTransform;
import java.awt.geom.GeneralPath;
import java.awt.geom.PathIterator;
import java.awt.geom.Point2D;
import java.util.ArrayDeque;
import java.util.ArrayList;
import java.util.Deque;
import java.util.List;

import org.mozilla.javascript.Context;
import org.mozilla.javascript.Scriptable;
import org.mozilla.javascript.ScriptableObject;
import org.mozilla.javascript.Undefined;
import org.mozilla.javascript.annotations.JSFunction;
import org.mozilla.javascript.annotations.JSGetter;

/**
 * Холст в духе mxAbstractCanvas2D: фигуры draw.io (код shapes.js) и трафареты рисуют на нём, а он
 * записывает нарисованные контуры в {@link DrawioPath} вместе с состоянием рисования на момент заливки или обводки.
 * Вид контура: замкнутый из отрезков - POLYGON, замкнутый с кривыми - REGION, незамкнутый из отрезков - POLYLINE,
 * незамкнутый с кривыми - SPLINE. Координаты записываются в тех единицах, в которых рисует фигура,
 * с учётом переносов, масштабов и поворотов холста.
 */
public class DrawioCanvas extends ScriptableObject {
    /**
     * Fraction of the radius used for the control handles in ellipse, so that each quarter of the
     * ellipse becomes one cubic curve lying close to the true arc.
     */
    private static final double KAPPA = 0.5522847498307936;
    /**
     * These letters are stored in DrawioPath.command to mark the last command applied to the
     * current path.
     */
    private static final char MOVE = 'M';
    private static final char LINE = 'L';
    private static final char QUAD = 'Q';
    private static final char CURVE = 'C';
    private static final char CLOSE = 'Z';

    /** Текущее состояние рисования. */
    public State state = new State();
    /**
     * Stack of saved states. The object that is pushed is no longer changed by later setters,
     * because drawing continues on a copy.
     */
    private final Deque<State> savedStates = new ArrayDeque<>();
    private final List<DrawioPath> paths = new ArrayList<>();
    /**
     * The path being built. It stays null until a drawing command creates it, and begin and paint
     * reset it to null.
     */
    private DrawioPath path;
    /**
     * Set by the caller. Only REDRAW_PATH changes what getPaths does.
     */
    private DrawioShapeParser.ShapeMethod paintMethod;
    // последняя точка и начало контура в координатах фигуры (для arcTo и close)
    private double lastX;
    private double lastY;
    private double startX;
    private double startY;

    public DrawioCanvas() {
    }

    @Override
    public String getClassName() {
        return "DrawioCanvas";
    }

    /**
     * Холст создаётся до того, как его класс объявлен в области скрипта, поэтому прототип берётся при первом обращении.
     */
    @Override
    public Scriptable getPrototype() {
        return classPrototype(this, super.getPrototype());
    }

    private static Scriptable classPrototype(ScriptableObject object, Scriptable prototype) {
        // The lookup runs only while no prototype is set and a parent scope exists. A prototype
        // that is found is stored with setPrototype, so later calls skip the lookup. A class not
        // yet defined returns null, and the lookup is tried again on the next call.
        if (prototype == null && object.getParentScope() != null) {
            prototype = ScriptableObject.getClassPrototype(object.getParentScope(), object.getClassName());
            if (prototype != null) {
                object.setPrototype(prototype);
            }
        }
        return prototype;
    }

    /**
     * Метод фигуры, которым она рисуется. Метод redrawPath только строит контур (заливает и обводит его
     * paintVertexShape, который здесь не вызывается), поэтому такие контуры заливает и обводит сам холст.
     */
    public void setPaintMethod(DrawioShapeParser.ShapeMethod paintMethod) {
        this.paintMethod = paintMethod;
    }

    /**
     * Записанные контуры. Для фигур, рисуемых redrawPath, сначала записывается незаконченный контур.
     */
    public List<DrawioPath> getPaths() {
        if (paintMethod == DrawioShapeParser.ShapeMethod.REDRAW_PATH) {
            // Without this step, the last contour built by redrawPath would never reach paths,
            // because nothing else paints it.
            paintPending();
        }
        return paths;
    }

    /**
     * Записывает построенный, но не нарисованный контур (замкнутый заливается, любой обводится) и начинает новый.
     * Вызывается после каждого прохода redrawPath с признаком переднего плана.
     */
    public void pathAndBegin() {
        paintPending();
        begin();
    }

    private void paintPending() {
        if (path != null) {
            // A closed contour is filled and stroked, and an open one is only stroked. A closed
            // triangle therefore records fill and stroke, while an open arc records stroke only.
            paint(path.isClosed(), true);
        }
    }

    @JSGetter("state")
    public Scriptable jsState() {
        // The state is created without a scope. It is attached to the canvas scope on first script
        // access so that its prototype can be resolved.
        if (state.getParentScope() == null) {
            state.setParentScope(getParentScope());
        }
        return state;
    }

    @JSFunction
    public void save() {
        // The current object is pushed and then replaced by a copy. restore brings back the pushed
        // object unchanged, and on an empty stack it does nothing, so an unbalanced restore keeps
        // the current state.
        savedStates.push(state);
        state = state.copy();
    }

    @JSFunction
    public void restore() {
        if (!savedStates.isEmpty()) {
            state = savedStates.pop();
        }
    }

    @JSFunction
    public void scale(double value) {
        // The factor also builds up in state.scale, which later setStrokeWidth and setFontSize
        // calls multiply by. After scale(2) twice, scale is 4 and setStrokeWidth(1) gives 4.
        state.transform.scale(value, value);
        state.scale *= value;
        state.strokeWidth *= value;
    }

    @JSFunction
    public void translate(double dx, double dy) {
        state.transform.translate(dx, dy);
    }

    /**
     * Поворот на theta градусов вокруг (cx, cy) с отражениями, как mxGraphicsCanvas2D.rotate.
     */
    @JSFunction
    public void rotate(double theta, boolean flipH, boolean flipV, double cx, double cy) {
        AffineTransform transform = state.transform;
        // Moves to the pivot, flips, rotates, then moves back, so (cx, cy) stays fixed. Flipping
        // both ways is the same as a 180-degree turn, so it is added to theta rather than scaling
        // by (-1, -1).
        transform.translate(cx, cy);
        if (flipH && flipV) {
            theta += 180;
        } else if (flipH || flipV) {
            transform.scale(flipH ? -1 : 1, flipV ? -1 : 1);
        }
        transform.rotate(Math.toRadians(theta));
        transform.translate(-cx, -cy);
    }

    @JSFunction
    public void setAlpha(double value) {
        state.alpha = value;
    }

    @JSFunction
    public void setFillAlpha(double value) {
        state.fillAlpha = value;
    }

    @JSFunction
    public void setStrokeAlpha(double value) {
        state.strokeAlpha = value;
    }

    @JSFunction
    public void setShadow(boolean enabled) {
        state.shadow = enabled;
    }

    @JSFunction
    public void setFillColor(Object value) {
        // Keeps the raw string for the script getters along with the parsed color. Setting a plain
        // fill color cancels any earlier gradient.
        state.fillColorValue = asString(value);
        state.fillColor = asColor(state.fillColorValue);
        state.gradientPaint = null;
    }

    @JSFunction
    public void setGradient(Object color1, Object color2, double x, double y, double w, double h, Object direction) {
        state.setGradient(asString(color1), asString(color2), x, y, w, h, asString(direction));
    }

    @JSFunction
    public void setStrokeColor(Object value) {
        state.strokeColorValue = asString(value);
        state.strokeColor = asColor(state.strokeColorValue);
    }

    @JSFunction
    public void setStrokeWidth(double value) {
        // The width is given in shape units and multiplied by the scale built up so far, so 3
        // under scale 2 is stored as 6.
        state.strokeWidth = value * state.scale;
    }

    @JSFunction
    public void setDashed(boolean value, boolean fixDash) {
        state.dashed = value;
        state.fixDash = fixDash;
    }

    @JSFunction
    public void setDashPattern(Object value) {
        state.dashPattern = asString(value);
    }

    @JSFunction
    public void setLineCap(Object value) {
        state.lineCap = asString(value);
    }

    @JSFunction
    public void setLineJoin(Object value) {
        state.lineJoin = asString(value);
    }

    @JSFunction
    public void setMiterLimit(double value) {
        state.miterLimit = value;
    }

    @JSFunction
    public void setFontColor(Object value) {
        state.fontColor = asColor(asString(value));
    }

    @JSFunction
    public void setFontSize(double value) {
        // Multiplied by the scale built up so far, just like setStrokeWidth.
        state.fontSize = value * state.scale;
    }

    @JSFunction
    public void setFontFamily(Object value) {
        state.fontFamily = asString(value);
    }

    @JSFunction
    public void setFontStyle(int value) {
        state.fontStyle = value;
    }

    @JSFunction
    public void begin() {
        // Drops any unpainted path without recording it.
        path = null;
    }

    /**
     * Конец контура: как в mxGraph, контур остаётся до заливки или обводки.
     */
    @JSFunction
    public void end() {
        // контур записывается только при заливке или обводке
    }

    @JSFunction
    public void moveTo(double x, double y) {
        Point2D p = transform(x, y);
        // The untransformed point is kept in last and start, so close returns arcTo to the start
        // of the contour and arcTo begins at the right place.
        currentPath().getGenPath().moveTo(p.getX(), p.getY());
        path.command = MOVE;
        lastX = startX = x;
        lastY = startY = y;
    }

    @JSFunction
    public void lineTo(double x, double y) {
        GeneralPath gp = currentPath().getGenPath();
        // A lineTo with no current point acts as moveTo, so a contour may begin with lineTo.
        if (gp.getCurrentPoint() == null) {
            moveTo(x, y);
            return;
        }
        Point2D p = transform(x, y);
        gp.lineTo(p.getX(), p.getY());
        path.command = LINE;
        lastX = x;
        lastY = y;
    }

    /**
     * Квадратичная кривая записывается равной ей кубической: DrawioPath разбирает только кубические.
     */
    @JSFunction
    public void quadTo(double x1, double y1, double x2, double y2) {
        GeneralPath gp = currentPath().getGenPath();
        Point2D p0 = gp.getCurrentPoint();
        // With no current point, the curve starts at the control point itself.
        if (p0 == null) {
            moveTo(x1, y1);
            p0 = gp.getCurrentPoint();
        }
        Point2D q = transform(x1, y1);
        Point2D p = transform(x2, y2);
        // Raises the quadratic to cubic degree by putting each cubic control point 2/3 of the way
        // from an end toward q. For p0 = (0, 0), q = (3, 3) and p = (6, 0), this gives (2, 2) and
        // (4, 2). Doing this on transformed points is valid because affine maps keep Bezier
        // control relationships.
        gp.curveTo(p0.getX() + 2.0 / 3 * (q.getX() - p0.getX()), p0.getY() + 2.0 / 3 * (q.getY() - p0.getY()),
                p.getX() + 2.0 / 3 * (q.getX() - p.getX()), p.getY() + 2.0 / 3 * (q.getY() - p.getY()),
                p.getX(), p.getY());
        path.command = QUAD;
        lastX = x2;
        lastY = y2;
    }

    @JSFunction
    public void curveTo(double x1, double y1, double x2, double y2, double x3, double y3) {
        GeneralPath gp = currentPath().getGenPath();
        // With no current point, the path moves to the first control point before the curve is
        // drawn.
        if (gp.getCurrentPoint() == null) {
            moveTo(x1, y1);
        }
        Point2D p1 = transform(x1, y1);
        Point2D p2 = transform(x2, y2);
        Point2D p3 = transform(x3, y3);
        gp.curveTo(p1.getX(), p1.getY(), p2.getX(), p2.getY(), p3.getX(), p3.getY());
        path.command = CURVE;
        lastX = x3;
        lastY = y3;
    }

    /**
     * Дуга эллипса от последней точки до (x, y) с параметрами как в SVG; записывается кубическими кривыми.
     */
    @JSFunction
    public void arcTo(double rx, double ry, double angle, double largeArcFlag, double sweepFlag, double x, double y) {
        // The arc starts from the untransformed last point. The result lists six numbers per cubic
        // curve. A null or empty result falls back to a straight line to (x, y).
        double[] curves = mxUtils.arcToCurves(lastX, lastY, rx, ry, angle, largeArcFlag, sweepFlag, x, y);
        if (curves == null || curves.length == 0) {
            lineTo(x, y);
            return;
        }
        // The i + 5 bound ignores any incomplete group at the end of the array.
        for (int i = 0; i + 5 < curves.length; i += 6) {
            curveTo(curves[i], curves[i + 1], curves[i + 2], curves[i + 3], curves[i + 4], curves[i + 5]);
        }
    }

    @JSFunction
    public void close() {
        // A close with no path or no current point is ignored.
        if (path == null || path.getGenPath().getCurrentPoint() == null) {
            return;
        }
        path.getGenPath().closePath();
        path.command = CLOSE;
        lastX = startX;
        lastY = startY;
    }

    @JSFunction
    public void rect(double x, double y, double w, double h) {
        moveTo(x, y);
        lineTo(x + w, y);
        lineTo(x + w, y + h);
        lineTo(x, y + h);
        close();
    }

    @JSFunction
    public void roundrect(double x, double y, double w, double h, double dx, double dy) {
        // The corner radii are clamped to half the side. With w = 10 and dx = 8, dx becomes 5, so
        // opposite corners meet in the middle of the edge.
        dx = Math.min(dx, w / 2);
        dy = Math.min(dy, h / 2);
        moveTo(x + dx, y);
        lineTo(x + w - dx, y);
        quadTo(x + w, y, x + w, y + dy);
        lineTo(x + w, y + h - dy);
        quadTo(x + w, y + h, x + w - dx, y + h);
        lineTo(x + dx, y + h);
        quadTo(x, y + h, x, y + h - dy);
        lineTo(x, y + dy);
        quadTo(x, y, x + dx, y);
        close();
    }

    @JSFunction
    public void ellipse(double x, double y, double w, double h) {
        double rx = w / 2;
        double ry = h / 2;
        double cx = x + rx;
        double cy = y + ry;
        double kx = rx * KAPPA;
        double ky = ry * KAPPA;
        // Starts at the top center and draws four quarter curves through the right, bottom, left
        // and top points, clockwise on screen.
        moveTo(cx, y);
        curveTo(cx + kx, y, x + w, cy - ky, x + w, cy);
        curveTo(x + w, cy + ky, cx + kx, y + h, cx, y + h);
        curveTo(cx - kx, y + h, x, cy + ky, x, cy);
        curveTo(x, cy - ky, cx - kx, y, cx, y);
        close();
    }

    /**
     * Текст фигуры не переводится в контуры: надпись объекта берётся из значения ячейки.
     */
    @JSFunction
    public void text() {
        // надписи фигур переносит DrawioReader из текста ячейки
    }

    @JSFunction
    public void fill() {
        paint(true, false);
    }

    @JSFunction
    public void stroke() {
        paint(false, true);
    }

    @JSFunction
    public void fillAndStroke() {
        paint(true, true);
    }

    private DrawioPath currentPath() {
        if (path == null) {
            path = new DrawioPath();
        }
        return path;
    }

    private Point2D transform(double x, double y) {
        return state.transform.transform(new Point2D.Double(x, y), null);
    }

    /**
     * Записывает текущий контур с копией состояния; контур из одних перемещений пропускается.
     * Только заливаемый незамкнутый контур замыкается: заливка и так его замыкает.
     */
    private void paint(boolean filled, boolean stroked) {
        // The field is cleared before any check, so even a skipped path does not carry over into
        // the next command.
        DrawioPath painted = path;
        path = null;
        if (painted == null) {
            return;
        }
        boolean hasSegments = false;
        boolean hasCurves = false;
        float[] coords = new float[6];
        // Looks for at least one drawn segment and notes whether any of them is a curve. Moves and
        // closes alone produce nothing.
        for (PathIterator pi = painted.getGenPath().getPathIterator(null); !pi.isDone(); pi.next()) {
            int segment = pi.currentSegment(coords);
            if (segment == PathIterator.SEG_LINETO) {
                hasSegments = true;
            } else if (segment == PathIterator.SEG_CUBICTO || segment == PathIterator.SEG_QUADTO) {
                hasSegments = true;
                hasCurves = true;
            }
        }
        if (!hasSegments) {
            return;
        }
        // An open contour that is only filled is closed explicitly. An open contour that is
        // stroked stays open, so it is still recorded as a polyline or spline.
        if (filled && !stroked && !painted.isClosed()) {
            painted.getGenPath().closePath();
            painted.command = CLOSE;
        }
        // Stores a copy so that setters called later do not change the style already recorded for
        // this path.
        painted.state = state.copy();
        painted.setFill(filled);
        painted.setStroke(stroked);
        if (painted.isClosed()) {
            painted.setType(hasCurves ? SchemeObjType.REGION
                    : SchemeObjType.POLYGON);
        } else {
            painted.setType(hasCurves ? SchemeObjType.SPLINE
                    : SchemeObjType.POLYLINE);
        }
        paths.add(painted);
    }

    /** Строка из значения скрипта; null и undefined - null. */
    private static String asString(Object value) {
        if (value == null || value instanceof Undefined) {
            return null;
        }
        return Context.toString(value);
    }

    /** Цвет draw.io ("#RRGGBB", "#RGB"); "none", "default" и пустое значение - null. */
    private static Color asColor(String value) {
        return value == null || value.isEmpty() ? null : DrawioReader.asColor(value);
    }

    /**
     * Состояние рисования холста, как у mxAbstractCanvas2D: цвета и толщина линии, штрих, градиент,
     * параметры шрифта и преобразование координат.
     */
    public static class State extends ScriptableObject {
        /**
         * Already multiplied by the scale in effect when it was set, in setStrokeWidth and scale.
         */
        public double strokeWidth = 1.0;
        /** Цвет заливки; null - без заливки. */
        public Color fillColor;
        /** Цвет заливки, как он задан ("none" - без заливки). */
        public String fillColorValue;
        public Color strokeColor;
        public boolean dashed;
        /** Градиентная заливка или null. */
        public Paint gradientPaint;
        /**
         * The raw string for the stroke color, returned by the strokeColor script getter.
         */
        String strokeColorValue;
        boolean fixDash;
        String dashPattern;
        String lineCap = "flat";
        String lineJoin = "miter";
        double miterLimit = 10;
        Color fontColor;
        int fontStyle;
        String fontFamily = "Arial";
        double fontSize = mxConstants.DEFAULT_FONTSIZE;
        double alpha = 1;
        double fillAlpha = 1;
        double strokeAlpha = 1;
        boolean shadow;
        double scale = 1;
        /**
         * Maps shape coordinates to recorded coordinates. scale, translate and rotate change this
         * object in place.
         */
        AffineTransform transform = new AffineTransform();

        public State() {
        }

        @Override
        public String getClassName() {
            return "DrawioCanvasState";
        }

        @Override
        public Scriptable getPrototype() {
            return classPrototype(this, super.getPrototype());
        }

        /**
         * Начальное состояние по стилю ячейки - то, что в mxGraph задаёт mxShape.configureCanvas:
         * цвета заливки (по умолчанию белый) и линии (по умолчанию чёрный), толщина, штрих и градиент.
         */
        public void initState(DrawioCell cell) {
            // A missing style or "default" falls back to white fill and black stroke.
            fillColorValue = styleColor(cell, mxConstants.STYLE_FILLCOLOR, "#ffffff");
            fillColor = asColor(fillColorValue);
            strokeColorValue = styleColor(cell, mxConstants.STYLE_STROKECOLOR, "#000000");
            strokeColor = asColor(strokeColorValue);
            strokeWidth = DrawioUtils.getDouble(cell.getStyles(), mxConstants.STYLE_STROKEWIDTH, 1.0);
            dashed = "1".equals(cell.getStyle(mxConstants.STYLE_DASHED));
            dashPattern = cell.getStyle(mxConstants.STYLE_DASH_PATTERN);
            DrawioGeometry geometry = cell.getGeometry();
            String gradientColor = cell.getStyle(mxConstants.STYLE_GRADIENTCOLOR);
            // A gradient is set up only when the cell has geometry, the fill color parses and the
            // gradient color parses.
            if (geometry != null && fillColor != null && asColor(gradientColor) != null) {
                setGradient(fillColorValue, gradientColor, geometry.getOriginX(), geometry.getOriginY(),
                        geometry.getWidth(), geometry.getHeight(),
                        cell.getStyleOrDefault(mxConstants.STYLE_GRADIENT_DIRECTION, mxConstants.DIRECTION_SOUTH));
            }
        }

        private static String styleColor(DrawioCell cell, String key, String defaultValue) {
            String value = cell.getStyle(key);
            return value == null || value.equals("default") ? defaultValue : value;
        }

        /**
         * Градиент от color1 к color2 по прямоугольнику в направлении direction (по умолчанию - на юг),
         * как mxGraphicsCanvas2D.setGradient.
         */
        void setGradient(String color1, String color2, double x, double y, double w, double h, String direction) {
            Color c1 = asColor(color1);
            Color c2 = asColor(color2);
            // The base fill takes color1 even when the gradient is dropped because one of the
            // colors does not parse.
            fillColorValue = color1;
            fillColor = c1;
            if (c1 == null || c2 == null) {
                gradientPaint = null;
                return;
            }
            double x1 = x;
            double y1 = y;
            double x2 = x;
            double y2 = y;
            // The direction picks the two end points. For x = 0, y = 0, w = 100, h = 50: east
            // gives (0,0) to (100,0), west gives (100,0) to (0,0), north gives (0,50) to (0,0),
            // and anything else, south included, gives (0,0) to (0,50).
            if (mxConstants.DIRECTION_EAST.equals(direction)) {
                x2 = x + w;
            } else if (mxConstants.DIRECTION_WEST.equals(direction)) {
                x1 = x + w;
            } else if (mxConstants.DIRECTION_NORTH.equals(direction)) {
                y1 = y + h;
            } else {
                y2 = y + h;
            }
            // The end points go through the current transform, so the gradient lines up with the
            // recorded path coordinates. The last argument makes the paint cyclic.
            Point2D p1 = transform.transform(new Point2D.Double(x1, y1), null);
            Point2D p2 = transform.transform(new Point2D.Double(x2, y2), null);
            gradientPaint = new GradientPaint(p1, c1, p2, c2, true);
        }

        State copy() {
            State s = new State();
            s.strokeWidth = strokeWidth;
            s.fillColor = fillColor;
            s.fillColorValue = fillColorValue;
            s.strokeColor = strokeColor;
            s.dashed = dashed;
            s.gradientPaint = gradientPaint;
            s.strokeColorValue = strokeColorValue;
            s.fixDash = fixDash;
            s.dashPattern = dashPattern;
            s.lineCap = lineCap;
            s.lineJoin = lineJoin;
            s.miterLimit = miterLimit;
            s.fontColor = fontColor;
            s.fontStyle = fontStyle;
            s.fontFamily = fontFamily;
            s.fontSize = fontSize;
            s.alpha = alpha;
            s.fillAlpha = fillAlpha;
            s.strokeAlpha = strokeAlpha;
            s.shadow = shadow;
            s.scale = scale;
            // The transform gets its own copy because AffineTransform is changed in place. The
            // Color and Paint references are shared between the two states.
            s.transform = new AffineTransform(transform);
            s.setParentScope(getParentScope());
            return s;
        }

        @JSGetter("fillColor")
        public Object jsFillColor() {
            // Script getters return the raw color strings, not Color objects.
            return fillColorValue;
        }

        @JSGetter("strokeColor")
        public Object jsStrokeColor() {
            return strokeColorValue;
        }

        @JSGetter("strokeWidth")
        public double jsStrokeWidth() {
            return strokeWidth;
        }

        @JSGetter("dashed")
        public boolean jsDashed() {
            return dashed;
        }
    }
}
