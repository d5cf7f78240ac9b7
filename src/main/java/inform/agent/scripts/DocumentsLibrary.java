/*
 * Builds a mail message from a serialized document by walking its tagged stream once and writing
 * two outputs side by side: an HTML body and a plain-text body. convertToMailMessage wraps
 * Converter.convert in the html and body tags and closes any open paragraph before setting both
 * texts. Converter holds the shared state: the two builders, whether a paragraph is open, and a
 * picture counter used for content ids. Text and picture items append into paragraphs, and picture
 * bytes become inline attachments. Tables are gathered into a row/column map before rendering, and
 * each cell's content recurses into convert, so nested documents reuse the same builders.
 */
package inform.agent.scripts;

import inform.adt.InformException;
import inform.adt.taggedio.CoreTags;
import inform.adt.taggedio.TaggedReader;
import inform.agent.scripts.mail.MailAttachment;
import inform.agent.scripts.mail.MailMessage;

import jakarta.mail.Part;

import java.io.IOException;
import java.util.ArrayList;
import java.util.TreeMap;

/**
 * Преобразование документа (AsmoDoc) в почтовое сообщение: текст документа становится HTML-текстом
 * и простым текстом письма, картинки - встроенными вложениями (cid:imageN), таблицы - HTML-таблицами.
 * <p>
 * Документ - последовательность элементов. Элемент - пустой тег вида элемента и следом вложенный поток
 * (CoreTags.TAG_STREAM) его свойств; тег 5 в свойствах - элемент начинает новый абзац.
 * Виды: 1 - текст (тег 3 - строка), 2 - картинка (тег 3 - данные изображения), 5 - таблица
 * (как пишет document.Table: 1 - строк, 2 - столбцов, 4 - поток ячеек; ячейка - от пустого тега 1
 * до пустого тега 2: 3 - строка, 4 - столбец, 7 - строк, 8 - столбцов, 10 - содержимое ячейки - документ).
 */
public class DocumentsLibrary {
    private static final int ITEM_TEXT = 1;
    private static final int ITEM_PICTURE = 2;
    private static final int ITEM_TABLE = 5;

    private static final int TAG_ITEM_DATA = 3;
    private static final int TAG_NEW_PARAGRAPH = 5;

    private static final int TAG_TABLE_CELLS = 4;
    private static final int TAG_CELL_BEGIN = 1;
    private static final int TAG_CELL_END = 2;
    private static final int TAG_CELL_ROW = 3;
    private static final int TAG_CELL_COL = 4;
    private static final int TAG_CELL_ROW_SPAN = 7;
    private static final int TAG_CELL_COL_SPAN = 8;
    private static final int TAG_CELL_DATA = 10;

    /**
     * Создать письмо из документа.
     */
    public static MailMessage convertToMailMessage(BinaryObject document) throws IOException {
        MailMessage message = new MailMessage(null);
        Converter converter = new Converter(message);
        converter.html.append("<html><body>");
        converter.convert(new TaggedReader(document.toByteArray()));
        // Without this final close, the last paragraph would stay open in the HTML and the plain
        // text would lack its closing line break.
        converter.closeParagraph();
        converter.html.append("</body></html>");
        message.setTextHtml(converter.html.toString());
        message.setText(converter.text.toString());
        return message;
    }

    private static class Converter {
        final MailMessage message;
        final StringBuilder html = new StringBuilder();
        final StringBuilder text = new StringBuilder();
        /**
         * Tracks whether a <p> is open; openParagraph and closeParagraph keep it in step with the
         * line breaks in the plain text.
         */
        boolean inParagraph;
        /**
         * Counts pictures in document order, so the second picture gets the content id image2.
         */
        int images;

        Converter(MailMessage message) {
            this.message = message;
        }

        void convert(TaggedReader in) throws IOException {
            while (in.next()) {
                int kind = in.getCurrentTag();
                // The item's properties are taken into their own reader before the dispatch, so an
                // item of an unknown kind is still consumed and the outer loop stays aligned.
                TaggedReader item = stream(in);
                switch (kind) {
                    case ITEM_TEXT:
                    case ITEM_PICTURE: {
                        String itemText = "";
                        byte[] image = null;
                        boolean newParagraph = false;
                        // If a data tag appears more than once, the last one wins.
                        while (item.next()) {
                            if (item.getCurrentTag() == TAG_NEW_PARAGRAPH)
                                newParagraph = true;
                            else if (item.getCurrentTag() == TAG_ITEM_DATA) {
                                if (kind == ITEM_TEXT)
                                    itemText = item.getString();
                                else
                                    image = item.getRaw();
                            }
                        }
                        // A paragraph opens when the item asks for one or when none is open; so
                        // the first text item opens a <p>, and later items without tag 5 continue
                        // it.
                        if (newParagraph || !inParagraph)
                            openParagraph();
                        // The plain text gets the raw string and the HTML gets the escaped form.
                        text.append(itemText);
                        escape(itemText);
                        if (image != null)
                            picture(image);
                        break;
                    }
                    case ITEM_TABLE:
                        // A table cannot sit inside an HTML paragraph, so any open one is closed
                        // first.
                        closeParagraph();
                        table(item);
                        break;
                }
            }
        }

