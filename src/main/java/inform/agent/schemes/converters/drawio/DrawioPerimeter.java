/*
 * Computes the point where an edge meets the outline of several shape kinds, as static functions
 * that share mxGraph's perimeter signature (bounds, cell state, next point, orthogonal flag). The
 * hexagon, step and trapezoid functions build a closed polygon from the bounds, a style "size" and
 * the "direction" style, pick a start point, and pass both with next to
 * DrawioUtils.getPerimeterPoint. The callout narrows the bounds through
 * DrawioUtils.getDirectedBounds before reusing RectanglePerimeter. The backbone and lifeline
 * functions place the point on a centre line offset by about half the stroke width. Style values
 * come from small helpers that fall back to a default when the state is null or the key is absent.
 */
package inform.agent.schemes.converters.drawio;

import com.mxgraph.util.mxConstants;
import com.mxgraph.util.mxPoint;
import com.mxgraph.util.mxRectangle;
import com.mxgraph.view.mxCellState;
import com.mxgraph.view.mxPerimeter;

import java.util.List;
import java.util.Map;

public class DrawioPerimeter extends mxPerimeter {
    /**
     * Default lifeline size in unscaled units; connection points are never placed closer than this
     * to the top edge.
     */
    private static final double UMLLIFELINE_SIZE = 40;

    /**
     * Default callout size in unscaled units, scaled by the view and then clamped to the shape's
     * height.
     */
    private static final double CALLOUT_SIZE            = 30;

    /**
     * The *_SIZE constants are fractions of width or height, used when fixedSize is "0" or absent;
     * the *_FIXED twins are absolute unscaled lengths used otherwise.
     */
    private static final double TRAPEZOID_SIZE          = 0.2;
    private static final double TRAPEZOID_FIXED         = 20;

    private static final double STEP_SIZE               = 0.2;
    private static final double STEP_FIXED              = 20;

    private static final double HEXAGON2_SIZE           = 0.25;
    private static final double HEXAGON2_FIXED          = 20;

    /**
     * The caller's orthogonal argument is overwritten, so the rectangle perimeter always runs in
     * orthogonal mode.
     */
    public static mxPoint orthogonalPerimeter(mxRectangle bounds, mxCellState vertex, mxPoint next, boolean orthogonal) {
        orthogonal = true;
        return RectanglePerimeter.apply(bounds, vertex, next, orthogonal);
    }

    public static mxPoint hexagonPerimeter2(mxRectangle bounds,
        mxCellState vertex, mxPoint next, boolean orthogonal) {
        // Any fixedSize value except the exact string "0" (for example "1") selects fixed mode; a
        // missing key counts as "0".
        boolean fixed = !"0".equals(styleString(vertex, "fixedSize", "0"));
        double size = fixed ? HEXAGON2_FIXED : HEXAGON2_SIZE;
        // A "size" style overrides the default; a non-numeric value makes Double.parseDouble throw
        // NumberFormatException.
        size = styleDouble(vertex, "size", size);
        // Only fixed lengths are multiplied by the view scale, e.g. size 20 at scale 1.5 becomes
        // 30; fractions stay as they are.
        if (fixed) size *= (vertex != null ? vertex.getView().getScale() : 1);

        double x = bounds.getX();
        double y = bounds.getY();
        double w = bounds.getWidth();
        double h = bounds.getHeight();
        double cx = bounds.getCenterX();
        double cy = bounds.getCenterY();

        String dir = styleString(vertex, mxConstants.STYLE_DIRECTION, "east");
        boolean vertical = "north".equals(dir) || "south".equals(dir);

        List<mxPoint> pts;
        if (vertical) {
            // Vertical inset: a fixed size is clamped to [0, h]; a fraction is clamped to [0, 1]
            // and multiplied by h, e.g. h=100, size 0.25 gives dy=25.
            double dy = fixed
                    ? Math.max(0.0, Math.min(h, size))
                    : h * Math.max(0.0, Math.min(1.0, size));
            // The pointed ends sit at cx on the top and bottom edges; the first point is repeated
            // at the end to close the outline.
            pts = List.of(
                    new mxPoint(cx, y),
                    new mxPoint(x + w, y + dy),
                    new mxPoint(x + w, y + h - dy),
                    new mxPoint(cx, y + h),
                    new mxPoint(x, y + h - dy),
                    new mxPoint(x, y + dy),
                    new mxPoint(cx, y)
            );
        } else {
            // Horizontal example: w=200, fraction 0.25 gives dx=50, so the top edge runs from x+50
            // to x+150 and the points are at the left and right edges at cy.
            double dx = fixed
                    ? Math.max(0.0, Math.min(w, size))
                    : w * Math.max(0.0, Math.min(1.0, size));
            pts = List.of(
                    new mxPoint(x + dx, y),
                    new mxPoint(x + w - dx, y),
                    new mxPoint(x + w, cy),
                    new mxPoint(x + w - dx, y + h),
                    new mxPoint(x + dx, y + h),
                    new mxPoint(x, cy),
                    new mxPoint(x + dx, y)
            );
        }

        // The start point is the centre by default. In orthogonal mode it takes next's x when next
        // lies within [x, x+w], making the ray vertical. Otherwise it takes next's y, making the
        // ray horizontal.
        mxPoint p1 = new mxPoint(cx, cy);
        if (orthogonal) {
            if (!(next.getX() < x) && !(next.getX() > x + w)) p1.setX(next.getX());
            else p1.setY(next.getY());
        }
        // The closed outline, the start point and next go to DrawioUtils.getPerimeterPoint, whose
        // result is returned unchanged.
        return DrawioUtils.getPerimeterPoint(pts, p1, next);
    }

