/*
 * Turns a stencil XML description into drawing calls on a DrawioCanvas for one cell. The
 * constructor reads the size, the aspect mode and the foreground and background elements.
 * paintShape computes an offset and a per-axis scale from the cell geometry and its style
 * direction. It then walks the background children, then the foreground children, through
 * drawElement. drawElement maps each stencil command to a canvas call, scaling stencil coordinates
 * into editor space. It tracks the last pen point in lastMoveX and lastMoveY, so an arc, which
 * arcToCurves splits into cubic curves, starts where the previous command ended.
 */
package inform.agent.schemes.converters.drawio;

import com.mxgraph.util.mxConstants;
import com.mxgraph.util.mxRectangle;

import java.util.Map;
import java.util.Set;

import org.apache.commons.lang3.StringUtils;
import org.w3c.dom.Element;
import org.w3c.dom.Node;

public class DrawioStencil {
  protected Element desc; // Node with the stencil description
  protected String aspect = null; // Switch for aspect ratio
  protected double w0 = 100; // General bounding box dimensions
  protected double h0 = 100;
  protected Element bgNode = null; // Reference to background node
  protected Element fgNode = null; // Reference to foreground node
  protected String strokewidth = null;
  /**
   * Last pen position in editor coordinates. It is updated by move, line, quad, curve and arc, and
   * arc uses it as its start point.
   */
  protected double lastMoveX = 0;
  protected double lastMoveY = 0;
  protected String name = null;

  /**
   * Replaced with a new canvas on each paintShape call; getCanvas returns it.
   */
  DrawioCanvas canvas;
  DrawioCell cell;

  public DrawioStencil(DrawioCell cell, Element element) {
    this.cell = cell;
    this.desc = element;
    this.parseDescription();
  }

  public Element getDescription() {
    return desc;
  }

  /**
   * Reads the foreground, background and general attributes of the stencil description.
   */
  private void parseDescription() {
    // getElementsByTagName searches all descendants, so the first match at any depth is taken.
    // item(0) gives null when there is none, and drawShape then skips that pass.
    fgNode = (Element) desc.getElementsByTagName("foreground").item(0);
    bgNode = (Element) desc.getElementsByTagName("background").item(0);

    w0 = getDouble(desc, "w", w0);
    h0 = getDouble(desc, "h", h0);
    // getAttribute yields an empty string for a missing attribute, so aspect is not null after
    // this and computeAspect can call equals on it. Only "fixed" changes the scaling.
    aspect = getString(desc, "aspect");
    strokewidth = getString(desc, "strokewidth", "1");
    name = getString(desc, "name");
  }

  private double getDouble(Element desc, String value) {
    return getDouble(desc, value, 0);
  }

  private double getDouble(Element desc, String value, double defaultValue) {
    String attr = desc.getAttribute(value);
    // An absent attribute reads as empty and falls back to the default. A malformed value makes
    // parseDouble throw NumberFormatException.
    if (!attr.isEmpty()) {
      return Double.parseDouble(attr);
    }
    return defaultValue;
  }

  private String getString(Element desc, String value) {
    return desc.getAttribute(value);
  }

  /**
   * Returns the value of the given attribute as a string or the default value if no such attribute
   * exists.
   *
   * @param elt        Element to extract the attribute value from.
   * @param attribute  Name of the attribute to be returned.
   * @param defaultVal Default value to be used if the attribute has no value.
   * @return Returns the attribute value.
   */
  protected String getString(Element elt, String attribute, String defaultVal) {
    String tmp = elt.getAttribute(attribute);
    if (!tmp.isEmpty()) {
      defaultVal = tmp;
    }
    return defaultVal;
  }

  /**
   * Returns the value of the given attribute as an integer or the default value if no such attribute
   * exists.
   *
   * @param elt        Element to extract the attribute value from.
   * @param attribute  Name of the attribute to be returned.
   * @param defaultVal Default value to be used if the attribute has no value.
   * @return Returns the attribute value.
   */
  protected int getInt(Element elt, String attribute, int defaultVal) {
    String tmp = elt.getAttribute(attribute);
    if (!tmp.isEmpty()) {
      // The value is parsed as a float and then floored, so "2.7" gives 2 and "-1.5" gives -2.
      return (int) Math.floor(Float.parseFloat(tmp));
    }
    return defaultVal;
  }

