package inform.agent.schemes;

import java.awt.Color;

/** Чтение двоичных данных схемы. */
public class SchemeParser {
    /** Код "нет цвета" (clNone). */
    public static final int CL_NONE = 0x1FFFFFFF;

    /** Цвет из кода 0x00BBGGRR; clNone - {@link SchemeUtils.Colors#NONE}. */
    public static Color parseColor(int value) {
        if (value == CL_NONE) {
            return SchemeUtils.Colors.NONE;
        }
        return new Color(value & 0xFF, (value >> 8) & 0xFF, (value >> 16) & 0xFF);
    }
}
