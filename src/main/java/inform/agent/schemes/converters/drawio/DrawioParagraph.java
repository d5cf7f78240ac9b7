/*
 * Converts an HTML text fragment into a list of lines made of styled text parts. The constructor
 * parses the fragment with Jsoup and passes the body's top-level nodes to parseChildren. For each
 * node, collectTextNodes flattens the text into a sequence in which "\n" marker nodes stand for
 * line breaks. parseChildren then cuts that sequence into DrawioLine objects: block tags and
 * markers start a new line. It reads paragraph settings from the top-level node's style and font
 * settings from each text node's ancestors. The lineSpacing and segmentSources fields are shared
 * state that these helpers fill while parsing.
 */
package inform.agent.schemes.converters.drawio;

import inform.agent.schemes.DrawioReader;

import java.awt.Color;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.IdentityHashMap;
import java.util.List;
import java.util.Map;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.jsoup.Jsoup;
import org.jsoup.nodes.Attribute;
import org.jsoup.nodes.Attributes;
import org.jsoup.nodes.Document;
import org.jsoup.nodes.Element;
import org.jsoup.nodes.Node;
import org.jsoup.nodes.TextNode;

/**
 * Parses the HTML text and stores it in the class.
 */
public class DrawioParagraph {

    public static final String DEFAULT_FONT_NAME = "Helvetica";

    private final ArrayList<DrawioLine> lines;
    /**
     * Overwritten by searchLineHeight each time a visited node's style holds a percentage
     * line-height, so after parsing it keeps the last such value, or 1.2 if none was found.
     */
    private double lineSpacing = 1.2;
    private static final String DELIMITER = "\n";
    /**
     * Maps each text segment made by addTextNode back to the parsed node it was cut from, keyed by
     * identity. The segments have no parent, so their ancestor styles can only be found through
     * the source node.
     */
    private final Map<TextNode, TextNode> segmentSources = new IdentityHashMap<>();

    /**
     * One output line: text parts that share a single set of paragraph settings.
     */
    public static class DrawioLine {
        // Параметры абзаца
        private DrawioParagraphLine paragraphLine;
        // Из этих узлов строится текст
        private final ArrayList<DrawioPart> parts;

        public DrawioLine() {
            parts = new ArrayList<>();
            paragraphLine = new DrawioParagraphLine();
        }

        public DrawioParagraphLine getParagraphLine() {
            return paragraphLine;
        }

        public void setParagraphLine(DrawioParagraphLine paragraphLine) {
            this.paragraphLine = paragraphLine;
        }

        public void addPart(DrawioPart part) {
            parts.add(part);
        }

        public ArrayList<DrawioPart> getParts() {
            return parts;
        }
    }

    // Параметры абзаца
    public static class DrawioParagraphLine {
        // -1 — выравнивание не задано
        public byte align = -1;
        /**
         * Indents and spacings hold the px value from the style divided by searchSize's factor,
         * and stay 0 when the property is absent.
         */
        public double firstIndent;
        public double leftIndent;
        public double rightIndent;
        public double spaceBefore;
        public double spaceAfter;
        public double lineSpacing = 1.2;
    }

    /**
     * A run of text with uniform font settings. Null or zero fields mean the text and its
     * ancestors gave no value.
     */
    public static class DrawioPart {
        public String text;
        public String fontName;
        /**
         * Bit mask: 1 bold, 2 italic, 4 underline, 8 strike.
         */
        public byte fontStyle;
        public Color fontColor;
        public Color fontBgColor;
        public double fontHeight;
        /**
         * 0 for normal text, 1 for subscript, 2 for superscript.
         */
        public byte ssScript;
    }

    /**
     * класс должен разбить строку и собрать параллельно данные
     *
     * @param value строка HTML
     */
    public DrawioParagraph(String value) {
        lines = new ArrayList<>();
        Document doc = Jsoup.parse(value);
        Element body = doc.body();
        parseChildren(body.childNodes());
    }

