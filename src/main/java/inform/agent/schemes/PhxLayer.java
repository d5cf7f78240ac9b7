/*
 * Adds layer state to a graphic block: visibility, selectability, a cosmetic flag and the owning
 * page. Visibility can be overridden per configuration, and the layer fields are written after the
 * nested block record.
 */
package inform.agent.schemes;

import inform.adt.taggedio.ByteArrayOutputStream;
import inform.adt.taggedio.TaggedWriter;

import java.io.IOException;
import java.util.Map;

/**
 * Слой схемы: видимость, доступность для выбора, косметический слой (не печатается)
 * и страница, которой принадлежит слой (0 - первая страница).
 */
public class PhxLayer extends GraphicBlock {
    private static final int TAG_VISIBLE = 100;
    private static final int TAG_SELECTABLE = 101;
    private static final int TAG_COSMETIC = 102;
    private static final int TAG_PAGE_ID = 103;

    protected boolean Visible = true;
    protected boolean Selectable = true;
    protected boolean Cosmetic = false;
    protected double PageId = 0;

    @Override
    public int shapeType() {
        return SchemeObjectsTypes.LAYER;
    }

    /** Видимость слоя в конфигурации слоев (идентификатор слоя - видим); без записи - своя видимость. */
    public boolean getConfigVisible(Map<Double, Boolean> layersConfig) {
        // An entry for this layer's ID in the config wins over the stored flag. A null map or a
        // missing entry falls back to Visible, so {ID: false} hides a layer whose Visible is true.
        Boolean visible = layersConfig == null ? null : layersConfig.get(ID);
        return visible != null ? visible : Visible;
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
        // Visible and Selectable are always written. Cosmetic is written only when true and PageId
        // only when nonzero, so a missing tag means false or the first page.
        writer.putBool(TAG_VISIBLE, Visible);
        writer.putBool(TAG_SELECTABLE, Selectable);
        if (Cosmetic) {
            writer.putBool(TAG_COSMETIC, true);
        }
        if (PageId != 0) {
            writer.putDouble(TAG_PAGE_ID, PageId);
        }
    }
}