    public static mxPoint stepPerimeter(mxRectangle bounds, mxCellState vertex, mxPoint next, boolean orthogonal) {
        boolean fixed = !"0".equals(styleString(vertex, "fixedSize", "0"));
        double size = fixed ? STEP_FIXED : STEP_SIZE;
        size = styleDouble(vertex, "size", size);
        if (fixed) size *= (vertex != null ? vertex.getView().getScale() : 1);

        double x = bounds.getX();
        double y = bounds.getY();
        double w = bounds.getWidth();
        double h = bounds.getHeight();
        double cx = bounds.getCenterX();
        double cy = bounds.getCenterY();

        // Only "east", "west" and "north" have their own branches; every other value, "south"
        // included, takes the final branch.
        String dir = styleString(vertex, mxConstants.STYLE_DIRECTION, "east");

        List<mxPoint> pts;
        // East: the notch is cut into the left edge at x+dx and the point sits on the right edge
        // at cy.
        if ("east".equals(dir)) {
            double dx = fixed
                    ? Math.max(0.0, Math.min(w, size))
                    : w * Math.max(0.0, Math.min(1.0, size));
            pts = List.of(
                    new mxPoint(x, y),
                    new mxPoint(x + w - dx, y),
                    new mxPoint(x + w, cy),
                    new mxPoint(x + w - dx, y + h),
                    new mxPoint(x, y + h),
                    new mxPoint(x + dx, cy),
                    new mxPoint(x, y)
            );
        } else if ("west".equals(dir)) {
            double dx = fixed
                    ? Math.max(0.0, Math.min(w, size))
                    : w * Math.max(0.0, Math.min(1.0, size));
            pts = List.of(
                    new mxPoint(x + dx, y),
                    new mxPoint(x + w, y),
                    new mxPoint(x + w - dx, cy),
                    new mxPoint(x + w, y + h),
                    new mxPoint(x + dx, y + h),
                    new mxPoint(x, cy),
                    new mxPoint(x + dx, y)
            );
        } else if ("north".equals(dir)) {
            double dy = fixed
                    ? Math.max(0.0, Math.min(h, size))
                    : h * Math.max(0.0, Math.min(1.0, size));
            pts = List.of(
                    new mxPoint(x, y + dy),
                    new mxPoint(cx, y),
                    new mxPoint(x + w, y + dy),
                    new mxPoint(x + w, y + h),
                    new mxPoint(cx, y + h - dy),
                    new mxPoint(x, y + h),
                    new mxPoint(x, y + dy)
            );
        } else {
            double dy = fixed
                    ? Math.max(0.0, Math.min(h, size))
                    : h * Math.max(0.0, Math.min(1.0, size));
            pts = List.of(
                    new mxPoint(x,     y),
                    new mxPoint(cx,    y + dy),
                    new mxPoint(x + w, y),
                    new mxPoint(x + w, y + h - dy),
                    new mxPoint(cx,    y + h),
                    new mxPoint(x,     y + h - dy),
                    new mxPoint(x,     y)
            );
        }

        mxPoint p1 = new mxPoint(cx, cy);
        if (orthogonal) {
            if (!(next.getX() < x) && !(next.getX() > x + w)) p1.setX(next.getX());
            else p1.setY(next.getY());
        }
        return DrawioUtils.getPerimeterPoint(pts, p1, next);
    }

