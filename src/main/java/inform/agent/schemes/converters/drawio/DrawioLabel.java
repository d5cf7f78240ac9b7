package inform.agent.schemes.converters.drawio;

/**
 * Область надписи фигуры, которую вычислила сама фигура draw.io: поля (getLabelMargins)
 * или границы (getLabelBounds).
 */
public class DrawioLabel {
    private final DrawioRectangle rect;
    private final boolean labelMargin;

    /**
     * @param rect        поля надписи (x - слева, y - сверху, width - справа, height - снизу) или её границы
     * @param labelMargin true, если rect - поля, false - если границы
     */
    public DrawioLabel(DrawioRectangle rect, boolean labelMargin) {
        this.rect = rect;
        this.labelMargin = labelMargin;
    }

    public DrawioRectangle getRect() {
        return rect;
    }

    public boolean isLabelMargin() {
        return labelMargin;
    }
}
