/*
 * Static helpers shared by the scheme code: converting colors between Color, an integer code and
 * hex strings; lenient string-to-number parsing; plane geometry; moving glue points from nested
 * blocks onto their parent; DOM and image conversions; and small tag writers. The methods do not
 * depend on each other. writeColor uses the same byte order that SchemeParser.parseColor reads,
 * with Colors.NONE mapped to the clNone code, so a color written by one comes back from the other.
 */
package inform.agent.schemes;

import inform.adt.LittleEndian;
import inform.adt.taggedio.TaggedWriter;
import inform.agent.schemes.BaseGraphic.GluePoint;
import inform.agent.schemes.BaseGraphic.RealPoint;

import java.awt.Color;
import java.awt.Graphics2D;
import java.awt.image.BufferedImage;
import java.io.IOException;

import org.w3c.dom.Element;
import org.w3c.dom.Node;
import org.w3c.dom.NodeList;

/** Вспомогательные функции схем: цвета, числа, геометрия, изображения, запись тегов. */
public class SchemeUtils {
    /**
     * Absolute tolerance for isEqual. It suits values of moderate size: any two doubles that
     * differ by less than 1e-9 count as equal.
     */
    private static final double TOLERANCE = 1e-9;

    public static class Colors {
        /** Нет цвета (пишется как clNone). */
        public static final Color NONE = new Color(0, 0, 0, 0);
        public static final Color BLACK = Color.BLACK;
    }

    /** Пишет цвет кодом 0x00BBGGRR; null не пишется. */
    public static void writeColor(TaggedWriter writer, int tag, Color color) throws IOException {
        if (color == null) {
            return;
        }
        // Red goes into the low byte, so Color(0x12, 0x34, 0x56) becomes 0x563412. Alpha is
        // dropped for every color except the NONE marker.
        int value = color.equals(Colors.NONE)
                ? SchemeParser.CL_NONE
                : color.getRed() | (color.getGreen() << 8) | (color.getBlue() << 16);
        writer.putInt32(tag, value);
    }

    public static void writeDoubles(TaggedWriter writer, int tag, double... values) throws IOException {
        writer.putRaw(tag, LittleEndian.doubleArrayToBinary(values));
    }

    public static void writeShapeClassInfo(TaggedWriter writer, BaseGraphic.ShapeClassInfo info) throws IOException {
        // Shape class info is always written under the fixed tags 1 (shape type) and 2 (version).
        writer.putInt32(1, info.shapeType);
        writer.putInt32(2, info.version);
    }

    /** Цвет из "#RGB" или "#RRGGBB". */
    public static Color asColor(String value) {
        // The leading '#' is optional. Three digits are doubled, so "#abc" becomes "aabbcc", which
        // parses as 0xAABBCC. A non-hex string makes parseInt throw NumberFormatException.
        String hex = value.startsWith("#") ? value.substring(1) : value;
        if (hex.length() == 3) {
            hex = "" + hex.charAt(0) + hex.charAt(0) + hex.charAt(1) + hex.charAt(1) + hex.charAt(2) + hex.charAt(2);
        }
        return new Color(Integer.parseInt(hex, 16));
    }

    /** "#RRGGBB" цвета. */
    public static String getColorCode(Color color) {
        // Lowercase hex with alpha dropped, so pure red gives "#ff0000".
        return String.format("#%02x%02x%02x", color.getRed(), color.getGreen(), color.getBlue());
    }

    public static byte asByte(String value) {
        // The narrowing cast keeps only the low 8 bits, so "300" becomes 44.
        return (byte) asInteger(value);
    }

    /** Целое из строки; пустая или нечисловая строка - 0, дробная часть отбрасывается. */
    public static int asInteger(String value) {
        // The cast truncates toward zero, so "-2.7" gives -2. Java's cast rules clamp values
        // outside the int range to Integer.MIN_VALUE or MAX_VALUE, and turn NaN into 0.
        return (int) asDouble(value);
    }

    /** Число из строки; null, пустая или нечисловая строка - 0. */
    public static double asDouble(String value) {
        if (value == null || value.isBlank()) {
            return 0;
        }
        try {
            // trim lets " 3.5 " parse. parseDouble also accepts forms such as "1e3".
            return Double.parseDouble(value.trim());
        } catch (NumberFormatException ex) {
            return 0;
        }
    }

    public static boolean isEqual(double a, double b) {
        return Math.abs(a - b) < TOLERANCE;
    }

    public static double distance(double x1, double y1, double x2, double y2) {
        return Math.hypot(x2 - x1, y2 - y1);
    }

    public static double mag2d(RealPoint p1, RealPoint p2) {
        return distance(p1.X, p1.Y, p2.X, p2.Y);
    }

    /** Угол отрезка к оси X в радианах. */
    public static double calculateAngle(double x1, double y1, double x2, double y2) {
        return Math.atan2(y2 - y1, x2 - x1);
    }