        void openParagraph() {
            // Closing first means paragraphs never nest, and each closed paragraph adds CRLF to
            // the plain text.
            closeParagraph();
            html.append("<p>");
            inParagraph = true;
        }

        void closeParagraph() {
            if (inParagraph) {
                html.append("</p>");
                text.append("\r\n");
                inParagraph = false;
            }
        }

        void picture(byte[] data) throws IOException {
            // Pre-increment makes the first picture image1.
            String cid = "image" + (++images);
            try {
                MailAttachment attachment = message.getAttachments().add();
                attachment.loadFromBytes(data);
                // The MIME Content-ID carries angle brackets, while the HTML refers to it without
                // them as cid:imageN.
                attachment.setContentID("<" + cid + ">");
                attachment.setDisposition(Part.INLINE);
            } catch (Exception e) {
                // Any attachment failure is rethrown as an InformException.
                throw InformException.wrap(e);
            }
            html.append("<img src=\"cid:").append(cid).append("\">");
        }

        // ячейки таблицы по строкам: строка -> (столбец -> ячейка)
        void table(TaggedReader in) throws IOException {
            // TreeMaps order rows and columns by index, whatever order the cells arrive in; a
            // repeated row/column pair keeps the last cell.
            TreeMap<Integer, TreeMap<Integer, Cell>> rows = new TreeMap<>();
            while (in.next()) {
                // Only the cell stream is read; the row and column count tags are skipped.
                if (in.getCurrentTag() != TAG_TABLE_CELLS)
                    continue;
                TaggedReader cells = stream(in);
                Cell cell = null;
                while (cells.next()) {
                    switch (cells.getCurrentTag()) {
                        case TAG_CELL_BEGIN:
                            cell = new Cell();
                            break;
                        case TAG_CELL_ROW:
                            cell.row = cells.getInt();
                            break;
                        case TAG_CELL_COL:
                            cell.col = cells.getInt();
                            break;
                        case TAG_CELL_ROW_SPAN:
                            cell.rowSpan = cells.getInt();
                            break;
                        case TAG_CELL_COL_SPAN:
                            cell.colSpan = cells.getInt();
                            break;
                        case TAG_CELL_DATA:
                            cell.data = stream(cells);
                            break;
                        case TAG_CELL_END:
                            // A cell is filed only at its end tag, under the row and column read
                            // since its begin tag; if a position tag is absent, that position
                            // stays 0.
                            rows.computeIfAbsent(cell.row, r -> new TreeMap<>()).put(cell.col, cell);
                            break;
                    }
                }
            }
            html.append("<table border=\"1\">");
            for (TreeMap<Integer, Cell> row : rows.values()) {
                html.append("<tr>");
                ArrayList<String> texts = new ArrayList<>();
                for (Cell cell : row.values()) {
                    html.append("<td");
                    // Spans of 1 are the default and get no attribute.
                    if (cell.rowSpan != 1)
                        html.append(" rowspan=\"").append(cell.rowSpan).append('"');
                    if (cell.colSpan != 1)
                        html.append(" colspan=\"").append(cell.colSpan).append('"');
                    html.append('>');
                    // Cell content is converted into the shared text builder, then cut back out,
                    // trimmed and removed, so each table row becomes one tab-separated line; cells
                    // "A" and "B\r\n" give "A\tB\r\n".
                    int textStart = text.length();
                    if (cell.data != null)
                        convert(cell.data);
                    // Closes a paragraph opened inside the cell, so it does not run past </td>.
                    closeParagraph();
                    texts.add(text.substring(textStart).trim());
                    text.setLength(textStart);
                    html.append("</td>");
                }
                html.append("</tr>");
                text.append(String.join("\t", texts)).append("\r\n");
            }
            html.append("</table>");
        }

        void escape(String s) {
            for (int i = 0; i < s.length(); i++) {
                char c = s.charAt(i);
                // Besides escaping markup characters, '\n' becomes <br> and '\r' is dropped, so a
                // CRLF yields a single <br>.
                switch (c) {
                    case '<':
                        html.append("&lt;");
                        break;
                    case '>':
                        html.append("&gt;");
                        break;
                    case '&':
                        html.append("&amp;");
                        break;
                    case '"':
                        html.append("&quot;");
                        break;
                    case '\n':
                        html.append("<br>");
                        break;
                    case '\r':
                        break;
                    default:
                        html.append(c);
                }
            }
        }
    }

    private static class Cell {
        int row;
        int col;
        /**
         * Spans default to 1, so cells without span tags render with no span attributes.
         */
        int rowSpan = 1;
        int colSpan = 1;
        TaggedReader data;
    }

    // содержимое контейнера: данные тега или, если тег пустой, следующий за ним вложенный поток
    private static TaggedReader stream(TaggedReader in) throws IOException {
        if (in.getCurrentTagSize() == 0)
            return new TaggedReader(in.getRaw(CoreTags.TAG_STREAM));
        return new TaggedReader(in.getRaw());
    }
}
