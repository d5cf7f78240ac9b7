/*
 * Integer type codes for scheme objects, and a check for the layer code.
 */
package inform.agent.schemes;

/** Коды типов объектов схемы. */
public class SchemeObjectsTypes {
    public static final int PAGE = 116;
    public static final int LAYER = 204;

    public static boolean ObjTypeIsLayer(int type) {
        return type == LAYER;
    }
}
