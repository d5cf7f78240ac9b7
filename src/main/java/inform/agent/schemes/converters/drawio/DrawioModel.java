/*
 * Pairs a page's metadata with the DrawioRoot built from its graph; the root is created once, in
 * the constructor.
 */
package inform.agent.schemes.converters.drawio;

import com.mxgraph.view.mxGraph;

/**
 * Страница draw.io вместе с разобранным и отрисованным графом.
 */
public class DrawioModel {
    private final DrawioPage page;
    private final DrawioRoot root;

    public DrawioModel(DrawioPage page, mxGraph graph) {
        this.page = page;
        this.root = new DrawioRoot(graph);
    }

    public DrawioPage getPage() {
        return page;
    }

    public DrawioRoot getRoot() {
        return root;
    }
}
