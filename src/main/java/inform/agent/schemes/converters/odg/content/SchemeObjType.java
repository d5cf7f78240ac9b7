package inform.agent.schemes.converters.odg.content;

/**
 * Вид объекта схемы, в который переводится объект импортируемого документа.
 * Число у вида - код типа объекта в формате схемы (shapeType() соответствующего класса), у UNDEFINED - 0.
 */
public enum SchemeObjType {
    UNDEFINED(0),
    GRAPHICBLOCK(202),
    POLYLINE(210),
    POLYGON(211),
    SPLINE(212),
    REGION(213),
    RECTANGLE(214),
    ELLIPSE(215),
    IMAGE(216),
    PARAGRAPH(223),
    ATTRIBUTEDEF(224),
    DIMENSION(231),
    CONTAINER(232),
    TABLE(233),
    TABLECELL(234);

    /** Код типа объекта в формате схемы. */
    public final int code;

    SchemeObjType(int code) {
        this.code = code;
    }
}
