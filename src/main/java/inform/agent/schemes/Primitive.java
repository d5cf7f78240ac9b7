package inform.agent.schemes;

/** Примитив библиотеки: графический блок, которым рисуется линия с узором. */
public class Primitive {
    public GraphicBlock BG = null;
}
