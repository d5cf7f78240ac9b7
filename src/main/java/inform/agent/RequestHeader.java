package inform.agent;

import inform.adt.taggedio.TaggedReader;
import inform.agent.net.Client;
import inform.common.Empty;

import java.io.IOException;

/**
 * Заголовок запроса клиента: данные тега ClientProtocol.tagRequestHeader (формат в README, "Wire protocol").
 */
public class RequestHeader {
    public static final int TAG_TYPE = 1;
    public static final int TAG_ATTR1 = 2;
    public static final int TAG_ATTR2 = 3;
    public static final int TAG_DATA = 4;
    public static final int TAG_ID = 5;
    public static final int TAG_OPTIONS = 6;

    /** клиент, приславший запрос */
    public final Client client;
    /** код запроса (inform.common.RequestTypes) */
    public final int type;
    /** идентификатор запроса, выбранный клиентом; им помечаются ответы */
    public final int id;
    /** узел запроса (ATTR1) */
    public final double nodeId;
    public final double attr2;
    /** ClientProtocol.optNoContent, optChuncked, optResultInfo */
    public final int options;
    /** содержимое запроса (DATA) */
    public final byte[] content;

    public RequestHeader(Client client, byte[] header) throws IOException {
        int type = 0, id = 0, options = 0;
        double nodeId = 0, attr2 = 0;
        byte[] content = Empty.byteArray;
        TaggedReader in = new TaggedReader(header);
        while (in.next()) {
            switch (in.getCurrentTag()) {
                case TAG_TYPE: type = in.getInt(); break;
                case TAG_ATTR1: nodeId = readNumber(in); break;
                case TAG_ATTR2: attr2 = readNumber(in); break;
                case TAG_DATA: content = in.getRaw(); break;
                case TAG_ID: id = in.getInt(); break;
                case TAG_OPTIONS: options = in.getInt(); break;
            }
        }
        this.client = client;
        this.type = type;
        this.id = id;
        this.nodeId = nodeId;
        this.attr2 = attr2;
        this.options = options;
        this.content = content;
    }

    // атрибут - Integer64 (4 или 8 байт целого) или Double; целое отличается размером тега
    private static double readNumber(TaggedReader in) throws IOException {
        return in.getCurrentTagSize() == 4 ? in.getInt() : in.getDouble();
    }
}
