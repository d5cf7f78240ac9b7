package inform.agent.schemes.converters.drawio;

import com.mxgraph.model.mxGeometry;
import com.mxgraph.util.mxPoint;
import com.mxgraph.util.mxRectangle;
import com.mxgraph.view.mxCellState;

import inform.agent.schemes.DrawioReader;

import java.util.List;

/**
 * Геометрия ячейки draw.io. X, Y, Width, Height - как в файле (в точках draw.io, X и Y относительно родителя,
 * у надписей линий X - доля пути вдоль линии от -1 до 1); Origin - левый верхний угол ячейки на листе, как его
 * вычислил вид графа. Методы getEditor* дают те же величины в миллиметрах схемы.
 */
public class DrawioGeometry extends DrawioRectangle {
    private final double originX;
    private final double originY;
    private final DrawioRectangle alternateBounds;
    private final DrawioPoint offsetPoint;
    private final mxPoint realSourcePoint;
    private final mxPoint realTargetPoint;

    public DrawioGeometry(mxGeometry geometry, mxCellState state) {
        super(geometry.getX(), geometry.getY(), geometry.getWidth(), geometry.getHeight());
        originX = state != null ? state.getX() : geometry.getX();
        originY = state != null ? state.getY() : geometry.getY();

        mxRectangle alternate = geometry.getAlternateBounds();
        alternateBounds = alternate != null
                ? new DrawioRectangle(alternate.getX(), alternate.getY(), alternate.getWidth(), alternate.getHeight())
                : null;
        mxPoint offset = geometry.getOffset();
        offsetPoint = offset != null ? new DrawioPoint(offset) : null;

        List<mxPoint> points = state != null ? state.getAbsolutePoints() : null;
        boolean hasPoints = points != null && !points.isEmpty();
        realSourcePoint = hasPoints && points.get(0) != null ? points.get(0) : geometry.getSourcePoint();
        realTargetPoint = hasPoints && points.get(points.size() - 1) != null
                ? points.get(points.size() - 1) : geometry.getTargetPoint();
    }

    public double getOriginX() {
        return originX;
    }

    public double getOriginY() {
        return originY;
    }

    public double getEditorOriginX() {
        return originX / DrawioReader.PT_TO_MM;
    }

    public double getEditorOriginY() {
        return originY / DrawioReader.PT_TO_MM;
    }

    /** Размеры развёрнутой ячейки, если она свёрнута; иначе null. */
    public DrawioRectangle getAlternateBounds() {
        return alternateBounds;
    }

    /** Смещение надписи (в миллиметрах) или null. */
    public DrawioPoint getOffsetPoint() {
        return offsetPoint;
    }

    /** Начальная точка линии на листе (в точках draw.io), как её проложил вид графа. */
    public mxPoint getRealSourcePoint() {
        return realSourcePoint;
    }

    /** Конечная точка линии на листе (в точках draw.io), как её проложил вид графа. */
    public mxPoint getRealTargetPoint() {
        return realTargetPoint;
    }
}
