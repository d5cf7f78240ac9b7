/*
 * Walks the jsoup tree of the HTML body and appends text, picture and table items to a Data
 * document, then returns its tagged bytes. Builder holds the state of one conversion. Its
 * newParagraph flag is set by block elements, line breaks and tables and cleared by each added
 * item, and it decides whether text joins the last text item or opens a paragraph. Tables are laid
 * out on an HTML grid first and then filled by the same walk, each cell being a document of its
 * own.
 */
package inform.agent.document;

import java.util.ArrayList;
import java.util.BitSet;
import java.util.Base64;

import org.jsoup.Jsoup;
import org.jsoup.nodes.Element;
import org.jsoup.nodes.Node;
import org.jsoup.nodes.TextNode;

/**
 * Converts HTML (e.g. the HTML text of a mail message) to a document. Block elements
 * and line breaks start paragraphs, tables become document tables (with merged cells
 * for rowspan/colspan), images become pictures: "cid:" images are asked from the
 * picture observer, "data:" images are decoded. Text styling is not kept.
 */

public class HTMLParser {

    /**
     * One shared instance is enough because parse() makes a new Builder per call, and all
     * conversion state lives there.
     */
    private static final HTMLParser instance = new HTMLParser();

    /// Color value for "no color" (cell background)
    private static final int NO_COLOR = 536870911;

    /**
     * Returns the parser instance.
     */

    public static HTMLParser getInstance() {
        return instance;
    }

    private HTMLParser() {
    }

    /**
     * Parses HTML into a document.
     * @param html the HTML text (null is an empty document)
     * @param observer the source of "cid:" pictures (may be null)
     * @return the document in the tagged text format
     * @throws Throwable
     */

    public byte[] parse(String html, IObserverPicture observer) throws Throwable {
        Data data = new Data();
        if (html != null) {
            new Builder(observer).content(Jsoup.parse(html).body(), data);
        }
        return data.toByteArray();
    }

    /**
     * The state of one conversion.
     */

    private static class Builder {

        private final IObserverPicture observer;
        /// The next item starts a new paragraph
        private boolean newParagraph = true;
        /// Depth of preformatted (pre) elements
        private int preformatted = 0;

        Builder(IObserverPicture observer) {
            this.observer = observer;
        }

        /**
         * Only text nodes and elements are handled, so comments are skipped. The target is either
         * the document itself or a table cell.
         */
        void content(Element parent, Data target) throws Throwable {
            for (Node node : parent.childNodes()) {
                if (node instanceof TextNode) {
                    text(((TextNode)node).getWholeText(), target);
                } else if (node instanceof Element) {
                    element((Element)node, target);
                }
            }
        }

        void element(Element el, Data target) throws Throwable {
            switch (el.normalName()) {
                case "head":
                case "title":
                case "script":
                case "style":
                case "template":
                    return;
                // A br ends the paragraph. A second br in a row finds newParagraph still set and
                // adds an empty text paragraph, so <br><br> leaves a blank line.
                case "br":
                    if (newParagraph) {
                        // an empty line
                        addText("", target);
                    }
                    newParagraph = true;
                    return;
                case "img":
                    picture(el, target);
                    return;
                case "table":
                    table(el, target);
                    // Text after a table must open its own paragraph. Data.add also forces this
                    // for the item that follows a table.
                    newParagraph = true;
                    return;
                case "pre":
                    newParagraph = true;
                    // This is a counter rather than a flag, so a pre nested in another pre stays
                    // preformatted until the outer one closes.
                    preformatted++;
                    content(el, target);
                    preformatted--;
                    newParagraph = true;
                    return;
                case "li":
                    newParagraph = true;
                    // The number is the item's position among all element siblings, so the third
                    // li of an ol gets "3. ". A start attribute is not read.
                    if (el.parent() != null && el.parent().normalName().equals("ol")) {
                        addText((el.elementSiblingIndex() + 1) + ". ", target);
                    } else {
                        addText("\u2022 ", target);
                    }
                    content(el, target);
                    newParagraph = true;
                    return;
                default:
                    // Block elements such as p or div get paragraph breaks on both sides. Inline
                    // ones such as span or b only pass their content through.
                    if (el.isBlock()) {
                        newParagraph = true;
                        content(el, target);
                        newParagraph = true;
                    } else {
                        content(el, target);
                    }
            }
        }

        /**
         * Adds the text of a text node: white space is collapsed as HTML displays it,
         * in preformatted text the lines become paragraphs.
         */