  /**
   * Compute the aspect for the given bounds.
   *
   * @return Returns aspect containing dx, dy, sx, sy.
   */
  protected mxRectangle computeAspect(DrawioCell cell, String direction) {
    DrawioGeometry geometry = cell.getGeometry();
    double x = geometry.getOriginX();
    double y = geometry.getOriginY();
    double width = geometry.getEditorWidth();
    double height = geometry.getEditorHeight();
    mxRectangle bounds = new mxRectangle(x, y, width, height);

    double x0 = bounds.getX();
    double y0 = bounds.getY();
    // Scale maps stencil units to pixels: a stencil 100 units wide in a cell 200 pixels wide gives
    // sx = 2.
    double sx = bounds.getWidth() / this.w0;
    double sy = bounds.getHeight() / this.h0;
    boolean inverse = direction != null && (direction.equals("north")
        || direction.equals("south"));

    // For north and south the stencil is drawn turned, so its width spans the cell height and the
    // other way round. Shifting by half the size difference keeps the center in place: a 200x100
    // box moves x0 by +50 and y0 by -50.
    if (inverse) {
      sy = bounds.getWidth() / this.h0;
      sx = bounds.getHeight() / this.w0;
      double delta = (bounds.getWidth() - bounds.getHeight()) / 2;
      x0 += delta;
      y0 -= delta;
    }

    // Fixed aspect uses the smaller scale on both axes and centers the leftover space. A 100x50
    // stencil in a 200x200 box gives sx = 2 and sy = 4; both become 2, y0 moves down by (200 -
    // 100) / 2 = 50, and x0 stays.
    if (this.aspect.equals("fixed")) {
      sy = Math.min(sx, sy);
      sx = sy;

      // Centers the shape inside the available space
      if (inverse) {
        x0 += (bounds.getHeight() - this.w0 * sx) / 2;
        y0 += (bounds.getWidth() - this.h0 * sy) / 2;
      } else {
        x0 += (bounds.getWidth() - this.w0 * sx) / 2;
        y0 += (bounds.getHeight() - this.h0 * sy) / 2;
      }
    }

    // The width and height of this rectangle carry sx and sy, not a size; drawElement reads them
    // back as scales.
    return new mxRectangle(x0, y0, sx, sy);
  }

  public void paintShape() {
    this.canvas = new DrawioCanvas();
    Map<String, Object> styles = cell.getStyles();
    String direction = DrawioUtils.getString(styles, mxConstants.STYLE_DIRECTION, null);
    mxRectangle aspect = computeAspect(cell, direction);
    // Background commands are issued before foreground commands, so the foreground calls follow
    // them on the same canvas.
    this.drawShape(canvas, aspect, true);
    this.drawShape(canvas, aspect, false);
  }

  /**
   * Draws the foreground or background node of the stencil.
   *
   * @param canvas       Canvas to draw into.
   * @param aspect       Aspect which contains the offsets for the shape painting.
   * @param isBackground Whether the background node is drawn instead of the foreground node.
   */
  public void drawShape(DrawioCanvas canvas, mxRectangle aspect, boolean isBackground) {
    Element elt = ((isBackground) ? bgNode : fgNode);

    if (elt != null) {
      // Each pass starts with the pen at zero, so an arc at the start of the foreground does not
      // continue from the background's last point.
      lastMoveX = 0;
      lastMoveY = 0;

      Node tmp = elt.getFirstChild();

      while (tmp != null) {
        // Only element children are drawn; text and comment nodes are skipped. Deeper children are
        // reached only through path.
        if (tmp.getNodeType() == Node.ELEMENT_NODE) {
          drawElement(canvas, (Element) tmp, aspect);
        }
        tmp = tmp.getNextSibling();
      }
    }
  }

