package inform.agent.schemes;

/** Описание атрибута: подпись линии или заголовок контейнера. */
public class AttributeDef extends Attribute {
    @Override
    public int shapeType() {
        return 224;
    }
}