    public static mxPoint trapezoidPerimeter(mxRectangle bounds, mxCellState vertex, mxPoint next, boolean orthogonal) {
        boolean fixed = !"0".equals(styleString(vertex, "fixedSize", "0"));
        double size = fixed ? TRAPEZOID_FIXED : TRAPEZOID_SIZE;
        size = styleDouble(vertex, "size", size);
        if (fixed) size *= (vertex != null ? vertex.getView().getScale() : 1);

        double x = bounds.getX();
        double y = bounds.getY();
        double w = bounds.getWidth();
        double h = bounds.getHeight();
        double cx = bounds.getCenterX();
        double cy = bounds.getCenterY();

        String dir = styleString(vertex, mxConstants.STYLE_DIRECTION, "east");

        List<mxPoint> pts;
        // In east mode the fixed inset is capped at half the width, because it is taken from both
        // top corners. For example, w=30 and size 20 give dx=15, so the corners meet instead of
        // crossing.
        if ("east".equals(dir)) {
            double dx = fixed
                    ? Math.max(0.0, Math.min(w * 0.5, size))
                    : w * Math.max(0.0, Math.min(1.0, size));
            pts = List.of(
                    new mxPoint(x + dx, y),
                    new mxPoint(x + w - dx, y),
                    new mxPoint(x + w, y + h),
                    new mxPoint(x, y + h),
                    new mxPoint(x + dx, y)
            );
        } else if ("west".equals(dir)) {
            // West: the top edge spans the full width and the bottom edge is inset by dx on each
            // side.
            double dx = fixed
                    ? Math.max(0.0, Math.min(w, size))
                    : w * Math.max(0.0, Math.min(1.0, size));
            pts = List.of(
                    new mxPoint(x, y),
                    new mxPoint(x + w, y),
                    new mxPoint(x + w - dx, y + h),
                    new mxPoint(x + dx, y + h),
                    new mxPoint(x, y)
            );
        } else if ("north".equals(dir)) {
            // North: the left edge is shortened by dy at both ends and the right edge spans the
            // full height.
            double dy = fixed
                    ? Math.max(0.0, Math.min(h, size))
                    : h * Math.max(0.0, Math.min(1.0, size));
            pts = List.of(
                    new mxPoint(x, y + dy),
                    new mxPoint(x + w, y),
                    new mxPoint(x + w, y + h),
                    new mxPoint(x, y + h - dy),
                    new mxPoint(x, y + dy)
            );
        } else {
            // The remaining directions: the right edge is shortened by dy at both ends and the
            // left edge spans the full height.
            double dy = fixed
                    ? Math.max(0.0, Math.min(h, size))
                    : h * Math.max(0.0, Math.min(1.0, size));
            pts = List.of(
                    new mxPoint(x,     y),
                    new mxPoint(x + w, y + dy),
                    new mxPoint(x + w, y + h - dy),
                    new mxPoint(x,     y + h),
                    new mxPoint(x,     y)
            );
        }

        mxPoint p1 = new mxPoint(cx, cy);
        if (orthogonal) {
            if (!(next.getX() < x) && !(next.getX() > x + w)) p1.setX(next.getX());
            else p1.setY(next.getY());
        }
        return DrawioUtils.getPerimeterPoint(pts, p1, next);
    }

    public static mxPoint calloutPerimeter(mxRectangle bounds, mxCellState vertex, mxPoint next, boolean orthogonal) {
        double viewScale = (vertex != null) ? vertex.getView().getScale() : 1.0;
        double size = styleDouble(vertex, "size", CALLOUT_SIZE) * viewScale;
        // Example: the default 30 at scale 2 gives 60, which is clamped to 40 on a shape 40 high.
        size = Math.max(0, Math.min(bounds.getHeight(), size));

        // The size is carried as the height component, the only non-zero field of the margin
        // rectangle.
        mxRectangle margin = new mxRectangle(0, 0, 0, size);
        // Without a state, a null style goes to getDirectedBounds.
        mxRectangle directed = DrawioUtils.getDirectedBounds(bounds, margin, vertex != null ? vertex.getStyle() : null);
        return RectanglePerimeter.apply(directed, vertex, next, orthogonal);
    }

