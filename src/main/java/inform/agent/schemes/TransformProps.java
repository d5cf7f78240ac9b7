package inform.agent.schemes;

/** Трансформация объекта схемы: поворот (градусы), масштаб, скос и центр трансформации. */
public class TransformProps {
    public double Angle = 0;
    public double CenterX = 0;
    public double CenterY = 0;
    public double ScaleX = 1;
    public double ScaleY = 1;
    public double SkewX = 0;
    public double SkewY = 0;
}
