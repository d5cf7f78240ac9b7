package inform.agent.schemes;

/** Управляющая точка примитива (список хранится в BaseGraphic). */
public class PrimControlPoint {
}
