/*
 * Turns the bytes of a draw.io file into one DrawioModel per page, each wrapping a laid-out
 * jgraphx graph. The constructor parses the XML and checks the root element. For an mxfile root it
 * walks the diagram children and finds each page's mxGraphModel, either nested or rebuilt from the
 * page text. For an mxGraphModel root it treats the whole file as one page. createModel then
 * decodes that element into an mxGraph, unhides every cell below the layers and revalidates the
 * view. The static block registers extra perimeters in the global style registry once, before any
 * graph is built.
 */
package inform.agent.schemes.converters.drawio;

import com.mxgraph.io.mxCodec;
import com.mxgraph.model.mxCell;
import com.mxgraph.model.mxIGraphModel;
import com.mxgraph.util.mxConstants;
import com.mxgraph.view.mxGraph;
import com.mxgraph.view.mxPerimeter.mxPerimeterFunction;
import com.mxgraph.view.mxStyleRegistry;
import com.mxgraph.view.mxStylesheet;

import inform.adt.InformException;

import java.io.ByteArrayInputStream;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import javax.xml.parsers.DocumentBuilder;
import javax.xml.parsers.DocumentBuilderFactory;

import org.apache.xerces.jaxp.DocumentBuilderFactoryImpl;
import org.w3c.dom.Document;
import org.w3c.dom.Element;
import org.w3c.dom.Node;

/**
 * Разбирает файл draw.io (mxfile со страницами diagram, сжатыми или нет, либо одиночный mxGraphModel):
 * для каждой страницы строит граф jgraphx, раскладывает его вид и отдаёт как {@link DrawioModel}.
 */
public class DrawioContentParser {
    /**
     * These names are compared with getNodeName, and parsing is not namespace-aware, so an element
     * written with a prefix would not match them.
     */
    private static final String MX_FILE = "mxfile";
    private static final String DIAGRAM = "diagram";
    private static final String MX_GRAPH_MODEL = "mxGraphModel";

    static {
        // Периметры фигур draw.io, которых нет в jgraphx: по ним вид графа находит концы линий
        registerPerimeter("orthogonalPerimeter", DrawioPerimeter::orthogonalPerimeter);
        registerPerimeter("hexagonPerimeter2", DrawioPerimeter::hexagonPerimeter2);
        registerPerimeter("stepPerimeter", DrawioPerimeter::stepPerimeter);
        registerPerimeter("trapezoidPerimeter", DrawioPerimeter::trapezoidPerimeter);
        registerPerimeter("calloutPerimeter", DrawioPerimeter::calloutPerimeter);
        registerPerimeter("backbonePerimeter", DrawioPerimeter::backbonePerimeter);
        registerPerimeter("centerPerimeter", DrawioPerimeter::centerPerimeter);
        registerPerimeter("lifelinePerimeter", DrawioPerimeter::lifelinePerimeter);
    }

    /**
     * Filled only by the constructor, in the order the pages appear in the file.
     */
    private final List<DrawioModel> models = new ArrayList<>();

    /**
     * @param content байты файла draw.io
     */
    public DrawioContentParser(byte[] content) throws Exception {
        // Any parse failure, including a document with a DOCTYPE, throws from generateDoc before
        // this check runs.
        Element first = generateDoc(content).getDocumentElement();
        if (first == null) {
            throw new InformException("Пустой файл draw.io");
        }
        switch (first.getNodeName()) {
            case MX_FILE -> {
                // Only pages that yield a model get a number. For example, if the first diagram is
                // empty and skipped, the next one gets order 0 and the default name "Страница 1".
                int order = 0;
                for (Node node = first.getFirstChild(); node != null; node = node.getNextSibling()) {
                    // Only direct element children named diagram count; whitespace text and other
                    // elements between them are ignored.
                    if (node instanceof Element diagram && DIAGRAM.equals(node.getNodeName())) {
                        Element model = findModel(diagram);
                        if (model == null) {
                            continue;
                        }
                        String name = diagram.getAttribute("name");
                        // A DOM getAttribute returns "" when the attribute is absent, so a missing
                        // name and an empty name both get the numbered default.
                        if (name.isEmpty()) {
                            name = "Страница " + (order + 1);
                        }
                        models.add(createModel(new DrawioPage(name, order, model), model));
                        order++;
                    }
                }
            }
            // A bare model becomes a single page at order 0 with a fixed name; its page size and
            // background come from the same element.
            case MX_GRAPH_MODEL -> models.add(createModel(new DrawioPage("Страница 1", 0, first), first));
            default -> throw new InformException("Неизвестный формат файла draw.io: " + first.getNodeName());
        }
    }

