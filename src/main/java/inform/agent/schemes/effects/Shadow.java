package inform.agent.schemes.effects;

import inform.adt.taggedio.TaggedReader;
import inform.adt.taggedio.TaggedWriter;
import inform.agent.schemes.SchemeParser;
import inform.agent.schemes.SchemeUtils;

import java.awt.Color;
import java.io.IOException;

/**
 * Class that represents shadow effect.
 *
 */
public class Shadow {

    /**
     * Predefined empty shadow.
     */
    public static final Shadow NO_EFFECT = new Shadow(ShadowType.NONE, SchemeUtils.Colors.BLACK, 0, 0, 0, 0, 0);

    /**
     * Defines shadow types.
     */
    public enum ShadowType {
        /**
         * Shadow disabled (0).
         */
        NONE(0),

        /**
         * Shadow appears outside the object (1).
         */
        OUTER(1),

        /**
         * Shadow appears inside the shape and around its edge (2).
         */
        INNER(2),

        /**
         * Shows the shadow "behind" the object (3).
         */
        PERSPECTIVE(3);

        private final int value;

        private ShadowType(int value) {
            this.value = value;
        }

        int value() {
            return this.value;
        }

        /**
         * Unknown stored values fall back to NONE, which disables the shadow in isEnabled().
         */
        static ShadowType fromValue(int value) {
            for (ShadowType item : ShadowType.values()) {
                if (item.value == value) {
                    return item;
                }
            }
            return NONE;
        }
    }

    /**
     * Defines predefined position of shadow in perspective rendering.
     */
    public enum PerspectivePosition {
        /**
         * None position(-1). A shadow with this position does not write it.
         */
        NONE(-1),

        /**
         * Behind the object and to the left(0).
         */
        BEHIND_LEFT(0),

        /**
         * Behind the object and to the right(1).
         */
        BEHIND_RIGHT(1),

        /**
         * Below the object(2).
         */
        BELOW(2),

        /**
         * In front of the object and to the left(3).
         */
        FRONT_LEFT(3),

        /**
         * In front of the object and to the right(4).
         */
        FRONT_RIGHT(4);

        private final int value;

        private PerspectivePosition(int value) {
            this.value = value;
        }

        int value() {
            return this.value;
        }

        /**
         * Unknown stored values fall back to NONE, the position that is never written.
         */
        static PerspectivePosition fromValue(int value) {
            for (PerspectivePosition item : PerspectivePosition.values()) {
                if (item.value == value) {
                    return item;
                }
            }
            return NONE;
        }

        /**
         * Determines angle for shadow by its position.
         */
        public static double determineAngleByPosition(PerspectivePosition position) {
            // Each returned angle maps back to the same position through determinePositionByAngle.
            // For example, 130 gives FRONT_RIGHT and 230 gives FRONT_LEFT. NONE gives 0, which
            // would map back to BEHIND_RIGHT.
            switch (position) {
                case BEHIND_RIGHT: {
                    return 45;
                }
                case FRONT_RIGHT: {
                    return 130;
                }
                case BELOW: {
                    return 180;
                }
                case FRONT_LEFT: {
                    return 230;
                }
                case BEHIND_LEFT: {
                    return 315;
                }
                case NONE:
                default: {
                    return 0;
                }
            }
        }

        /**
         * The angle is rounded to whole degrees, and negative angles are shifted by one turn only.
         * For example, -30 becomes 330, giving BEHIND_LEFT. However, -400 becomes -40, which stays
         * at or below 90 and gives BEHIND_RIGHT. Angles above 360 are not reduced, so 400 gives
         * BEHIND_LEFT.
         */
        static PerspectivePosition determinePositionByAngle(double angle) {
            int normalizedAngle = (int) Math.round(angle);
            if (normalizedAngle < 0) {
                normalizedAngle = normalizedAngle + 360;
            }
            // The BELOW band is tested first, so angles 170 to 180 give BELOW rather than
            // FRONT_RIGHT, and 181 to 190 give BELOW rather than FRONT_LEFT.
            if (normalizedAngle >= 170 && normalizedAngle <= 190) {
                return BELOW;
            }
            if (normalizedAngle <= 90) {
                return BEHIND_RIGHT;
            } else if (normalizedAngle <= 180) {
                return FRONT_RIGHT;
            } else if (normalizedAngle <= 270) {
                return FRONT_LEFT;
            } else {
                return BEHIND_LEFT;
            }
        }
    }

