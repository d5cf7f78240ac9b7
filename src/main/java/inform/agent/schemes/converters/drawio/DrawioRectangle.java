package inform.agent.schemes.converters.drawio;

import inform.agent.schemes.DrawioReader;

/**
 * Прямоугольник draw.io: координаты и размеры в точках draw.io, в миллиметрах схемы - методы getEditor*.
 */
public class DrawioRectangle {
    private static final double EPSILON = 1e-6;
    private final double x;
    private final double y;
    private final double width;
    private final double height;

    public DrawioRectangle(double x, double y, double width, double height) {
        this.x = x;
        this.y = y;
        this.width = width;
        this.height = height;
    }

    public double getX() {
        return x;
    }

    public double getY() {
        return y;
    }

    public double getWidth() {
        return width;
    }

    public double getHeight() {
        return height;
    }

    public double getEditorX() {
        return x / DrawioReader.PT_TO_MM;
    }

    public double getEditorY() {
        return y / DrawioReader.PT_TO_MM;
    }

    public double getEditorWidth() {
        return width / DrawioReader.PT_TO_MM;
    }

    public double getEditorHeight() {
        return height / DrawioReader.PT_TO_MM;
    }

    /**
     * Лежит ли прямоугольник целиком внутри этого (границы включаются).
     *
     * @param rect проверяемый прямоугольник
     * @return true, если rect не выходит за границы этого прямоугольника
     */
    public boolean contains(DrawioRectangle rect) {
        return rect.x >= x - EPSILON && rect.y >= y - EPSILON
                && rect.x + rect.width <= x + width + EPSILON
                && rect.y + rect.height <= y + height + EPSILON;
    }
}
