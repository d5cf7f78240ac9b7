/*
 * Wraps one cell that the mxGraph library read from a .drawio file, together with its rendered
 * state, into a plain object ready for conversion into scheme objects. The constructor copies the
 * id, the connection ends, the geometry and the rendered state. It then splits the
 * semicolon-separated style string into a key-value map and derives the scheme object type from
 * that map and the connection ends. It also resolves the layer name and the text, which comes
 * either from a plain string value or from a user-object element whose label may hold %key%
 * placeholders. Type, label and margin flag can be changed later through setters.
 */
package inform.agent.schemes.converters.drawio;

import com.mxgraph.model.mxCell;
import com.mxgraph.model.mxGeometry;
import com.mxgraph.model.mxICell;
import com.mxgraph.view.mxCellState;

import inform.agent.schemes.converters.odg.content.SchemeObjType;

import java.util.HashMap;
import java.util.Map;

import org.apache.commons.lang3.math.NumberUtils;
import org.apache.xerces.dom.DeferredElementImpl;
import org.w3c.dom.Element;
import org.w3c.dom.NamedNodeMap;
import org.w3c.dom.Node;

public class DrawioCell {
    /**
     * Marks both ends of a placeholder key in a user-object label, as in %name%.
     */
    private static final char DELIMITER = '%';
    /**
     * Layer name used when a cell has no parent or the parent's value is not a string.
     */
    private static final String DEFAULT_LAYER_NAME = "Фон";
    protected String id;
    protected String targetId;
    protected String sourceId;
    protected DrawioCellState cellState;
    protected DrawioParagraph lines;
    protected String style;
    protected Map<String, Object> cellStyles;
    protected DrawioGeometry geometry;
    protected String parentId;
    protected String layer;
    protected boolean collapsed;
    protected SchemeObjType type;
    protected boolean isMargin;
    /**
     * Not filled by the constructor; stays null until setLabel is called.
     */
    protected DrawioLabel label;

    /**
     * Конструктор принимает mxCell, полученный библиотекой при чтении файла *.drawio, и mxCellState,
     * полученное в результате рендера графа.
     *
     * @param cell ячейка из файла *.drawio
     * @param state состояние ячейки, полученное в результате ее рендера
     */
    public DrawioCell(mxCell cell, mxCellState state) {
        id = cell.getId();
        style = cell.getStyle();
        // Must run before typeof, which reads cellStyles.
        cellStyles = correctCellStyle();
        collapsed = cell.isCollapsed();

        mxICell iCell = cell.getParent();
        mxICell target = cell.getTarget();
        mxICell source = cell.getSource();
        mxGeometry geom = cell.getGeometry();

        targetId = target != null ? target.getId() : null;
        sourceId = source != null ? source.getId() : null;
        cellState = state != null ? new DrawioCellState(state) : null;
        geometry = geom!=null?new DrawioGeometry(geom, state):null;
        // Called only after targetId and sourceId are set, because typeof treats a cell with
        // either end as a polyline.
        type = typeof();
        // Besides returning the layer name, parseLayer sets parentId; for a cell without a parent,
        // parentId stays null.
        layer = parseLayer(iCell);
        lines = parseLines(iCell, cell);
    }

    private String parseLayer(mxICell iCell){
        if(iCell == null){
            return DEFAULT_LAYER_NAME;
        }
        parentId = iCell.getId();
        Object value = iCell.getValue();
        return (value instanceof String) ? (String) value : DEFAULT_LAYER_NAME;
    }

    /**
     * Returns a paragraph from a non-empty string value, or from the user object when the value is
     * an XML element; an empty string or any other value type gives null. The parent element is
     * passed only when the parent's value is itself an element, so placeholders can fall back to
     * the parent's attributes.
     */
    private DrawioParagraph parseLines(mxICell parentCell, mxCell cell){
        Object value = cell.getValue();
        if(value instanceof String){
            String text = (String) value;
            if (!text.isEmpty()){
                return  new DrawioParagraph(text);
            }
        } else if (value instanceof DeferredElementImpl){
            DeferredElementImpl element = (DeferredElementImpl) value;
            DeferredElementImpl parentElement = null;
            if (parentCell != null){
                Object parentObj = parentCell.getValue();
                if (parentObj instanceof DeferredElementImpl){
                    parentElement = (DeferredElementImpl) parentObj;
                }
            }
            return parseUserObject(parentElement, element);
        }
        return null;
    }