    /**
     * Creates {@link Shadow} instance.
     */
    public static Shadow createShadow() {
        return new Shadow(ShadowType.NONE, Color.BLACK, 0, 0, 0, 0, 0);
    }

    /**
     * Creates outer {@link Shadow} instance.
     *
     * @param color color of shadow.
     * @param transparency transparency [0;100] %.
     * @param size size.
     * @param blurSize blur size.
     * @param angle angle.
     * @param offset offset.
     */
    public static Shadow createOuterShadow(Color color, int transparency, int size, double blurSize, double angle,
            double offset) {
        return new Shadow(ShadowType.OUTER, color, transparency, size, blurSize, angle, offset);
    }

    /**
     * Creates inner {@link Shadow} instance.
     *
     * @param color color of shadow.
     * @param transparency transparency [0;100] %.
     * @param blurSize blur size.
     * @param angle angle.
     * @param offset offset.
     */
    public static Shadow createInnerShadow(Color color, int transparency, double blurSize, double angle,
            double offset) {
        // Inner shadows always have size 0, so tag 8 is never written for them.
        return new Shadow(ShadowType.INNER, color, transparency, 0, blurSize, angle, offset);
    }

    /**
     * Creates perspective {@link Shadow} instance.
     *
     * @param color color of shadow.
     * @param transparency transparency [0;100] %.
     * @param size size.
     * @param blurSize blur size.
     * @param angle angle.
     * @param offset offset.
     * @param obliqueAngle oblique angle, determines the perspective position.
     */
    public static Shadow createPerspectiveShadow(Color color, int transparency, int size, double blurSize, double angle,
            double offset, double obliqueAngle) {
        return new Shadow(ShadowType.PERSPECTIVE, color, transparency, size, blurSize, angle, offset, obliqueAngle);
    }

    /**
     * Gets the information about the shadow style.
     *
     * @return {@code true} if it is outer shadow, {@code false} otherwise.
     */
    public boolean isOuter() {
        return type == ShadowType.OUTER;
    }

    /**
     * Gets the information about the shadow style.
     *
     * @return {@code true} if it is inner shadow, {@code false} otherwise.
     */
    public boolean isInner() {
        return type == ShadowType.INNER;
    }

    public boolean isPerspective() {
        return type == ShadowType.PERSPECTIVE;
    }

    /**
     * Gets the color of the shadow.
     */
    public Color getColor() {
        return color;
    }

    /**
     * Gets the transparency.
     *
     * @return transparency [0;100] %.
     */
    public int getTransparency() {
        return transparency;
    }

    /**
     * Gets the size.
     *
     * @return size.
     */
    public int getSize() {
        return size;
    }

    /**
     * Gets the blur size.
     *
     * @return blur size.
     */
    public double getBlurSize() {
        return blurSize;
    }

    /**
     * Gets the angle.
     *
     * @return angle.
     */
    public double getAngle() {
        return angle;
    }

    /**
     * Gets the offset.
     *
     * @return offset.
     */
    public double getOffset() {
        return offset;
    }

    /**
     * Gets the shadow settings type.
     *
     */
    public int getType() {
        return type.value();
    }

    /**
     * Gets predefined position of shadow in {@link ShadowType#PERSPECTIVE}
     * rendering.
     */
    public PerspectivePosition getPerspectivePosition() {
        // A position stored for a non-perspective shadow, for example one read from tag 17, is
        // reported as NONE.
        return this.isPerspective() ? this.perspectivePosition : PerspectivePosition.NONE;
    }

