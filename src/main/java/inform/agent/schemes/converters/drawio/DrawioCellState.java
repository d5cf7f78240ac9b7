/*
 * Copies the rendered geometry of an mxGraph cell state (absolute points, absolute offset and
 * perimeter bounds) into the converter's own point and rectangle types, so later code does not
 * depend on mxGraph view objects. Each part is copied separately, and a missing source leaves a
 * default: an empty point list, a default offset point, or null bounds.
 */
package inform.agent.schemes.converters.drawio;

import com.mxgraph.util.mxPoint;
import com.mxgraph.util.mxRectangle;
import com.mxgraph.view.mxCellState;

import java.util.ArrayList;
import java.util.List;

public class DrawioCellState {
    private List<DrawioPoint> absolutePoints = new ArrayList<>();
    private DrawioPoint offsetPoint = new DrawioPoint();
    /**
     * Remains null when the state has no perimeter bounds, so callers of getBoundingBox must
     * handle null.
     */
    private DrawioRectangle bounds;

    public  DrawioCellState(mxCellState cellState){
        copyAbsolutePoints(cellState.getAbsolutePoints());
        copyOffsetPoints(cellState.getAbsoluteOffset());
        copyBounds(cellState.getPerimeterBounds());
    }

    private void copyAbsolutePoints(List<mxPoint> points){
        if(points != null){
            for (mxPoint point : points){
                absolutePoints.add(new DrawioPoint(point));
            }
        }
    }

    private void copyOffsetPoints(mxPoint point){
        if (point != null){
            offsetPoint = new DrawioPoint(point);
        }
    }

    private void copyBounds(mxRectangle rect){
        if(rect == null){
            return;
        }
        double x = rect.getX();
        double y = rect.getY();
        double width = rect.getWidth();
        double height = rect.getHeight();

        bounds = new DrawioRectangle(x, y, width, height);
    }

    /**
     * Returns the internal list itself, not a copy.
     */
    public List<DrawioPoint> getAbsolutePoints() {
        return absolutePoints;
    }

    public void setAbsolutePoints(List<DrawioPoint> absolutePoints) {
        this.absolutePoints = absolutePoints;
    }

    public DrawioPoint getOffsetPoint() {
        return offsetPoint;
    }

    public void setOffsetPoint(DrawioPoint offsetPoint) {
        this.offsetPoint = offsetPoint;
    }

    public DrawioRectangle getBoundingBox() {
        return bounds;
    }

}