        void text(String text, Data target) {
            if (preformatted > 0) {
                // The limit -1 keeps trailing empty strings, so text ending in a line break still
                // leaves newParagraph set.
                String[] lines = text.replace("\r\n", "\n").replace('\r', '\n').split("\n", -1);
                for (int i = 0; i < lines.length; i++) {
                    if (i > 0) {
                        // Example: "a\n\nb" splits into "a", "", "b". The empty line leaves
                        // newParagraph set, so an empty paragraph is added before "b", giving a,
                        // blank, b.
                        if (newParagraph) {
                            addText("", target);
                        }
                        newParagraph = true;
                    }
                    if (!lines[i].isEmpty()) {
                        addText(lines[i].replace('\t', ' '), target);
                    }
                }
                return;
            }
            // Outside pre, each run of HTML white space becomes one space.
            String s = text.replaceAll("[ \t\r\n\f]+", " ");
            CustomItem last = target.lastItem();
            // A leading space is dropped at a paragraph start or after text that already ends in a
            // space, so " x " following "a " gives "a x ". Trailing spaces are kept.
            if (s.startsWith(" ") && (newParagraph || last instanceof TextItem && ((TextItem)last).itemText().endsWith(" "))) {
                s = s.substring(1);
            }
            if (!s.isEmpty()) {
                addText(s, target);
            }
        }

        /**
         * Adds text to the current paragraph, or starts a new paragraph with it.
         */

        void addText(String s, Data target) {
            CustomItem last = target.lastItem();
            // Continuing text is appended to the last text item. If the target holds only one
            // empty text item, a new item is added instead, and Data.add replaces that
            // placeholder.
            if (!newParagraph && last instanceof TextItem && !target.isEmpty()) {
                TextItem item = (TextItem)last;
                item.setItemText(item.itemText() + s);
            } else {
                TextItem item = new TextItem();
                item.setItemText(s);
                item.setSameAsPrev(!newParagraph);
                target.add(item);
            }
            newParagraph = false;
        }

        void picture(Element el, Data target) throws Throwable {
            String src = el.attr("src").trim();
            byte[] image = null;
            // Both prefixes match case-insensitively. The text after "cid:" is the id asked from
            // the observer, and with no observer the image is skipped.
            if (src.regionMatches(true, 0, "cid:", 0, 4)) {
                if (observer != null) {
                    image = observer.getImageContentById(src.substring(4));
                }
            } else if (src.regionMatches(true, 0, "data:", 0, 5)) {
                int comma = src.indexOf(',');
                // Only base64 data URLs are decoded, and the part before the first comma must end
                // with ";base64", as in "data:image/png;base64,...". The MIME decoder lets line
                // breaks inside the data pass.
                if (comma > 0 && src.substring(0, comma).toLowerCase().endsWith(";base64")) {
                    image = Base64.getMimeDecoder().decode(src.substring(comma + 1));
                }
            }
            // A missing or empty image adds nothing and leaves newParagraph unchanged.
            if (image == null || image.length == 0) {
                return;
            }
            PictureItem item = new PictureItem(image);
            item.setSameAsPrev(!newParagraph);
            target.add(item);
            newParagraph = false;
        }

        /**
         * Adds a table. Cells are placed on the grid the way HTML does (skipping
         * positions covered by row spans of the rows above), spanned cells are merged.
         */

