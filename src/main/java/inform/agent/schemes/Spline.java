package inform.agent.schemes;

/** Сплайн: линия из кубических кривых Безье (точки: начало и по три на каждый участок). */
public class Spline extends Polyline {
    @Override
    public int shapeType() {
        return 212;
    }
}
