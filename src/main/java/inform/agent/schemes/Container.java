/*
 * Serializes a container block by writing the inherited block data into a separate buffer and
 * storing it as one nested record under tag 3. The container's own tags follow, so a reader meets
 * the block data before the list flag, the ordering ids and the headings.
 */
package inform.agent.schemes;

import inform.adt.LittleEndian;
import inform.adt.taggedio.ByteArrayOutputStream;
import inform.adt.taggedio.TaggedWriter;

import java.io.IOException;
import java.util.ArrayList;

/**
 * Контейнер: блок с рамкой и заголовками, объекты которого лежат на схеме отдельно и ссылаются
 * на него (ContainerID). AsList - объекты выстраиваются списком в порядке OrderRelationshipIds.
 */
public class Container extends GraphicBlock {
    private static final int TAG_AS_LIST = 60;
    private static final int TAG_ORDER_IDS = 61;
    private static final int TAG_HEADING = 62;

    /** Заголовок контейнера: блок id у края edge (0 - левый, 3 - верхний). */
    public static class HeadingContainer {
        public double id = 0;
        public int edge = 0;
    }

    protected boolean AsList = false;
    protected final ArrayList<Double> OrderRelationshipIds = new ArrayList<>();
    protected ArrayList<HeadingContainer> Headings = null;

    @Override
    public int shapeType() {
        return 232;
    }

    @Override
    public synchronized void writeTaggedData(TaggedWriter writer, boolean clipboard, boolean simult) throws IOException {
        if (writer == null) {
            return;
        }
        ByteArrayOutputStream os = new ByteArrayOutputStream();
        TaggedWriter subWriter = new TaggedWriter(os);
        super.writeTaggedData(subWriter, clipboard, simult);
        subWriter.flush();
        writer.putRaw(3, os);
        // The list flag is stored only when set, so a missing tag has to be read as false.
        if (AsList) {
            writer.putBool(TAG_AS_LIST, true);
        }
        // The ids are packed in list order into one raw record of doubles, and an empty list
        // writes no record at all.
        if (!OrderRelationshipIds.isEmpty()) {
            double[] ids = OrderRelationshipIds.stream().mapToDouble(Double::doubleValue).toArray();
            writer.putRaw(TAG_ORDER_IDS, LittleEndian.doubleArrayToBinary(ids));
        }
        // Each heading becomes its own tag-62 record with the id under nested tag 1 and the edge
        // under tag 2. A null or empty Headings list writes none.
        if (Headings != null) {
            for (HeadingContainer h : Headings) {
                ByteArrayOutputStream hos = new ByteArrayOutputStream();
                TaggedWriter w = new TaggedWriter(hos);
                w.putDouble(1, h.id);
                w.putInt32(2, h.edge);
                w.flush();
                writer.putRaw(TAG_HEADING, hos);
            }
        }
    }
}
