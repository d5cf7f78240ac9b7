/*
 * Holds a group of child objects in the block's own coordinate frame and keeps their combined
 * bounds in MinPt/MaxPt. minMaxPt recomputes those bounds from the children, and calcOrgAndAjust
 * uses them to move the block origin to their center and shift the children to match. The four
 * editable vertices are the corners of the same bounds, and painting and writing walk the children
 * in list order.
 */
package inform.agent.schemes;

import inform.adt.taggedio.ByteArrayOutputStream;
import inform.adt.taggedio.TaggedWriter;

import java.awt.Graphics2D;
import java.awt.geom.AffineTransform;
import java.io.IOException;
import java.util.ArrayList;

/**
 * Графический блок: группа объектов в системе координат блока. MinPt/MaxPt - границы
 * вложенных объектов в координатах блока; SourceID - идентификатор исходного блока.
 */
public class GraphicBlock extends BaseShape {
    private static final int TAG_SOURCE_ID = 50;
    private static final int TAG_BOUNDS = 51;
    private static final int TAG_OBJECT = 52;

    protected ArrayList<BaseGraphic> Objects = new ArrayList<>();
    protected double SourceID = 0;
    protected double MinPtX = 0;
    protected double MinPtY = 0;
    protected double MaxPtX = 0;
    protected double MaxPtY = 0;

    @Override
    public int shapeType() {
        return 202;
    }

    public void addObject(BaseGraphic object) {
        Objects.add(object);
    }

    @Override
    public void assign(BaseGraphic Dest) throws IllegalAccessException, InstantiationException {
        super.assign(Dest);
        GraphicBlock block = (GraphicBlock) Dest;
        // Only the list is new. The child objects themselves are shared by source and copy, so a
        // change to a child shows in both blocks.
        block.Objects = new ArrayList<>(Objects);
        block.SourceID = SourceID;
        block.MinPtX = MinPtX;
        block.MinPtY = MinPtY;
        block.MaxPtX = MaxPtX;
        block.MaxPtY = MaxPtY;
    }

    /** Границы вложенных объектов (вложенные блоки пересчитываются первыми). */
    @Override
    public void minMaxPt(boolean ignoreInvisible, boolean ignoreGP) {
        MinPtX = initMinX();
        MinPtY = initMinY();
        MaxPtX = initMaxX();
        MaxPtY = initMaxY();
        boolean found = false;
        for (BaseGraphic child : Objects) {
            if (ignoreInvisible && child.Hidden) {
                continue;
            }
            // Each child recomputes its own bounds before its rectangle is read, so nested blocks
            // are up to date first.
            child.minMaxPt(ignoreInvisible, ignoreGP);
            RealRect r = child.getMinMaxRect();
            if (r == null) {
                continue;
            }
            found = true;
            // Taking the min and max of both edges also handles rectangles whose Left exceeds
            // Right or whose Top exceeds Bottom.
            MinPtX = Math.min(MinPtX, Math.min(r.Left, r.Right));
            MaxPtX = Math.max(MaxPtX, Math.max(r.Left, r.Right));
            MinPtY = Math.min(MinPtY, Math.min(r.Top, r.Bottom));
            MaxPtY = Math.max(MaxPtY, Math.max(r.Top, r.Bottom));
        }
        // If every child was hidden or had no bounds, the block collapses to a zero box instead of
        // keeping the initial values.
        if (!found) {
            MinPtX = MinPtY = MaxPtX = MaxPtY = 0;
        }
    }

    /**
     * Переносит начало координат блока в центр границ вложенных объектов, заданных относительно
     * прежнего начала без поворота блока; при adjust объекты сдвигаются в новые координаты блока.
     */
    @Override
    protected void calcOrgAndAjust(int index, boolean adjust) {
        if (Objects.isEmpty()) {
            return;
        }
        // Hidden children are left out, so they do not move the center. This call updates
        // MinPt/MaxPt even when adjust is false.
        minMaxPt(true, true);
        double cx = (MinPtX + MaxPtX) / 2;
        double cy = (MinPtY + MaxPtY) / 2;
        if (!adjust) {
            return;
        }
        // центр в координатах блока (прежнее начало - OrgX, OrgY) переводится в координаты родителя
        AffineTransform tm = SchemeEngine.GenTransform(this);
        // The matrix must be built before OrgX/OrgY are overwritten below, since GenTransform
        // reads them. For example, with Org (0,0), no transform props and bounds (0,0)-(10,20),
        // the center is (5,10) and the new Org is (5,10). The children then move by (-5,-10), and
        // the bounds become (-5,-10)-(5,10).
        double[] org = SchemeEngine.MulPointsTM(tm, new double[]{cx - OrgX, cy - OrgY});
        for (BaseGraphic child : Objects) {
            child.OrgX -= cx;
            child.OrgY -= cy;
        }
        MinPtX -= cx;
        MaxPtX -= cx;
        MinPtY -= cy;
        MaxPtY -= cy;
        OrgX = org[0];
        OrgY = org[1];
    }

    // вершины - углы границ вложенных объектов
    @Override
    protected int getVerticesCount() {
        // Index 0 is (MinX,MinY), 1 is (MaxX,MinY), 2 is (MaxX,MaxY) and 3 is (MinX,MaxY).
        return Objects.isEmpty() ? 0 : 4;
    }

    @Override
    protected double getVertexX(int index) {
        return index == 0 || index == 3 ? MinPtX : MaxPtX;
    }

    @Override
    protected double getVertexY(int index) {
        return index < 2 ? MinPtY : MaxPtY;
    }

    @Override
    protected void setVertex(int index, double x, double y) {
        // Only the two bounds meeting at that corner change. For example, setVertex(2, 8, 9) sets
        // MaxPtX to 8 and MaxPtY to 9 and leaves the minimums alone.
        if (index == 0 || index == 3) {
            MinPtX = x;
        } else {
            MaxPtX = x;
        }
        if (index < 2) {
            MinPtY = y;
        } else {
            MaxPtY = y;
        }
    }

    @Override
    protected void actualPaint(Graphics2D g2d, SchemeEngine Engine) throws IllegalAccessException, InstantiationException {
        // Children are painted in list order, so later ones cover earlier ones.
        for (BaseGraphic child : Objects) {
            child.paint(g2d, Engine);
        }
    }

    @Override
    public synchronized void writeTaggedData(TaggedWriter writer, boolean clipboard, boolean simult) throws IOException {
        if (writer == null) {
            return;
        }
        // The inherited shape data is wrapped as one nested tag-3 record ahead of the block tags.
        ByteArrayOutputStream os = new ByteArrayOutputStream();
        TaggedWriter subWriter = new TaggedWriter(os);
        super.writeTaggedData(subWriter, clipboard, simult);
        subWriter.flush();
        writer.putRaw(3, os);
        // A SourceID of 0 writes no tag, so 0 is what a reader keeps when the tag is absent.
        if (SourceID != 0) {
            writer.putDouble(TAG_SOURCE_ID, SourceID);
        }
        // The bounds are always written, as MinX, MinY, MaxX, MaxY.
        SchemeUtils.writeDoubles(writer, TAG_BOUNDS, MinPtX, MinPtY, MaxPtX, MaxPtY);
        // Each child writes itself through writeBG into its own buffer, and that buffer becomes
        // one tag-52 record, keeping the list order.
        for (BaseGraphic child : Objects) {
            ByteArrayOutputStream childOs = new ByteArrayOutputStream();
            TaggedWriter childWriter = new TaggedWriter(childOs);
            child.writeBG(childWriter, clipboard, simult);
            writer.putRaw(TAG_OBJECT, childOs);
        }
    }
}