    private DrawioParagraph parseUserObject(Element parentElement, Element element) {
        NamedNodeMap nnm = element.getAttributes();
        HashMap<String, Object> objAttr = iterateNNM(nnm);
        HashMap<String, Object> parentObjAttr = new HashMap<>();
        if(parentElement!=null){
            NamedNodeMap parentnnm = parentElement.getAttributes();
            parentObjAttr = iterateNNM(parentnnm);
        }

        String placeholders = (String) objAttr.getOrDefault("placeholders", "0");
        String label = (String) objAttr.getOrDefault("label", "");

        // Interpolation happens only when the placeholders attribute parses as the integer 1. When
        // the attribute is absent it defaults to "0", and the raw label is used, so "%name%" stays
        // as written.
        boolean isPlaceHolders = NumberUtils.isCreatable(placeholders) && Integer.parseInt(placeholders) == 1;
        return new DrawioParagraph((isPlaceHolders)?interpolateLabel(parentObjAttr, objAttr):label);
    }

    /**
     * Метод итерирует объект класса NamedNodeMap и возвращает результат в виде HashMap
     *
     * @param nnm атрибуты элемента
     * @return объект ассоциативного массива «имя атрибута — значение»
     */
    private HashMap<String,Object> iterateNNM(NamedNodeMap nnm){
        HashMap<String,Object> objAttr = new HashMap<>();
        int cnt = nnm.getLength();
        for (int i = 0; i < cnt; i++){
            Node node = nnm.item(i);
            String attrName = node.getNodeName();
            // Attribute values are stored as their text content, so every value in the map is a
            // String, which the casts in parseUserObject and interpolateLabel rely on.
            String attrValue  = node.getTextContent();
            objAttr.put(attrName, attrValue);
        }
        return objAttr;
    }

    /**
     * Walks the label once, copying text outside delimiters and collecting the key between a pair
     * of delimiters, then looks the key up in the cell's own attributes first and the parent's
     * second. For example, with an own attribute name=P1 and no id anywhere, "%name% (%id%)"
     * becomes "P1 (%id%)", because an unresolved key is written back with its delimiters.
     */
    private String interpolateLabel(HashMap<String, Object> parentObjAttr, HashMap<String, Object> objAttr){
        String label = (String) objAttr.getOrDefault("label", "");
        StringBuilder result = new StringBuilder();
        StringBuilder keyBuffer = new StringBuilder();
        boolean isInsidePlaceholder = false;

        for (char ch : label.toCharArray()) {
            if (ch == DELIMITER) {
                if (isInsidePlaceholder) {
                    String key = keyBuffer.toString();
                    Object value = objAttr.get(key);
                    if (value == null){
                        value = parentObjAttr.get(key);
                    }
                    if (value instanceof String){
                        result.append(value);
                    } else{
                        result.append(DELIMITER);
                        result.append(key);
                        result.append(DELIMITER);
                    }
                    // Clear the buffer so the next placeholder key starts empty.
                    keyBuffer.setLength(0);
                }
                // Each delimiter toggles between text and key mode, so delimiters pair up in order
                // of appearance.
                isInsidePlaceholder = !isInsidePlaceholder;
            } else if (isInsidePlaceholder) {
                keyBuffer.append(ch);
            } else {
                result.append(ch);
            }
        }

        // An unclosed placeholder is written back as is, so "a%b" yields "a%b". A trailing lone
        // delimiter with no key after it is dropped, so "a%" yields "a".
        if (isInsidePlaceholder && keyBuffer.length() > 0) {
            result.append(DELIMITER);
            result.append(keyBuffer);
        }

        return result.toString();
    }

    /**
     * Принимает строку стиля ячейки и формирует объект класса ассоциативного массива
     *
     * @return объект класса Map ассоциативный массив
     */
    private Map<String, Object> correctCellStyle(){
        // Splits on semicolons and skips blank segments. For "ellipse;fillColor=#fff" the map
        // holds shape=ellipse and fillColor=#fff. A later bare token or a later shape= entry
        // overwrites an earlier one, since both use the shape key, and duplicate keys keep the
        // last value.
        String[] parts = style.split(";");
        Map<String, Object> mapStyle  = new HashMap<>();
        for (String part : parts) {
            if (!part.isBlank()) {
                if (part.contains("=")) {
                    // Если строка содержит "=", разделяем по первому "="
                    String[] kv = part.split("=", 2); // Используем лимит 2, чтобы учесть только первый "="
                    String key = kv[0].trim();
                    Object value = kv[1].trim();
                    mapStyle.put(key, value); // Добавляем пару ключ-значение в ассоциативный массив
                } else {
                    // Если строка не содержит "=", интерпретируем её как форму
                    mapStyle.put("shape", part); // Используем ключ "shape" для формы
                }
            }
        }
        return mapStyle;
    }