  /**
   * Draws the specified element in the given canvas and scale.
   *
   * @param canvas   DrawioCanvas
   * @param element  The node to be painted.
   * @param aspect   Aspect containing dx, dy, sx, sy.
   */
  public void drawElement(DrawioCanvas canvas, Element element, mxRectangle aspect) {
    String nodeName = element.getNodeName();

    DrawioGeometry geometry = cell.getGeometry();

    // aspect holds an offset measured from the cell origin. Swapping that origin for the editor
    // origin moves it into editor space: editor origin 10, cell origin 300 and aspect x 350 give
    // x0 = 60.
    double x0 = geometry.getEditorOriginX() + (aspect.getX() - geometry.getOriginX());
    double y0 = geometry.getEditorOriginY() + (aspect.getY() - geometry.getOriginY());
    double sx = aspect.getWidth();
    double sy = aspect.getHeight();
    // Values without a direction, such as stroke width, dash lengths and font size, scale by the
    // smaller axis factor.
    double minScale = Math.min(sx, sy);

    // Node names without a case are ignored.
    switch (nodeName) {
      case "save":
        canvas.save();
        break;
      case "restore":
        canvas.restore();
        break;
      case "path":
        // A path opens a new canvas path and then draws its own element children recursively with
        // the same aspect.
        canvas.begin();
        for (Node node = element.getFirstChild(); node != null; node = node.getNextSibling()) {
          if (node.getNodeType() == Node.ELEMENT_NODE) {
            drawElement(canvas, (Element) node, aspect);
          }
        }
        break;
      case "close":
        canvas.close();
        break;
      case "move":
        // Missing coordinates read as 0 through getDouble.
        this.lastMoveX = x0 + getDouble(element, "x") * sx;
        this.lastMoveY = y0 + getDouble(element, "y") * sy;
        canvas.moveTo(this.lastMoveX, this.lastMoveY);
        break;
      case "line":
        this.lastMoveX = x0 + getDouble(element, "x") * sx;
        this.lastMoveY = y0 + getDouble(element, "y") * sy;
        canvas.lineTo(this.lastMoveX, this.lastMoveY);
        break;
      case "quad":
        // The end point, not the control point, becomes the new pen position.
        this.lastMoveX = x0 + getDouble(element, "x2") * sx;
        this.lastMoveY = y0 + getDouble(element, "y2") * sy;
        canvas.quadTo(x0 + getDouble(element, "x1") * sx, y0 + getDouble(element, "y1") * sy,
            this.lastMoveX, this.lastMoveY);
        break;
      case "curve":
        this.lastMoveX = x0 + getDouble(element, "x3") * sx;
        this.lastMoveY = y0 + getDouble(element, "y3") * sy;
        canvas.curveTo(x0 + getDouble(element, "x1") * sx, y0 + getDouble(element, "y1") * sy,
            x0 + getDouble(element, "x2") * sx, y0 + getDouble(element, "y2") * sy, this.lastMoveX,
            this.lastMoveY);
        break;
      case "arc": {
        // Radii scale per axis; rotation and flags are used as written.
        double rx = getDouble(element, "rx") * sx;
        double ry = getDouble(element, "ry") * sy;
        double xAxisRotation = getDouble(element, "x-axis-rotation");
        double largeArcFlag = getDouble(element, "large-arc-flag");
        double sweepFlag = getDouble(element, "sweep-flag");
        double posX = x0 + getDouble(element, "x") * sx;
        double posY = y0 + getDouble(element, "y") * sy;

        // The arc starts at the previous pen position. A zero radius yields no points, so nothing
        // is drawn.
        double[] points = arcToCurves(this.lastMoveX, this.lastMoveY, rx, ry, xAxisRotation,
            largeArcFlag, sweepFlag, posX, posY);

        // Points come in groups of six, one cubic segment each: two control points, then the end
        // point, which becomes the next pen position.
        for (int i = 0; i < points.length; i += 6) {
          canvas.curveTo(points[i], points[i + 1], points[i + 2], points[i + 3], points[i + 4],
              points[i + 5]);
          this.lastMoveX = points[i + 4];
          this.lastMoveY = points[i + 5];
        }
        break;
      }
      case "ellipse":
      case "roundrect":
      case "rect": {
        // Position and size scale per axis, so a stencil without a fixed aspect can be stretched.
        double dx = x0 + getDouble(element, "x") * sx;
        double dy = y0 + getDouble(element, "y") * sy;
        double w = getDouble(element, "w") * sx;
        double h = getDouble(element, "h") * sy;

        if (nodeName.equals("ellipse")) {
          canvas.ellipse(dx, dy, w, h);
        } else if (nodeName.equals("rect")) {
          canvas.rect(dx, dy, w, h);
        } else {
          double arcsize = getDouble(element, "arcsize");
          // A missing arcsize and an explicit zero both take the default rounding percentage.
          if (arcsize == 0) {
            arcsize = mxConstants.RECTANGLE_ROUNDING_FACTOR * 100;
          }
          double factor = arcsize / 100;
          // The radius is that percentage of the shorter side: w 100, h 40 and arcsize 20 give
          // min(20, 8) = 8.
          double r = Math.min(w * factor, h * factor);
          canvas.roundrect(dx, dy, w, h, r, r);
        }

        canvas.close();
        break;
      }
      case "fillstroke":
        canvas.fillAndStroke();
        break;
      case "fill":
        canvas.fill();
        break;
      case "stroke":
        canvas.stroke();
        break;
      case "strokewidth": {
        // fixed="1" keeps the width unscaled. Otherwise width 2 with sx 3 and sy 1.5 becomes 2 *
        // 1.5 = 3.
        double s = (getInt(element, "fixed", 0) == 1) ? 1 : minScale;
        canvas.setStrokeWidth(getDouble(element, "width") * s);
        break;
      }
      case "dashed": {
        String dashed = element.getAttribute("dashed");
        // Only the literal "1" turns dashing on; any other or missing value turns it off.
        canvas.setDashed(dashed.equals("1"), false);
        break;
      }
      case "dashpattern": {
        String attr = element.getAttribute("pattern");
        // "none" and "default" clear the pattern; anything else is read as numbers separated by
        // spaces.
        if (Set.of("none", "default").contains(attr)) {
          canvas.setDashPattern(null);
        } else {
          // Parse the pattern and create dash pattern stroke
          StringBuilder pat = new StringBuilder();
          // Repeated spaces give empty tokens, which are skipped. Each length is scaled, so "3 1"
          // at minScale 2 becomes "6.0 2.0 " with a trailing space. A non-numeric token throws
          // NumberFormatException.
          for (String value : attr.split(" ")) {
            if (!value.isEmpty()) {
              pat.append(Double.parseDouble(value) * minScale).append(" ");
            }
          }
          canvas.setDashPattern(pat.toString());
        }
        break;
      }
      case "fillcolor":
        canvas.setFillColor(resolveColor(element));
        break;
      case "strokecolor":
        canvas.setStrokeColor(resolveColor(element));
        break;
      case "fontcolor":
        canvas.setFontColor(resolveColor(element));
        break;
      case "linecap":
        canvas.setLineCap(element.getAttribute("cap"));
        break;
      case "linejoin":
        canvas.setLineJoin(element.getAttribute("join"));
        break;
      case "miterlimit":
        canvas.setMiterLimit(getDouble(element, "limit"));
        break;
      case "fontstyle":
        // The style is an integer read through getInt, defaulting to 0.
        canvas.setFontStyle(getInt(element, "style", 0));
        break;
      case "fontfamily":
        canvas.setFontFamily(element.getAttribute("family"));
        break;
      case "fontsize":
        canvas.setFontSize(getDouble(element, "size") * minScale);
        break;
      case "text":
        canvas.text();
        break;
    }
  }

