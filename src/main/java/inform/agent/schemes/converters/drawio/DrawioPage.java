package inform.agent.schemes.converters.drawio;

import inform.agent.schemes.DrawioReader;

import java.awt.Color;

import org.w3c.dom.Element;

/**
 * Страница (diagram) файла draw.io: имя, порядковый номер, размер листа и цвет фона из mxGraphModel.
 */
public class DrawioPage {
    private final String name;
    private final int order;
    private final int width;
    private final int height;
    private final Color background;

    /**
     * @param name  имя страницы
     * @param order номер страницы в файле, с 0
     * @param model элемент mxGraphModel страницы
     */
    public DrawioPage(String name, int order, Element model) {
        this.name = name;
        this.order = order;
        width = (int) Math.round(DrawioReader.asDouble(model.getAttribute("pageWidth")));
        height = (int) Math.round(DrawioReader.asDouble(model.getAttribute("pageHeight")));
        String color = model.getAttribute("background");
        background = color.isEmpty() ? null : DrawioReader.asColor(color);
    }

    public String getName() {
        return name;
    }

    public int getOrder() {
        return order;
    }

    /** Ширина листа в точках draw.io, 0 - не задана. */
    public int getWidth() {
        return width;
    }

    /** Высота листа в точках draw.io, 0 - не задана. */
    public int getHeight() {
        return height;
    }

    /** Цвет фона или null, если фон не задан. */
    public Color getBackground() {
        return background;
    }
}
