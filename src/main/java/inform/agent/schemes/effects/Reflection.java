package inform.agent.schemes.effects;

import inform.adt.taggedio.TaggedReader;
import inform.adt.taggedio.TaggedWriter;
import inform.agent.schemes.SchemeUtils;

import java.io.IOException;

/**
 * Class that represents reflection effect.
 *
 */
public class Reflection {
    /**
     * Predefined empty reflection.
     */
    public static final Reflection NO_EFFECT = new Reflection(0, 0, 0, 0);

    /**
     * No-arg constructor.
     */
    public Reflection() {
        // NO-OP
    }

    /**
     * Creates {@link Reflection} instance.
     *
     * @param transparency transparency [0;100] %.
     * @param size size.
     * @param blurSize blur size.
     * @param offset offset.
     */
    public Reflection(int transparency, int size, double blurSize, double offset) {
        this.transparency = transparency;
        this.size = size;
        this.blurSize = blurSize;
        this.offset = offset;
    }

    /**
     * Creates {@link Reflection} instance.
     */
    public static Reflection createReflection() {
        return new Reflection();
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
     * Gets the offset.
     *
     * @return offset.
     */
    public double getOffset() {
        return offset;
    }

    /**
     * Returns whether the reflection is not empty(transparency != 0, size != 0,
     * blurSize != 0 or offset != 0).
     *
     * @return {@code true} if the reflection not empty, {@code false}
     * otherwise.
     */
    public boolean isEnabled() {
        // Any single non-zero field enables the reflection. Unlike Glow, no color is involved.
        return transparency != 0 || size != 0 || !SchemeUtils.isEqual(blurSize, 0) || !SchemeUtils.isEqual(offset, 0);
    }

    private int transparency;
    private int size;
    private double blurSize;
    private double offset;

    public synchronized void writeTaggedEffects(TaggedWriter writer) throws IOException {
        if (transparency != 0) {
            // Same percent-to-byte scaling as the other effects. For example, 100 gives 255, which
            // is stored as byte -1 and read back unsigned as 255, then 100.
            writer.putInt08(1, (byte) ((transparency / 100.0) * 255));
        }
        if (size != 0) {
            writer.putInt32(2, size);
        }
        // Blur and offset are written even when zero. Negative values are skipped, so a reader
        // leaves those fields at their prior value.
        if (blurSize >= 0.0) {
            writer.putDouble(3, blurSize);
        }
        if (offset >= 0.0) {
            writer.putDouble(4, offset);
        }
    }

    /**
     * Unknown tags are ignored, and a field whose tag is absent keeps its current value.
     */
    public void readTag(int tag, TaggedReader reader) throws IOException {
        switch (tag) {
            case 1: {
                transparency = (int) Math.round((Byte.toUnsignedInt(reader.getByte()) * 100.0) / 255);
                break;
            }
            case 2: {
                size = reader.getInt();
                break;
            }
            case 3: {
                blurSize = reader.getDouble();
                break;
            }
            case 4: {
                offset = reader.getDouble();
                break;
            }
        }
    }
}
