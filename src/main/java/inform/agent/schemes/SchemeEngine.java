package inform.agent.schemes;

import java.awt.BasicStroke;
import java.awt.Color;
import java.awt.Graphics2D;
import java.awt.geom.AffineTransform;
import java.util.HashMap;
import java.util.Map;

/**
 * Геометрия и отрисовка объектов схемы: матрицы трансформации объектов, пересчет точек,
 * текущее состояние отрисовки (глобальная матрица, угол, слой) и выбор пера и кисти.
 * Коды узоров как у Delphi: перо 0 - сплошное, 1 - штрих, 2 - точки, 3 - штрих-точка,
 * 4 - штрих-точка-точка, 5 - нет пера; кисть 1 - нет заливки.
 */
public class SchemeEngine {
    private static final int PEN_CLEAR = 5;
    private static final int BRUSH_CLEAR = 1;

    public final Scheme s;
    /** Глобальная матрица: точки пересчитываются программно, а не трансформацией Graphics2D. */
    public final AffineTransform GTM = new AffineTransform();
    public boolean UseGTM = false;
    public boolean UseJavaShapes = true;
    public double tmpAngle = 0;
    public PhxLayer tmpLayer = null;
    public boolean tmpPrimPolylinePaint = false;
    /** Видимость слоев в текущей конфигурации: идентификатор слоя - видим. */
    private final Map<Double, Boolean> layersConfig = new HashMap<>();

    public SchemeEngine(Scheme scheme) {
        s = scheme;
    }

    /** Сбрасывает временное состояние отрисовки. */
    public void InitTmpProps() {
        GTM.setToIdentity();
        tmpAngle = 0;
        tmpLayer = null;
        tmpPrimPolylinePaint = false;
    }

    public Map<Double, Boolean> getLayersConfig() {
        return layersConfig;
    }

    /** Угол в диапазоне [0, 360). */
    public static double NormAngle(double angle) {
        double result = angle % 360;
        if (result < 0) {
            result += 360;
        }
        return SchemeUtils.isEqual(result, 360) ? 0 : result;
    }

    /** Матрица из локальных координат объекта в координаты родителя: сдвиг в Org, поворот, скос, масштаб. */
    public static AffineTransform GenTransform(BaseGraphic g) {
        AffineTransform tm = new AffineTransform();
        tm.translate(g.OrgX, g.OrgY);
        TransformProps tp = g.TransProps;
        if (tp != null) {
            tm.translate(tp.CenterX, tp.CenterY);
            if (tp.Angle != 0) {
                tm.rotate(Math.toRadians(tp.Angle));
            }
            if (tp.SkewX != 0 || tp.SkewY != 0) {
                tm.shear(Math.tan(Math.toRadians(tp.SkewX)), Math.tan(Math.toRadians(tp.SkewY)));
            }
            tm.scale(g.scaleX(), g.scaleY());
            tm.translate(-tp.CenterX, -tp.CenterY);
        }
        return tm;
    }

    public static void Transform(Graphics2D g2d, BaseGraphic g) {
        g2d.transform(GenTransform(g));
    }

    /** Пересчитывает пары координат матрицей; исходный массив не меняется. */
    public static double[] MulPointsTM(AffineTransform tm, double[] points) {
        double[] result = new double[points.length];
        tm.transform(points, 0, result, 0, points.length / 2);
        return result;
    }

    public double[] MulPoints(double[] points) {
        return MulPointsTM(GTM, points);
    }

    public static boolean IsPointInRect(double left, double top, double right, double bottom, double x, double y) {
        return x >= Math.min(left, right) && x <= Math.max(left, right)
                && y >= Math.min(top, bottom) && y <= Math.max(top, bottom);
    }

    /** Вершины эллипса с центром в начале координат и осями sideX, sideY. */
    public static double[] SidesToEllipse(double sideX, double sideY, int count) {
        double[] result = new double[count * 2];
        for (int i = 0; i < count; i++) {
            double a = 2 * Math.PI * i / count;
            result[2 * i] = sideX / 2 * Math.cos(a);
            result[2 * i + 1] = sideY / 2 * Math.sin(a);
        }
        return result;
    }

    public boolean isNeedFill(int brushPattern) {
        return brushPattern != BRUSH_CLEAR;
    }

    public boolean isNeedPen(int penPattern) {
        return penPattern != PEN_CLEAR;
    }

    /** Примитив, которым рисуется линия: задан объектом или отсутствует (0). */
    public double getActualPrimID(int penPattern, double primID) {
        return isNeedPen(penPattern) ? primID : 0;
    }

    public Color getActualPColor(Color color) {
        return color == null || color.equals(SchemeUtils.Colors.NONE) ? Color.BLACK : color;
    }

    public Color getActualBColor(Color color) {
        return color == null || color.equals(SchemeUtils.Colors.NONE) ? Color.WHITE : color;
    }

    public void setActualPColor(Graphics2D g2d, Color color) {
        g2d.setColor(getActualPColor(color));
    }

    public void setActualBColor(Graphics2D g2d, Color color) {
        g2d.setColor(getActualBColor(color));
    }

    /** Перо по узору и толщине (толщина не меньше 0 - тонкая линия). */
    public void setActualPenStyle(Graphics2D g2d, int penPattern, double width) {
        float w = (float) Math.max(width, 0);
        float unit = Math.max(w, 1);
        float[] dash = switch (penPattern) {
            case 1 -> new float[]{6 * unit, 2 * unit};
            case 2 -> new float[]{unit, unit};
            case 3 -> new float[]{6 * unit, 2 * unit, unit, 2 * unit};
            case 4 -> new float[]{6 * unit, 2 * unit, unit, 2 * unit, unit, 2 * unit};
            default -> null;
        };
        g2d.setStroke(new BasicStroke(w, BasicStroke.CAP_BUTT, BasicStroke.JOIN_MITER, 10f, dash, 0f));
    }
}
