/*
 * Reads a layer cell's name, visibility and locked flag once, in the constructor, and keeps them
 * as immutable fields.
 */
package inform.agent.schemes.converters.drawio;

import com.mxgraph.model.mxCell;

/**
 * Слой draw.io - ячейка, дочерняя корню модели.
 */
public class DrawioLayer {
    /** Имя слоя без названия; то же имя даёт своим фигурам {@link DrawioCell}. */
    private static final String DEFAULT_LAYER_NAME = "Фон";
    private final String name;
    private final boolean locked;
    private final boolean visible;

    public DrawioLayer(mxCell cell) {
        Object value = cell.getValue();
        // A null or non-string value falls back to the default name.
        name = value instanceof String ? (String) value : DEFAULT_LAYER_NAME;
        visible = cell.isVisible();
        boolean isLocked = false;
        String style = cell.getStyle();
        if (style != null) {
            // The style is split into key=value pairs on ";". The last locked entry wins, and only
            // the value "1" locks the layer; "locked=0" or a missing key leaves it unlocked.
            for (String part : style.split(";")) {
                String[] kv = part.split("=", 2);
                if (kv.length == 2 && kv[0].trim().equals("locked")) {
                    isLocked = kv[1].trim().equals("1");
                }
            }
        }
        locked = isLocked;
    }

    public String getName() {
        return name;
    }

    public boolean isLocked() {
        return locked;
    }

    public boolean isVisible() {
        return visible;
    }
}