  /**
   * A color attribute naming the fill, stroke or font color style key (ignoring case) is looked up
   * in the cell style by its whole value, falling back to the element's default attribute. Any
   * other value is returned as read, and a missing one as an empty string.
   */
  public String resolveColor(Element element) {
    String color = element.getAttribute("color");
    String[] val = new String[] { mxConstants.STYLE_FILLCOLOR, mxConstants.STYLE_STROKECOLOR,
        mxConstants.STYLE_FONTCOLOR };
    for (String v : val) {
      if (StringUtils.containsIgnoreCase(color, v)) {
        String style = this.cell.getStyle(color);
        color = (style != null) ? style : element.getAttribute("default");
      }
    }
    return color;
  }

  /**
   * Converts the given arc to a series of curves.
   */
  private double[] arcToCurves(double x0, double y0, double r1, double r2, double angle,
                               double largeArcFlag, double sweepFlag, double x, double y) {
    // The arc is worked out relative to the start point, and the results are shifted back by x0
    // and y0 at the end.
    x -= x0;
    y -= y0;

    // Negligible radius
    if (r1 == 0 || r2 == 0) {
      // A zero radius yields no segments, so the arc draws nothing and the pen stays where it was.
      return new double[0];
    }

    r1 = Math.abs(r1);
    r2 = Math.abs(r2);

    // Converts the endpoint form to a center form by rotating half the chord back by the x-axis
    // rotation, given in degrees, into the ellipse's frame.
    double ctx = -x / 2;
    double cty = -y / 2;
    double cpsi = Math.cos(angle * Math.PI / 180.0);
    double spsi = Math.sin(angle * Math.PI / 180.0);
    double rxd = cpsi * ctx + spsi * cty;
    double ryd = -1 * spsi * ctx + cpsi * cty;
    double rxdd = rxd * rxd;
    double rydd = ryd * ryd;
    double r1x = r1 * r1;
    double r2y = r2 * r2;
    double lamda = rxdd / r1x + rydd / r2y;
    double sds;

    // lamda above 1 means the radii are too small to span the chord. Both grow by sqrt(lamda), and
    // the center sits at the chord midpoint (sds = 0).
    if (lamda > 1) {
      r1 = Math.sqrt(lamda) * r1;
      r2 = Math.sqrt(lamda) * r2;
      sds = 0;
    } else {
      double seif = 1;

      // The two flags choose which of the two possible centers is used.
      if (largeArcFlag == sweepFlag) {
        seif = -1;
      }

      sds = seif * Math.sqrt((r1x * r2y - r1x * rydd - r2y * rxdd) / (r1x * rydd + r2y * rxdd));
    }

    double txd = sds * r1 * ryd / r2;
    double tyd = -1 * sds * r2 * rxd / r1;
    double tx = cpsi * txd - spsi * tyd + x / 2;
    double ty = spsi * txd + cpsi * tyd + y / 2;
    // s1 is the start angle and dr is the sweep; each is first brought into the range 0 to 2π.
    double v = Math.atan2((ryd - tyd) / r2, (rxd - txd) / r1);
    double rad = v - Math.atan2(0, 1);
    double s1 = (rad >= 0) ? rad : 2 * Math.PI + rad;
    rad = Math.atan2((-ryd - tyd) / r2, (-rxd - txd) / r1) - v;

    double dr = (rad >= 0) ? rad : 2 * Math.PI + rad;

    // A sweep-flag of 0 forces a negative sweep, and any other value forces a positive one.
    if (sweepFlag == 0 && dr > 0) {
      dr -= 2 * Math.PI;
    } else if (sweepFlag != 0 && dr < 0) {
      dr += 2 * Math.PI;
    }

    double sse = dr * 2 / Math.PI;
    // Each cubic covers at most a quarter turn: a sweep of 3π/2 gives sse = 3 and three segments
    // of π/2.
    int seg = (int) Math.ceil((sse < 0) ? -1 * sse : sse);
    double segr = dr / seg;
    // Control-point length factor for a cubic that follows an arc of angle segr. For a quarter
    // turn it is 8/3 * sin²(π/8) / sin(π/4) ≈ 0.552.
    double t = 8.0 / 3.0 * Math.sin(segr / 4) * Math.sin(segr / 4) / Math.sin(segr / 2);
    double cpsir1 = cpsi * r1;
    double cpsir2 = cpsi * r2;
    double spsir1 = spsi * r1;
    double spsir2 = spsi * r2;
    double mc = Math.cos(s1);
    double ms = Math.sin(s1);
    // The tangent at the start angle, scaled by t, gives the offset of the first control point.
    double x2 = -t * (cpsir1 * ms + spsir2 * mc);
    double y2 = -t * (spsir1 * ms - cpsir2 * mc);

    double[] result = new double[seg * 6];

    for (int n = 0; n < seg; n++) {
      s1 += segr;
      mc = Math.cos(s1);
      ms = Math.sin(s1);

      double x3 = cpsir1 * mc - spsir2 * ms + tx;
      double y3 = spsir1 * mc + cpsir2 * ms + ty;
      double dx = -t * (cpsir1 * ms + spsir2 * mc);
      double dy = -t * (spsir1 * ms - cpsir2 * mc);

      int index = n * 6;
      result[index] = x2 + x0;
      result[index + 1] = y2 + y0;
      // The second control point steps back from the segment end along its tangent. The next
      // segment's first control point steps forward from the same end, so adjacent curves join
      // smoothly.
      result[index + 2] = x3 - dx + x0;
      result[index + 3] = y3 - dy + y0;
      result[index + 4] = x3 + x0;
      result[index + 5] = y3 + y0;

      x2 = x3 + dx;
      y2 = y3 + dy;
    }

    return result;
  }

  public String getName() {
    return name;
  }

  public DrawioCanvas getCanvas() {
    return canvas;
  }
}