    /**
     * Returns whether the shadow is not empty.
     *
     * @return {@code true} if the shadow not empty(type is not NONE, has color,
     * and transparency != 0, size != 0, blurSize != 0, angle != 0 or
     * offset != 0), {@code false} otherwise.
     */
    public boolean isEnabled() {
        // Type must not be NONE and a color must be present, plus at least one non-zero numeric
        // field.
        return this.type != ShadowType.NONE && color != null
                && (transparency != 0 || size != 0 || !SchemeUtils.isEqual(blurSize, 0) || !SchemeUtils.isEqual(angle, 0) || !SchemeUtils.isEqual(offset, 0));
    }

    private ShadowType type;
    private Color color;
    private int transparency;
    private int size;
    private double blurSize;
    private double angle;
    private double offset;
    private PerspectivePosition perspectivePosition;

    /**
     * The oblique angle of 0 matters only for PERSPECTIVE, and within this class that type only
     * reaches the eight-argument constructor.
     */
    private Shadow(ShadowType type, Color color, int transparency, int size, double blurSize, double angle,
            double offset) {
        this(type, color, transparency, size, blurSize, angle, offset, 0.0);
    }

    private Shadow(ShadowType type, Color color, int transparency, int size, double blurSize, double angle,
            double offset, double obliqueAngle) {
        this.type = type;
        this.color = color;
        this.transparency = transparency;
        this.size = size;
        this.blurSize = blurSize;
        this.angle = angle;
        this.offset = offset;
        // The oblique angle is kept only as a derived position. For non-perspective types it is
        // dropped, so tag 17 is not written.
        if (type == ShadowType.PERSPECTIVE) {
            this.perspectivePosition = PerspectivePosition.determinePositionByAngle(obliqueAngle);
        } else {
            this.perspectivePosition = PerspectivePosition.NONE;
        }
    }

    public synchronized void writeTaggedEffects(TaggedWriter writer) throws IOException {
        // Type and color are always written, unlike the optional fields below.
        writer.putInt32(5, type.value());
        SchemeUtils.writeColor(writer, 6, color);
        if (transparency != 0) {
            writer.putInt08(7, (byte) ((transparency / 100.0) * 255));
        }
        if (size != 0) {
            writer.putInt32(8, size);
        }
        // Blur, angle and offset are omitted when zero, whereas Reflection writes a zero blur and
        // offset.
        if (blurSize != 0) {
            writer.putDouble(9, blurSize);
        }
        if (angle != 0) {
            writer.putDouble(10, angle);
        }
        if (offset != 0) {
            writer.putDouble(11, offset);
        }
        // NONE (-1) is never written, so a reader that gets no tag 17 keeps its current position.
        if (perspectivePosition != PerspectivePosition.NONE) {
            writer.putInt32(17, perspectivePosition.value());
        }
    }

    /**
     * Reading tag 5 does not recompute the position; the position comes only from tag 17.
     */
    public void readTag(int tag, TaggedReader reader) throws IOException {
        switch (tag) {
            case 5: {
                type = ShadowType.fromValue(reader.getInt());
                break;
            }
            case 6: {
                color = SchemeParser.parseColor(reader.getInt());
                break;
            }
            case 7: {
                // Reverses the write scaling by reading the byte as unsigned. For example, 255
                // gives 100.
                transparency = (int) Math.round((Byte.toUnsignedInt(reader.getByte()) * 100.0) / 255);
                break;
            }
            case 8: {
                size = reader.getInt();
                break;
            }
            case 9: {
                blurSize = reader.getDouble();
                break;
            }
            case 10: {
                angle = reader.getDouble();
                break;
            }
            case 11: {
                offset = reader.getDouble();
                break;
            }
            case 17: {
                perspectivePosition = PerspectivePosition.fromValue(reader.getInt());
                break;
            }
        }
    }

}
