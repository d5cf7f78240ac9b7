package inform.agent.schemes;

/** Атрибут объекта: надпись со значением, по умолчанию выравнивается по центру. */
public class Attribute extends Paragraph {
    @Override
    public int shapeType() {
        return 225;
    }
}
