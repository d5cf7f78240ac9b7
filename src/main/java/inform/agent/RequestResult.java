package inform.agent;

import inform.adt.taggedio.ByteArrayOutputStream;
import inform.adt.taggedio.TaggedWriter;

import java.io.IOException;

/**
 * Буфер ответа запроса: данные пишутся в getWriter() и уходят клиенту частями (sendChunk)
 * и последней частью вместе с концом ответа (sendResult).
 */
public class RequestResult {
    private final Request request;
    private final ByteArrayOutputStream buffer;
    private final TaggedWriter writer;

    public RequestResult(Request request) {
        this(request, 1024);
    }

    public RequestResult(Request request, int initialSize) {
        this.request = request;
        buffer = new ByteArrayOutputStream(initialSize);
        writer = new TaggedWriter(buffer);
    }

    public TaggedWriter getWriter() {
        return writer;
    }

    /** Отправить накопленное частью ответа. */
    public void sendChunk() throws IOException {
        writer.flush();
        if (buffer.size() == 0)
            return;
        request.sendChunk(buffer.internalBuffer(), buffer.size());
        buffer.reset();
    }

    /** Отправить накопленное, если его не меньше size байт. */
    public void sendChunk(int size) throws IOException {
        writer.flush();
        if (buffer.size() >= size)
            sendChunk();
    }

    /** Отправить остаток и завершить ответ. */
    public void sendResult() throws IOException {
        writer.flush();
        request.sendResult(buffer.internalBuffer(), buffer.size());
        buffer.reset();
    }
}
