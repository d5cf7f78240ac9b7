package inform.agent.schemes.effects;

import inform.adt.taggedio.TaggedReader;
import inform.adt.taggedio.TaggedWriter;
import inform.agent.schemes.SchemeParser;
import inform.agent.schemes.SchemeUtils;

import java.awt.Color;
import java.io.IOException;
import java.util.Objects;

/**
 * Class that represents glow effect.
 *
 */
public class Glow {

    /**
     * Predefined empty glow.
     */
    public static Glow NO_EFFECT = new Glow(SchemeUtils.Colors.NONE, 0, 0);

    /**
     * Creates {@link Glow} instance.
     *
     * @param color color of the glow.
     * @param size glow size.
     * @param transparency transparency [0;100] %.
     */
    public Glow(Color color, double size, int transparency) {
        // Color must not be null. NO_EFFECT uses the NONE color rather than null.
        this.color = Objects.requireNonNull(color);
        this.size = size;
        this.transparency = transparency;
    }

    /**
     * No-arg constructor
     */
    public Glow() {
        // NO-OP
    }

    /**
     * Creates {@link Glow} instance.
     */
    public static Glow createGlow() {
        return new Glow();
    }

    /**
     * Returns whether the glow is not empty.
     *
     * @return {@code true} if the glow not empty(has color,
     * <code>size > 0</code> or <code>transparency > 0</code>), {@code false}
     * otherwise.
     */
    public boolean isEnabled() {
        // Color alone is not enough; size or transparency must also be positive.
        return color != null && (size > 0 || transparency > 0);
    }

    /**
     * Gets the color of the glow.
     */
    public Color getColor() {
        return color;
    }

    /**
     * Gets the size of the glow.
     *
     * @return glow size.
     */
    public double getSize() {
        return size;
    }

    /**
     * Gets the transparency.
     *
     * @return transparency [0;100] %.
     */
    public int getTransparency() {
        return transparency;
    }

    private Color color;
    private double size;
    private int transparency;

    public synchronized void writeTaggedEffects(TaggedWriter writer) throws IOException {
        // The NONE color is not written. Color must already be set here, because equals is called
        // on it.
        if (!color.equals(SchemeUtils.Colors.NONE)) {
            SchemeUtils.writeColor(writer, 12, color);
        }
        // A size of zero is still written; only negative sizes are omitted.
        if (size >= 0.0) {
            writer.putDouble(13, size);
        }
        if (transparency != 0) {
            // Percent is scaled to 0..255 and truncated. For example, 50 gives 127.5, stored as
            // 127. The byte cast stores values above 127 as negatives.
            writer.putInt08(14, (byte) ((transparency / 100.0) * 255));
        }
    }

    public void readTag(int tag, TaggedReader reader) throws IOException {
        switch (tag) {
            case 12: {
                color = SchemeParser.parseColor(reader.getInt());
                break;
            }
            case 13: {
                size = reader.getDouble();
                break;
            }
            case 14: {
                // Reverses the write scaling, reading the byte as unsigned. For example, 127 * 100
                // / 255 = 49.8, which rounds to 50.
                transparency = (int) Math.round((Byte.toUnsignedInt(reader.getByte()) * 100.0) / 255);
                break;
            }
        }
    }

}