    /** Поворот точки вокруг центра на угол в градусах (по часовой стрелке при оси Y вниз). */
    public static RealPoint rotatePoint(RealPoint point, RealPoint center, double angle) {
        double rad = Math.toRadians(angle);
        double cos = Math.cos(rad);
        double sin = Math.sin(rad);
        double dx = point.X - center.X;
        double dy = point.Y - center.Y;
        // Applies the rotation matrix to the offset from the center. For example, (1, 0) turned 90
        // degrees about the origin gives (0, 1), which is clockwise on a screen whose Y axis
        // points down.
        return new RealPoint(center.X + dx * cos - dy * sin, center.Y + dx * sin + dy * cos);
    }

    /**
     * Переносит точки склейки вложенных объектов на графический блок (в его координаты),
     * чтобы к блоку можно было присоединять линии. Вложенные блоки обрабатываются первыми.
     */
    public static void liftGluePoints(GraphicBlock block) {
        if (block.Objects == null) {
            return;
        }
        for (BaseGraphic child : block.Objects) {
            if (child instanceof GraphicBlock) {
                // The recursion runs first. It moves the grandchildren's glue points onto the
                // nested block, and this loop then lifts them one more level, together with the
                // block's own glue points.
                liftGluePoints((GraphicBlock) child);
            }
            // Polylines keep their glue points. Children with no glue points have nothing to lift.
            if (child instanceof Polyline || child.GluePoints == null || child.GluePoints.isEmpty()) {
                continue;
            }
            for (GluePoint gp : child.GluePoints) {
                // Each point is mapped through the child's transform into block coordinates.
                // addGluePoint appends it, so the last list element is the new point, and its
                // flags and join id are copied from the original.
                double[] pt = SchemeEngine.MulPointsTM(SchemeEngine.GenTransform(child), new double[]{gp.ptX, gp.ptY});
                block.addGluePoint(pt[0], pt[1]);
                GluePoint lifted = block.GluePoints.get(block.GluePoints.size() - 1);
                lifted.flags = gp.flags;
                lifted.joinId = gp.joinId;
            }
            // Clearing the child's list means that a second call does not lift the same points
            // again.
            child.GluePoints = null;
        }
    }

    /** Первый элемент среди узлов списка. */
    public static Element getFirstElement(NodeList nodes) {
        // Text and comment nodes are skipped. The method returns null for an empty list or a list
        // with no elements.
        for (int i = 0; i < nodes.getLength(); i++) {
            Node node = nodes.item(i);
            if (node.getNodeType() == Node.ELEMENT_NODE) {
                return (Element) node;
            }
        }
        return null;
    }

    /** Копия изображения в формате TYPE_4BYTE_ABGR. */
    public static BufferedImage transformImageToABGR(BufferedImage image) {
        // An image that is already ABGR is returned as the same instance, not a copy. Any other
        // image is drawn onto a new ABGR image.
        if (image.getType() == BufferedImage.TYPE_4BYTE_ABGR) {
            return image;
        }
        BufferedImage result = new BufferedImage(image.getWidth(), image.getHeight(), BufferedImage.TYPE_4BYTE_ABGR);
        Graphics2D g = result.createGraphics();
        try {
            g.drawImage(image, 0, 0, null);
        } finally {
            g.dispose();
        }
        return result;
    }

    /**
     * Пиксели изображения в формате 24-битного DIB: строки снизу вверх, байты B, G, R,
     * строка дополнена до кратной 4 длины; прозрачные пиксели - белые.
     */
    public static byte[] getImagePixels24(BufferedImage image) {
        int width = image.getWidth();
        int height = image.getHeight();
        // Rows are padded to a multiple of 4 bytes. For example, a width of 5 gives 15 bytes,
        // padded to 16.
        int stride = (width * 3 + 3) & ~3;
        byte[] result = new byte[stride * height];
        for (int y = 0; y < height; y++) {
            // DIB rows run bottom-up, so image row 0 fills the last stride of the array.
            int offset = (height - 1 - y) * stride;
            for (int x = 0; x < width; x++) {
                int argb = image.getRGB(x, y);
                int alpha = (argb >>> 24) & 0xFF;
                int r = blendWhite((argb >> 16) & 0xFF, alpha);
                int g = blendWhite((argb >> 8) & 0xFF, alpha);
                int b = blendWhite(argb & 0xFF, alpha);
                result[offset++] = (byte) b;
                result[offset++] = (byte) g;
                result[offset++] = (byte) r;
            }
        }
        return result;
    }

    private static int blendWhite(int component, int alpha) {
        // Blends the component over white. Alpha 0 gives 255, alpha 255 keeps the component, and
        // component 0 at alpha 128 gives (255 * 127) / 255 = 127.
        return (component * alpha + 255 * (255 - alpha)) / 255;
    }
}
