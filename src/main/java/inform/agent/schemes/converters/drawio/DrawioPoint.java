package inform.agent.schemes.converters.drawio;

import com.mxgraph.util.mxPoint;

import inform.agent.schemes.DrawioReader;

/**
 * Точка в миллиметрах схемы.
 */
public class DrawioPoint {
    private double x;
    private double y;

    public DrawioPoint() {
    }

    /**
     * @param point точка draw.io (в точках draw.io)
     */
    public DrawioPoint(mxPoint point) {
        x = point.getX() / DrawioReader.PT_TO_MM;
        y = point.getY() / DrawioReader.PT_TO_MM;
    }

    public double getX() {
        return x;
    }

    public double getY() {
        return y;
    }
}
