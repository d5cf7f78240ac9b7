package inform.agent.schemes;

import java.util.HashMap;
import java.util.Map;

/** Библиотека примитивов схемы: примитивы по идентификатору. */
public class PrimLibrary {
    public final Map<Double, Primitive> Primitives = new HashMap<>();
}