    /**
     * Рекурсивно пробегаемся по потомкам, пока не дойдем до тектовых узлов
     * И при этом - выстраиваем правильные строки
     */
    private void parseChildren(List<Node> children) {
        // The line being filled. A line is added to lines only once it is closed and holds at
        // least one part.
        DrawioLine line = new DrawioLine();

        for (Node node : children) {
            // Выяснение межстрочного интервала
            searchLineHeight(node);

            List<TextNode> textNodes = new ArrayList<>();
            collectTextNodes(node, textNodes);

            Element element = node instanceof Element ? (Element) node : null;
            String tagName = element != null ? element.tagName() : null;

            // A block tag at top level closes the current line before its own text, so that text
            // starts a fresh line.
            if (element != null) {
                // Если меняем уровень
                if (isBlockElement(tagName)) {
                    line = startNewLine(line);
                }
            }

            // Если есть текстовые узлы, то собираем параметры уровня и части
            if (!textNodes.isEmpty()) {
                // Paragraph settings come only from this top-level node's own style, not from
                // nested elements. A later node that adds text to the same line replaces them.
                DrawioParagraphLine paragraphLine = new DrawioParagraphLine();
                searchParagraphLineTags(paragraphLine, node);
                line.setParagraphLine(paragraphLine);

                for (TextNode textNode : textNodes) {
                    String text = textNode.getWholeText();
                    if (DELIMITER.equals(text)) {  // Перенос строки начинает новую строку

                        // A line break inside the node keeps the node's paragraph settings on the
                        // new line.
                        line = startNewLine(line);
                        line.setParagraphLine(paragraphLine);
                    } else {
                        DrawioPart part = new DrawioPart();
                        part.text = text;
                        // Segments cut by addTextNode are looked up to their source node so that
                        // searchPartTags can walk real ancestors.
                        searchPartTags(part, segmentSources.getOrDefault(textNode, textNode));
                        line.addPart(part);
                    }
                }
            } else if (node instanceof TextNode) {
                // пустой текстовый узел или узел из одних переносов строки
                DrawioPart part = new DrawioPart();
                // Reached for a text node made only of line breaks, which addTextNode reduces to
                // nothing. It is kept as a part without font settings, its text normalized by
                // Jsoup's text().
                part.text = ((TextNode) node).text();
                line.addPart(part);
            }
        }

        // Flushes the last open line. An empty one is dropped, so blank blocks yield no line.
        if (!line.parts.isEmpty()) {
            lines.add(line);
        }
    }

    /**
     * Adds the current line to lines only if it has parts, then returns a new empty line.
     * Consecutive breaks therefore never produce empty lines.
     */
    private DrawioLine startNewLine(DrawioLine line) {
        if (!line.parts.isEmpty()) {
            lines.add(line);
        }
        return new DrawioLine();
    }

    private void searchParagraphLineTags(DrawioParagraphLine line, Node node) {
        if (node instanceof TextNode) {
            return;
        }

        Element element = (Element) node;
        Attributes attrs = element.attributes();
        String style = attrs.get("style");
        // Jsoup's Attributes.get returns an empty string for a missing key, so this skips nodes
        // without a style.
        if (style.equals("")) {
            return;
        }

        // For "text-align:center;margin-left:20px" this gives align 2 and leftIndent 20 / 3.937… ≈
        // 5.08. Matching uses contains, so the first matching branch wins for each property.
        String[] properties = style.split(";");
        for (String prop : properties) {
            if (prop.contains("text-align")) {
                line.align = searchTextAlign(prop);
            } else if (prop.contains("margin-left")) {
                line.leftIndent = searchSize("margin-left", prop);
            } else if (prop.contains("margin-right")) {
                line.rightIndent = searchSize("margin-right", prop);
            } else if (prop.contains("text-indent")) {
                line.firstIndent = searchSize("text-indent", prop);
            } else if (prop.contains("margin-top")) {
                line.spaceBefore = searchSize("margin-top", prop);
            } else if (prop.contains("margin-bottom")) {
                line.spaceAfter = searchSize("margin-bottom", prop);
            } else if (prop.contains("line-height")) {
                // Copies the spacing that searchLineHeight leaves in the shared field onto this
                // paragraph.
                searchLineHeight(node);
                line.lineSpacing = lineSpacing;
            }
        }
    }

