/*
 * Builds the binary record of one scheme object as a tagged stream. The constructor fixes the id
 * and type, and the setters fill in the optional fields. asBinary then writes the fields in tag
 * order from 1 to 7. Id, type and order are always written. Author, time and revision are written
 * only when they are non-zero, and params only when the caller asks for them.
 */
package inform.agent.schemes;

import inform.adt.taggedio.ByteArrayOutputStream;
import inform.adt.taggedio.TaggedWriter;

import java.io.IOException;

/**
 * Запись объекта схемы: идентификатор, тип, порядок, автор и время изменения, ревизия
 * и параметры объекта (теговый поток, который пишет сам объект).
 */
public class SchemeObject {
    static final int TAG_ID = 1;
    static final int TAG_TYPE = 2;
    static final int TAG_ORDER = 3;
    static final int TAG_LAST_MOD_USER = 4;
    static final int TAG_LAST_MOD_TIME = 5;
    static final int TAG_REVISION = 6;
    static final int TAG_PARAMS = 7;

    private final double id;
    private final int type;
    private int order;
    private double lastModUser;
    private double lastModTime;
    private int revision;
    private byte[] params;

    public SchemeObject(double id, int type) {
        this.id = id;
        this.type = type;
    }

    public double getId() {
        return id;
    }

    public void setParams(byte[] params) {
        this.params = params;
    }

    public void setOrder(int order) {
        this.order = order;
    }

    public void setLastModUser(double userId) {
        lastModUser = userId;
    }

    public void setLastModTime(double time) {
        lastModTime = time;
    }

    public void setRevision(int revision) {
        this.revision = revision;
    }

    /** Запись объекта; параметры пишутся, если withParams. */
    byte[] asBinary(boolean withParams) throws IOException {
        // Each call creates a fresh buffer, so repeated calls return separate arrays that reflect
        // the field values at that moment.
        ByteArrayOutputStream os = new ByteArrayOutputStream();
        TaggedWriter writer = new TaggedWriter(os);
        writer.putDouble(TAG_ID, id);
        writer.putInt32(TAG_TYPE, type);
        writer.putInt32(TAG_ORDER, order);
        // A zero author, time or revision counts as unset and is left out, so an object with
        // default values carries only id, type and order.
        if (lastModUser != 0) {
            writer.putDouble(TAG_LAST_MOD_USER, lastModUser);
        }
        if (lastModTime != 0) {
            writer.putDouble(TAG_LAST_MOD_TIME, lastModTime);
        }
        if (revision != 0) {
            writer.putInt32(TAG_REVISION, revision);
        }
        // Params are left out when withParams is false, when they are null, or when the array is
        // empty; an empty array is treated like null.
        if (withParams && params != null && params.length > 0) {
            writer.putRaw(TAG_PARAMS, params);
        }
        // Flush so that everything the writer holds reaches os before the bytes are taken from it.
        writer.flush();
        return os.toByteArray();
    }
}
