package inform.agent.schemes;

/** Размерная линия: блок из выносных линий, стрелок и надписи размера. */
public class Dimension extends GraphicBlock {
    @Override
    public int shapeType() {
        return 231;
    }
}