    /**
     * Собирает параметры шрифта части по всем предкам текстового узла.
     *
     * @param part     заполняемая часть
     * @param textNode текстовый узел части
     */
    @SuppressWarnings("fallthrough")
    private void searchPartTags(DrawioPart part, TextNode textNode) {
        // Walks from the text node up through every ancestor, innermost first. Style bits are ORed
        // together, while face, font-size and colours keep the first (innermost) value found.
        Node current = textNode;

        while (current.hasParent()) {
            current = current.parentNode();
            Element element = (Element) current;
            if (element == null) {
                break;
            }

            switch (element.tagName()) {
                case "b" -> part.fontStyle |= 1;
                case "i" -> part.fontStyle |= 2;
                case "u" -> part.fontStyle |= 4;
                case "strike" -> part.fontStyle |= 8;
                case "sub" -> part.ssScript = 1;
                case "sup" -> part.ssScript = 2;
                // Heading heights are assigned without the zero check used for font-size, so a
                // heading ancestor sets the height even if an inner element already set one.
                case "h1" -> { // H1
                    part.fontHeight = 6.096;
                    part.fontStyle |= 1;
                }
                case "h2" -> { // H2
                    part.fontHeight = 4.572;
                    part.fontStyle |= 1;
                }
                case "h3" -> { // H3
                    part.fontHeight = 3.556;
                    part.fontStyle |= 1;
                }
                case "h4" -> { // H4
                    part.fontHeight = 3.048;
                    part.fontStyle |= 1;
                }
                case "h5" -> { // H5
                    part.fontHeight = 2.54;
                    part.fontStyle |= 1;
                }
                case "h6" -> { // H6
                    part.fontHeight = 2.032;
                    part.fontStyle |= 1;
                }
                default -> {
                    if (element.hasAttr("face")) {
                        if (part.fontName == null) {
                            Attribute attr = element.attribute("face");
                            part.fontName = attr.getValue();
                        }
                    }
                    if (element.hasAttr("style")) {
                        String styleAttr = element.attr("style");
                        String[] styles = styleAttr.split(";");
                        for (String style : styles) {
                            style = style.trim();

                            if (style.startsWith("font-size")) {
                                if (part.fontHeight == 0d) {
                                    part.fontHeight = searchSize("font-size", style);
                                }
                            }
                            if (style.startsWith("background-color")) {
                                if (part.fontBgColor == null) {
                                    part.fontBgColor = searchColor(style);
                                }
                            }
                            // "background-color" does not start with "color", so the two checks do
                            // not collide.
                            if (style.startsWith("color")) {
                                if (part.fontColor == null) {
                                    part.fontColor = searchColor(style);
                                }
                            }

                            if (style.startsWith("text-decoration")) {
                                // Adds bit 4 for any decoration other than "none". It never clears
                                // bits set by u tags.
                                part.fontStyle |= searchTextUnderline(style);
                            }
                        }
                    }
                    if (element.hasAttr("color")) {
                        if (part.fontColor == null) {
                            Attribute attr = element.attribute("color");
                            part.fontColor = DrawioReader.asColor(attr.getValue());
                        }
                    }
                }
            }
        }
    }

    /**
     * Returns 4 when a text-decoration word is present and not "none", otherwise 0.
     */
    private byte searchTextUnderline(String html) {
        Pattern pattern = Pattern.compile("text-decoration:\\s*(\\w+)");
        Matcher matcher = pattern.matcher(html);

        if (matcher.find()) {
            String decoration = matcher.group(1);
            return (byte) (decoration.equals("none") ? 0 : 4);
        }
        return 0;
    }

    /**
     * Accepts only whole-number percentages: "line-height: 150%" sets lineSpacing to 1.5. Other
     * units leave the field unchanged.
     */
    private void searchLineHeight(Node node) {
        if (node.hasAttr("style")) {
            String style = node.attr("style");
            if (style.contains("line-height")) {
                Pattern pattern = Pattern.compile("line-height:\\s*(\\d+)%");
                Matcher matcher = pattern.matcher(style);

                if (matcher.find()) {
                    String percent = matcher.group(1);
                    lineSpacing = Integer.parseInt(percent) / 100.0;
                }
            }
        }
    }

