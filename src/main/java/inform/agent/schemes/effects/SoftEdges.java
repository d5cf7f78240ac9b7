package inform.agent.schemes.effects;

import inform.adt.taggedio.TaggedReader;
import inform.adt.taggedio.TaggedWriter;

import java.io.IOException;

/**
 * Class that represents soft edges effect.
 *
 */
public class SoftEdges {
    /**
     * Predefined empty soft edges.
     */
    public static final SoftEdges NO_EFFECT = new SoftEdges(0.0);

    /**
     * Empty constructor.
     */
    public SoftEdges() {
        // NO-OP
    }

    /**
     * Creates {@link SoftEdges} instance.
     *
     * @param size size.
     */
    public SoftEdges(double size) {
        this.size = size;
    }

    /**
     * Gets the size.
     *
     * @return size.
     */
    public double getSize() {
        return size;
    }

    /**
     * Returns whether the soft edges are not empty.
     *
     * @return {@code true} if the soft edges not empty(size > 0), {@code false}
     * otherwise.
     */
    public boolean isEnabled() {
        return size > 0;
    }

    /**
     * Creates {@link SoftEdges} instance.
     */
    public static SoftEdges createSoftEdges() {
        return new SoftEdges();
    }

    // Members
    private double size;

    public synchronized void writeTaggedEffects(TaggedWriter effectsWriter) throws IOException {
        // Zero is omitted, but a negative size is still written even though isEnabled() reports
        // false for it.
        if (size != 0) {
            effectsWriter.putDouble(15, size);
        }
    }

    public void readTag(int tag, TaggedReader reader) throws IOException {
        // Tag numbers are divided among the effect classes without overlap (1–4, 5–11 and 17,
        // 12–14, 15). Any other tag is ignored here.
        if (tag == 15) {
            size = reader.getDouble();
        }
    }
}