        void table(Element el, Data target) throws Throwable {
            ArrayList<Element> trs = new ArrayList<Element>();
            // Rows come in document order from tr children and from thead, tbody and tfoot. A
            // caption is emitted at once as its own paragraphs, so it comes before the table.
            for (Element child : el.children()) {
                switch (child.normalName()) {
                    case "caption":
                        newParagraph = true;
                        content(child, target);
                        newParagraph = true;
                        break;
                    case "tr":
                        trs.add(child);
                        break;
                    case "thead":
                    case "tbody":
                    case "tfoot":
                        for (Element tr : child.children()) {
                            if (tr.normalName().equals("tr")) {
                                trs.add(tr);
                            }
                        }
                        break;
                }
            }

            ArrayList<Element> tds = new ArrayList<Element>();
            // places[i] is the grid slot of tds[i]. Each row's BitSet in taken marks the columns
            // already covered.
            ArrayList<int[]> places = new ArrayList<int[]>(); // row, column, row span, column span
            ArrayList<BitSet> taken = new ArrayList<BitSet>();
            for (int r = 0; r < trs.size(); r++) {
                taken.add(new BitSet());
            }
            int colCount = 0;
            for (int r = 0; r < trs.size(); r++) {
                int c = 0;
                for (Element td : trs.get(r).children()) {
                    if (!td.normalName().equals("td") && !td.normalName().equals("th")) {
                        continue;
                    }
                    // Skips columns covered by row spans from above. Example: row 0 has a td with
                    // rowspan 2 and one other td, taking (0,0) and (0,1) and marking bit 0 of row
                    // 1, so the only td of row 1 lands at column 1.
                    c = taken.get(r).nextClearBit(c);
                    // Row spans are cut at the last row, so every marked row exists. colCount is
                    // the widest position any row reaches.
                    int rowSpan = Math.min(span(td, "rowspan"), trs.size() - r);
                    int colSpan = span(td, "colspan");
                    for (int rr = r; rr < r + rowSpan; rr++) {
                        taken.get(rr).set(c, c + colSpan);
                    }
                    tds.add(td);
                    places.add(new int[] {r, c, rowSpan, colSpan});
                    c += colSpan;
                    colCount = Math.max(colCount, c);
                }
            }
            // A table with no cells adds nothing, though a caption already emitted stays.
            if (tds.isEmpty()) {
                return;
            }

            Table table = new Table();
            // A border attribute without a number counts as 1, and no attribute counts as 0. This
            // one width also sets every border's visibility.
            int border = el.hasAttr("border") ? number(el.attr("border"), 1) : 0;
            table.borderWidth = border;
            table.borderLeftVisible = border > 0;
            table.borderRightVisible = border > 0;
            table.borderTopVisible = border > 0;
            table.borderBottomVisible = border > 0;
            if (el.hasAttr("cellpadding")) {
                table.cellHPadding = number(el.attr("cellpadding"), 1);
                table.cellVPadding = table.cellHPadding;
            }
            if (el.hasAttr("cellspacing")) {
                table.cellHSpacing = number(el.attr("cellspacing"), -1);
                table.cellVSpacing = table.cellHSpacing;
            }
            table.bestWidth = width(el);
            table.color = color(el, table.color);
            table.init(trs.size(), colCount, target);

            for (int i = 0; i < tds.size(); i++) {
                int[] p = places.get(i);
                // Each td fills the cell at its top-left grid position. The flag is reset so the
                // cell's first item opens a paragraph.
                CellData cell = table.cells(p[0], p[1]);
                cell.setBestWidth(width(tds.get(i)));
                cell.setColor(color(tds.get(i), NO_COLOR));
                newParagraph = true;
                content(tds.get(i), cell);
            }
            for (int r = 0; r < table.rowCount(); r++) {
                for (int c = 0; c < table.colCount(); c++) {
                    CellData cell = table.cells(r, c);
                    cell.setBorderLeftVisible(border > 0);
                    cell.setBorderRightVisible(border > 0);
                    cell.setBorderTopVisible(border > 0);
                    cell.setBorderBottomVisible(border > 0);
                }
            }
            for (int[] p : places) {
                if (p[2] > 1 || p[3] > 1) {
                    // Note the argument order: column span comes before row span.
                    table.mergeCells(p[0], p[1], p[3], p[2], false);
                }
            }
            newParagraph = true;
            target.add(table);
        }

        /// A row or column span: 1 if not set or wrong
        int span(Element el, String name) {
            // The value is clamped to 1..1000, so a missing, non-numeric or "0" value gives 1 and
            // "5000" gives 1000.
            return Math.max(1, Math.min(number(el.attr(name), 1), 1000));
        }

        /// Width attribute: pixels, or a negative value for percents (0 if not set)
        int width(Element el) {
            String s = el.attr("width").trim();
            if (s.endsWith("%")) {
                // Example: "50%" gives -50 and "120px" gives 120, while a missing or non-numeric
                // width gives 0.
                return -number(s.substring(0, s.length() - 1), 0);
            }
            return number(s.endsWith("px") ? s.substring(0, s.length() - 2) : s, 0);
        }

        /// The bgcolor attribute "#RRGGBB" as a BGR color value
        int color(Element el, int defaultValue) {
            String s = el.attr("bgcolor").trim();
            if (s.startsWith("#")) {
                s = s.substring(1);
            }
            if (!s.matches("[0-9A-Fa-f]{6}")) {
                return defaultValue;
            }
            int rgb = Integer.parseInt(s, 16);
            // Swaps the red and blue bytes, so "#FF8000" becomes 0x0080FF. Names like "red" and
            // short forms like "#F00" fail the pattern and return the default.
            return ((rgb & 0xFF) << 16) | (rgb & 0xFF00) | ((rgb >> 16) & 0xFF);
        }

        int number(String s, int defaultValue) {
            try {
                // Surrounding spaces are ignored, and anything else that is not a plain integer
                // gives the default.
                return Integer.parseInt(s.trim());
            } catch (NumberFormatException e) {
                return defaultValue;
            }
        }
    }

} // HTMLParser
