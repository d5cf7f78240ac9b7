package inform.agent.schemes.converters.drawio;

import com.mxgraph.util.mxConstants;
import com.mxgraph.util.mxPoint;
import com.mxgraph.util.mxRectangle;
import com.mxgraph.util.mxUtils;

import java.util.List;
import java.util.Map;

public class DrawioUtils extends mxUtils {

  /**
   * A null map, a missing key or a null value all give the default.
   */
  public static Object getValue(Map<String, Object> map, String key, Object defaultValue) {
    Object value = (map != null) ? map.get(key) : null;

    if (value == null) {
      value = defaultValue;
    }

    return value;
  }

  /**
   * Returns the value of the given key in the given map as a double or the given default value
   * if the key does not exist in the map.
   *
   * @param map      Map that contains the double for the given key.
   * @param key      Key whose double value should be returned.
   * @param defaultValue Default value to be returned if the key is not contained in the map.
   * @return Returns the numeric value for the given key or the default value if undefined.
   */
  public static double getNumber(Map<String, Object> map, String key, double defaultValue) {
    // String values are parsed; a non-numeric one throws NumberFormatException.
    Object value = (map != null) ? map.get(key) : null;

    if (value == null) {
      value = defaultValue;
    }
    if (value instanceof Number) {
      return ((Number) value).doubleValue();
    } else {
      return Double.parseDouble(value.toString());
    }
  }

  /**
   * Returns the given rectangle with the coordinates being swapped in the
   * given direction.
   */
  public static mxRectangle getDirectedBounds(mxRectangle rect, mxRectangle m,
                                              Map<String, Object> style) {
    String dir = (style != null) ?
        getValue(style, mxConstants.STYLE_DIRECTION, "east").toString() : "east";
    boolean flipH = style != null && "1".equals(getValue(style, mxConstants.STYLE_FLIPH, "0"));
    boolean flipV = style != null && "1".equals(getValue(style, mxConstants.STYLE_FLIPV, "0"));

    double mx = Math.round(Math.max(0, Math.min(rect.getWidth(), m.getX())));
    double my = Math.round(Math.max(0, Math.min(rect.getHeight(), m.getY())));
    double mw = Math.round(Math.max(0, Math.min(rect.getWidth(), m.getWidth())));
    double mh = Math.round(Math.max(0, Math.min(rect.getHeight(), m.getHeight())));

    // Flips swap opposite insets before rotation, so the flip is applied in the shape's own frame.
    if (flipV && ("south".equals(dir) || "north".equals(dir))
        || flipH && ("east".equals(dir) || "west".equals(dir))) {
      double tmp = mx;
      mx = mw;
      mw = tmp;
    }

    if (flipH && ("south".equals(dir) || "north".equals(dir))
        || flipV && ("east".equals(dir) || "west".equals(dir))) {
      double tmp = my;
      my = mh;
      mh = tmp;
    }

    double r2x = mx;
    double r2y = my;
    double r2w = mw;
    double r2h = mh;

    // Rotation moves each inset to the side it faces: for south, the left inset becomes the top.
    if ("south".equals(dir)) {
      r2y = mx;
      r2x = mh;
      r2w = my;
      r2h = mw;
    } else if ("west".equals(dir)) {
      r2y = mh;
      r2x = mw;
      r2w = mx;
      r2h = my;
    } else if ("north".equals(dir)) {
      r2y = mw;
      r2x = my;
      r2w = mh;
      r2h = mx;
    }

    // Example: rect (0,0,100,50) with m (10,5,20,0) facing east gives (10,5,70,45).
    return new mxRectangle(rect.getX() + r2x, rect.getY() + r2y, rect.getWidth() - r2w - r2x, rect.getHeight() - r2h - r2y);
  }

  /**
   * Finds the point on the shape perimeter from list segments that is closest to the given nextPoint
   * starting from the point center.
   *
   * @param pts list of mxPoint objects representing the segments of the perimeter
   * @param center starting point from which to find the closest point on the perimeter
   * @param nextPoint target point to which we want to find the closest point on the perimeter
   * @return the closest point on the perimeter to nextPoint or null if no intersection was found
   */
  public static mxPoint getPerimeterPoint(List<mxPoint> pts, mxPoint center, mxPoint nextPoint) {
    mxPoint best = null;
    double bestDist = Double.MAX_VALUE;

    for (int i = 0; i < pts.size() - 1; ++i) {
      mxPoint ip = intersection(pts.get(i).getX(), pts.get(i).getY(),
          pts.get(i + 1).getX(), pts.get(i + 1).getY(),
          center.getX(), center.getY(),
          nextPoint.getX(), nextPoint.getY());
      if (ip != null) {
        double dx = nextPoint.getX() - ip.getX();
        double dy = nextPoint.getY() - ip.getY();
        double distSq = dx * dx + dy * dy;
        if (distSq < bestDist) {
          bestDist = distSq;
          best = ip;
        }
      }
    }
    return best;
  }
}