    /**
     * На основе строки параметров рисования объекта принимает решение о типе объекта
     *
     * @return объект перечисления SchemeObjType тип объекта
     */
    private SchemeObjType typeof(){
        // Сначала проверяем shape, если он существует
        String shapeStyle = (String) cellStyles.get("shape");
        // A shape value outside the listed cases does not return here; it falls through to the
        // edge, container and connection checks below.
        if (shapeStyle != null) {
            switch (shapeStyle) {
                case "rect":
                    return SchemeObjType.RECTANGLE;
                case "group":
                    return SchemeObjType.GRAPHICBLOCK;
                case "image":
                case "icon":
                    return SchemeObjType.IMAGE;
                case "ellipse":
                    return SchemeObjType.ELLIPSE;
                case "text":
                case "label":
                    return SchemeObjType.PARAGRAPH;
                case "edgeLabel":
                    return SchemeObjType.ATTRIBUTEDEF;
                case "swimlane":
                    return SchemeObjType.CONTAINER;
                case "table":
                    return SchemeObjType.TABLE;
            }
        }

        // Теперь проверяем edgeStyle и curved, если shape не был распознан
        String edgeStyle = (String) cellStyles.get("edgeStyle");
        if (edgeStyle != null) {
            String curvedStyle = (String) cellStyles.get("curved");
            // For example, edgeStyle=orthogonalEdgeStyle with curved=1 gives SPLINE; any other
            // curved value, or none, gives POLYLINE.
            return "1".equals(curvedStyle) ? SchemeObjType.SPLINE : SchemeObjType.POLYLINE;
        }

        // A curved key without edgeStyle still marks the cell as an edge.
        if (cellStyles.containsKey("curved")) {
            String curvedStyle = (String) cellStyles.get("curved");
            return "1".equals(curvedStyle) ? SchemeObjType.SPLINE : SchemeObjType.POLYLINE;
        }

        if (cellStyles.containsKey("endArrow") || cellStyles.containsKey("startArrow")) {
            return SchemeObjType.POLYLINE;
        }

        // Проверяем на таблицы и контейнеры
        if (cellStyles.containsKey("childLayout")) {
            String childLayout = (String) cellStyles.get("childLayout");
            // Any childLayout value other than tableLayout, such as stackLayout, is treated as a
            // container.
            return "tableLayout".equals(childLayout) ? SchemeObjType.TABLE : SchemeObjType.CONTAINER;
        }

        // Проверяем соединения между объектами
        if (targetId != null || sourceId != null) {
            return SchemeObjType.POLYLINE;
        }

        // Если ничего не подошло, возвращаем тип по умолчанию
        if (shapeStyle == null) {
            return SchemeObjType.RECTANGLE;
        }

        return SchemeObjType.UNDEFINED;
    }



    public String getId() {
        return id;
    }
    public DrawioParagraph getParagraph() {
        return lines;
    }

    /**
     * Returns null when the key is absent; the cast holds because every stored value is a String.
     */
    public String getStyle(String key) {
        Object value = cellStyles.get(key);
        return (String) value;
    }

    public String getStyleOrDefault(String key, String defaultValue) {
        Object value = cellStyles.get(key);
        return (value==null)?defaultValue:(String) value;
    }

    /**
     * Returns the cell's own map, so changes made by callers are seen by getStyle and
     * getStyleOrDefault.
     */
    public Map<String, Object> getStyles(){
        return cellStyles;
    }

    public DrawioGeometry getGeometry() {
        return geometry;
    }

    public String getParentId() {
        return parentId;
    }

    public String getLayer() {
        return layer;
    }

    public SchemeObjType getType() {
        return type;
    }

    /**
     * Replaces the type derived by typeof in the constructor.
     */
    public void setType(SchemeObjType type) {
        this.type = type;
    }

    public DrawioLabel getLabel() {
        return label;
    }

    public void setLabel(DrawioLabel label) {
        this.label = label;
    }

    public boolean isMargin() {
        return isMargin;
    }

    public void setMargin(boolean margin) {
        isMargin = margin;
    }

    public String getTargetId() {
        return targetId;
    }
    public String getSourceId() {
        return sourceId;
    }
    public DrawioCellState getCellState() {
        return cellState;
    }

    public boolean isCollapsed(){
        return this.collapsed;
    }

    /**
     * Same test that typeof uses to classify a cell with an end as a polyline, though the stored
     * type may since have been changed through setType.
     */
    public boolean connected(){
        return targetId != null || sourceId != null;
    }
}