    /**
     * Parses only the rgb(r, g, b) form, up to the first ")". Other forms return null, which
     * leaves the colour open for an outer ancestor to set.
     */
    private Color searchColor(String html) {
        int start = html.indexOf("rgb(");
        int end = html.indexOf(")");
        if (start == -1) {
            return null;
        } else {
            String rgbStr = html.substring(start + 4, end);
            String[] parts = rgbStr.split(",\\s*");
            int cnt = parts.length;
            for (int i = 0; i < cnt; i++) {
                parts[i] = parts[i].trim();
            }
            int[] rgb = Arrays.stream(parts).mapToInt(Integer::parseInt).toArray();
            return new Color(rgb[0], rgb[1], rgb[2]);
        }
    }

    /**
     * Maps center to 2, right to 1 and any other word to 0. It returns -1, the "not set" value,
     * when no word follows the colon.
     */
    private byte searchTextAlign(String html) {
        Pattern pattern = Pattern.compile("text-align:\\s*(\\w+)");
        Matcher matcher = pattern.matcher(html);

        if (matcher.find()) {
            String textAlign = matcher.group(1);
            return switch (textAlign) {
                case "center" -> 2;
                case "right" -> 1;
                default -> 0;// left и justify
            };
        } else {
            return -1;
        }
    }

    /**
     * Reads whole pixels only. For example, 10px returns 10 / 3.937007874015748 = 2.54, and a
     * missing or non-px value returns 0.
     */
    private double searchSize(String property, String html) {
        Pattern pattern = Pattern.compile(property + ":\\s*(\\d+)px");
        Matcher matcher = pattern.matcher(html);

        if (matcher.find()) {
            String size = matcher.group(1);
            return Integer.parseInt(size) / 3.937007874015748;
        } else {
            return 0;
        }
    }

    /**
     * Appends text in document order. After each nested block element (for example br or div) it
     * appends a "\n" marker, so "<div>a<br>b</div>" yields a, \n, b.
     */
    private void collectTextNodes(Node node, List<TextNode> textNodes) {
        if (node instanceof TextNode) {
            addTextNode((TextNode) node, textNodes);
        } else {
            for (Node child : node.childNodes()) {
                if (child instanceof TextNode) {
                    collectTextNodes(child, textNodes);
                } else {
                    int childSize = child.childNodeSize();
                    if (childSize > 0) {
                        collectTextNodes(child, textNodes);
                    }
                    // Если элемент блочный, добавляем перенос строки
                    Element el = child instanceof Element ? (Element) child : null;
                    if (el != null && isBlockElement(el.tagName())) {
                        textNodes.add(new TextNode(DELIMITER));
                    }
                }
            }
        }
    }

    /**
     * Splits on "\n" and keeps only non-empty segments, adding a marker after each except the
     * last. "a\n\nb" gives a, \n, b; a leading newline is dropped, and "a\n" gives a, \n.
     */
    private void addTextNode(TextNode textNode, List<TextNode> textNodes) {
        String text = textNode.getWholeText();
        if (!text.contains(DELIMITER)) {
            textNodes.add(textNode);
        } else {
            String[] segments = text.split(DELIMITER, -1);
            for (int i = 0; i < segments.length; i++) {
                if (!segments[i].isEmpty()) {
                    TextNode segment = new TextNode(segments[i]);
                    segmentSources.put(segment, textNode);
                    textNodes.add(segment);
                    if (i < segments.length - 1) {
                        textNodes.add(new TextNode(DELIMITER));
                    }
                }
            }
        }
    }

    /**
     * Tags treated as line-breaking both at top level and when nested.
     */
    private boolean isBlockElement(String blockElement) {
        return List.of("div", "p", "br", "h1", "h2", "h3", "h4", "h5", "h6",
                        "li", "ul", "ol", "blockquote", "pre")
                .contains(blockElement);
    }

    public ArrayList<DrawioLine> getLines() {
        return lines;
    }

    /**
     * Returns the spacing of the last parsed node that had a percentage line-height, or 1.2.
     */
    public double getLineSpacing() {
        return lineSpacing;
    }
}