    /**
     * Разбирает XML; элементы получаются классами Xerces с отложенным разбором (DeferredElementImpl),
     * а документ - списком своих узлов.
     *
     * @param content байты XML
     * @return документ
     */
    public static Document generateDoc(byte[] content) throws Exception {
        // The Xerces factory is created directly rather than through JAXP lookup, so the
        // Xerces-specific feature URIs below are recognized.
        DocumentBuilderFactory factory = new DocumentBuilderFactoryImpl();
        factory.setNamespaceAware(false);
        // Any DOCTYPE declaration makes parse throw, so no external entities are resolved.
        factory.setFeature("http://apache.org/xml/features/disallow-doctype-decl", true);
        factory.setFeature("http://apache.org/xml/features/dom/defer-node-expansion", true);
        DocumentBuilder builder = factory.newDocumentBuilder();
        return builder.parse(new ByteArrayInputStream(content));
    }

    /**
     * Элемент mxGraphModel страницы: вложенный или из сжатого текста страницы.
     */
    private static Element findModel(Element diagram) throws Exception {
        // A nested mxGraphModel takes priority, and the page text is used only when no such child
        // exists.
        for (Node node = diagram.getFirstChild(); node != null; node = node.getNextSibling()) {
            if (node instanceof Element element && MX_GRAPH_MODEL.equals(node.getNodeName())) {
                return element;
            }
        }
        // getTextContent joins the text of all descendants. An empty result means the page has no
        // content, so the caller skips it.
        String text = diagram.getTextContent().trim();
        if (text.isEmpty()) {
            return null;
        }
        // Text starting with "<" is already XML. Anything else goes through MxFileDecoder.decode
        // first, and the result is parsed as a separate document.
        String xml = text.startsWith("<") ? text : MxFileDecoder.decode(text);
        Element element = generateDoc(xml.getBytes(StandardCharsets.UTF_8)).getDocumentElement();
        // The page text decoded and parsed but was not a graph model, so this fails the whole file
        // rather than skipping the page.
        if (element == null || !MX_GRAPH_MODEL.equals(element.getNodeName())) {
            throw new InformException("Страница draw.io \"" + diagram.getAttribute("name") + "\" не содержит mxGraphModel");
        }
        return element;
    }

    private static DrawioModel createModel(DrawioPage page, Element modelElement) {
        mxGraph graph = new mxGraph();
        addNamedStyles(graph.getStylesheet());
        // The codec uses the element's own owner document, which is the file's document for nested
        // models and the freshly parsed one for decoded text.
        mxCodec codec = new mxCodec(modelElement.getOwnerDocument());
        codec.decode(modelElement, graph.getModel());
        // скрытые фигуры видимых слоёв тоже переносятся (DrawioRoot делает их видимыми), поэтому
        // они показываются до раскладки вида, чтобы получить свои положения
        mxIGraphModel model = graph.getModel();
        Object root = model.getRoot();
        // The children of the root are layers, and only their descendants are unhidden. The layers
        // keep the visibility from the file, which DrawioLayer later reads.
        for (int i = 0, layers = model.getChildCount(root); i < layers; i++) {
            showChildren(model, model.getChildAt(root, i));
        }
        // The view is revalidated after the unhiding, so formerly hidden cells also get states and
        // positions computed with the named styles and registered perimeters.
        graph.getView().revalidate();
        return new DrawioModel(page, graph);
    }

    /**
     * Depth-first recursion over the whole subtree; children that are not mxCell are left
     * unchanged but are still descended into.
     */
    private static void showChildren(mxIGraphModel model, Object parent) {
        for (int i = 0, count = model.getChildCount(parent); i < count; i++) {
            Object child = model.getChildAt(parent, i);
            if (child instanceof mxCell cell) {
                cell.setVisible(true);
            }
            showChildren(model, child);
        }
    }

    /**
     * Именованные стили draw.io, от которых зависит периметр фигуры (в файле стиль начинается с имени).
     */
    private static void addNamedStyles(mxStylesheet stylesheet) {
        // Only these three names get a style here; each pairs a shape with its matching built-in
        // perimeter.
        stylesheet.putCellStyle("ellipse", namedStyle(mxConstants.SHAPE_ELLIPSE, mxConstants.PERIMETER_ELLIPSE));
        stylesheet.putCellStyle("rhombus", namedStyle(mxConstants.SHAPE_RHOMBUS, mxConstants.PERIMETER_RHOMBUS));
        stylesheet.putCellStyle("triangle", namedStyle(mxConstants.SHAPE_TRIANGLE, mxConstants.PERIMETER_TRIANGLE));
    }

    /**
     * A new map on each call, so the named styles never share one map.
     */
    private static Map<String, Object> namedStyle(String shape, String perimeter) {
        Map<String, Object> style = new HashMap<>();
        style.put(mxConstants.STYLE_SHAPE, shape);
        style.put(mxConstants.STYLE_PERIMETER, perimeter);
        return style;
    }

    /**
     * mxStyleRegistry is a static map, so these names resolve in every mxGraph in the process, not
     * only in the graphs built here.
     */
    private static void registerPerimeter(String name, mxPerimeterFunction perimeter) {
        mxStyleRegistry.putValue(name, perimeter);
    }

    /**
     * Returns the internal list itself, not a copy.
     */
    public List<DrawioModel> getModels() {
        return models;
    }
}
