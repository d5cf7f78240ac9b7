/*
 * Wraps an mxGraph and, during construction, walks its model once to collect the layers and the
 * drawable cells. The constructor captures the graph's view and then runs the layer pass followed
 * by the shape pass. The shape pass recursively visits every cell below the root and wraps each
 * vertex or edge that has a style and a view state in a DrawioCell. Each wrapped cell goes into a
 * list and into two maps keyed by the cell's id. The getters hand out the internal collections
 * themselves, so callers see and can change the same objects.
 */
package inform.agent.schemes.converters.drawio;

import com.mxgraph.model.mxCell;
import com.mxgraph.model.mxICell;
import com.mxgraph.model.mxIGraphModel;
import com.mxgraph.view.mxCellState;
import com.mxgraph.view.mxGraph;
import com.mxgraph.view.mxGraphView;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;

public class DrawioRoot {
    private final mxGraph root;
    private final mxGraphView view;

    private final List<DrawioCell> shapes;
    private final List<DrawioConnection> connections;
    private final List<DrawioLayer> layers;
    /**
     * Both maps are keyed by DrawioCell.getId(). A duplicate id overwrites the earlier map entry,
     * while the shapes list keeps both cells.
     */
    private final HashMap<String, mxCell> mxCells;
    private final HashMap<String, DrawioCell> cells;

    public DrawioRoot(mxGraph root) {
        this.root = root;
        this.view = root.getView();
        this.shapes = new ArrayList<>();
        this.connections = new ArrayList<>();
        this.layers = new ArrayList<>();
        this.mxCells = new HashMap<>();
        this.cells = new HashMap<>();
        // Parsing runs here so that the lists and maps are fully filled when the constructor
        // returns; it depends on view being assigned first.
        parseGraph();
    }

    private void parseGraph() {
        parseLayers();
        parseShapes();
    }

    private void parseLayers() {
        var model = root.getModel();
        // This local shadows the graph field, so below this line root means the model's root cell.
        var root = model.getRoot();
        // Each direct child of the model root becomes a layer; children that are not mxCell are
        // skipped.
        int layerCount = model.getChildCount(root);

        for (int i = 0; i < layerCount; i++) {
            var child = model.getChildAt(root, i);
            if (child instanceof mxCell cell) {
                DrawioLayer layer = new DrawioLayer(cell);
                layers.add(layer);
            }
        }
    }

    private void parseShapes() {
        mxIGraphModel model = root.getModel();
        // The walk starts from the cells the graph reports as children of the model root, which is
        // the layer level.
        Object[] cells = root.getChildCells(model.getRoot());

        for (Object cell : cells) {
            traverseCell(cell);
        }
    }

    private void traverseCell(Object obj) {
        // The assert is checked only with -ea; without it, a non-mxCell fails at the cast with
        // ClassCastException.
        assert obj instanceof mxCell;

        mxCell model_cell = (mxCell) obj;
        // Every visited cell is forced visible, which changes the model, so that hidden cells
        // still get a view state below.
        model_cell.setVisible(true);

        mxIGraphModel model = root.getModel();
        if (model.isVertex(obj) || model.isEdge(obj)) {
            if (model_cell.getStyle() != null) {
                // Passing true asks the view to create the state if none exists yet.
                mxCellState state = view.getState(model_cell, true);

                if (state == null) {
                    // Returning here also skips the cell's children, so nothing beneath a
                    // stateless styled cell is collected.
                    return;
                }
                DrawioCell cell = new DrawioCell(model_cell, state);
                mxCells.put(cell.getId(), model_cell);
                cells.put(cell.getId(), cell);
                shapes.add(cell);
            }
        }

        // Children are visited whether or not this cell was recorded, so cells nested in groups
        // and layers are reached; the depth of the recursion follows the nesting depth.
        for (int i = 0; i < model_cell.getChildCount(); i++) {
            mxICell child = model_cell.getChildAt(i);
            traverseCell(child);
        }
    }

    /**
     * Returns the live list, so changes made by callers affect this object.
     */
    public List<DrawioCell> getShapes() {
        return shapes;
    }

    public List<DrawioConnection> getConnections() {
        return connections;
    }

    public List<DrawioLayer> getLayers() {
        return layers;
    }

    public mxGraphView getView() {
        return view;
    }

    public HashMap<String, mxCell> getMxCells() {
        return mxCells;
    }

    public HashMap<String, DrawioCell> getCells() {
        return cells;
    }
}