    public static mxPoint backbonePerimeter(mxRectangle bounds, mxCellState vertex, mxPoint next, boolean orthogonal) {
        double viewScale = (vertex != null) ? vertex.getView().getScale() : 1.0;
        double sw = styleDouble(vertex, mxConstants.STYLE_STROKEWIDTH, 1.0);
        // The offset is half the scaled stroke width minus one, e.g. stroke 3 at scale 1 gives
        // 0.5.
        sw = sw * viewScale / 2.0 - 1.0;

        if (vertex != null) {
            // backboneSize adds to the offset the same way, e.g. 6 at scale 1 adds 2, for a total
            // of 2.5.
            Object bs = vertex.getStyle().get("backboneSize");
            if (bs != null)
                sw += Double.parseDouble(bs.toString()) * viewScale / 2.0 - 1.0;
        }

        String dir = styleString(vertex, mxConstants.STYLE_DIRECTION, "east");
        // For vertical backbones x stays on the centre line plus the offset, and y follows next
        // clamped to the top and bottom of the bounds.
        if ("south".equals(dir) || "north".equals(dir)) {
            // When next is on the lower-coordinate side of the centre, the offset flips to
            // -(sw+1), e.g. 0.5 becomes -1.5, so the point sits on that side of the line.
            if (next.getX() < bounds.getCenterX()) {
                sw += 1.0;
                sw *= -1.0;
            }
            return new mxPoint(
                    bounds.getCenterX() + sw,
                    Math.min(bounds.getY()  + bounds.getHeight(),
                            Math.max(bounds.getY(), next.getY()))
            );
        } else {
            // For horizontal backbones x follows next clamped to the bounds, and y is the centre
            // plus the offset.
            if (next.getY() < bounds.getCenterY()) {
                sw += 1.0;
                sw *= -1.0;
            }
            return new mxPoint(
                    Math.min(bounds.getX() + bounds.getWidth(),
                            Math.max(bounds.getX(), next.getX())),
                    bounds.getCenterY() + sw
            );
        }
    }

    /**
     * Every argument except the bounds is ignored.
     */
    public static mxPoint centerPerimeter(mxRectangle b, mxCellState v, mxPoint n, boolean o) {
        return new mxPoint(b.getCenterX(), b.getCenterY());
    }

    public static mxPoint lifelinePerimeter(mxRectangle bounds, mxCellState vertex, mxPoint next, boolean orthogonal) {
        double size = UMLLIFELINE_SIZE;
        double viewScale = 1.0;
        if (vertex != null) {
            viewScale = vertex.getView().getScale();
            Object sizeVal = vertex.getStyle().get("size");
            // A "size" style overrides the default; the view scale is applied only when a state
            // exists, and the scale is 1 otherwise.
            if (sizeVal != null) size = Double.parseDouble(sizeVal.toString());
            size *= viewScale;
        }
        double strokeWidth = 1.0;
        if (vertex != null) {
            Object sw = vertex.getStyle().get("strokeWidth");
            if (sw != null) strokeWidth = Double.parseDouble(sw.toString());
        }
        // Example: stroke 1 at scale 1 gives -0.5. When next is left of centre the offset becomes
        // -(-0.5+1) = -0.5.
        strokeWidth = strokeWidth * viewScale / 2.0 - 1.0;

        if (next.getX() < bounds.getCenterX()) {
            strokeWidth += 1.0;
            strokeWidth *= -1.0;
        }
        // y is clamped between y+size and the bottom. For example, y=0, h=300, size 40 and next.y
        // 10 give 40. If size exceeds the height, the bottom wins.
        return new mxPoint(
                bounds.getCenterX() + strokeWidth,
                Math.min(bounds.getY() + bounds.getHeight(), Math.max(bounds.getY() + size, next.getY()))
        );
    }

    /**
     * Returns def for a null state or a missing key; a present value is parsed from its toString
     * and throws if it is not numeric.
     */
    private static double styleDouble(mxCellState v, String key, double def) {
        if (v == null) return def;
        Object val = v.getStyle().get(key);
        return val != null ? Double.parseDouble(val.toString()) : def;
    }

    private static String styleString(mxCellState v, String key, String def) {
        if (v == null) return def;
        Object val = v.getStyle().get(key);
        return val != null ? val.toString() : def;
    }

    /**
     * Reads a raw style map directly, so the map must not be null.
     */
    private static String styleStr(Map<String, Object> style, String key, String def) {
        Object val = style.get(key);
        return val != null ? val.toString() : def;
    }
}
