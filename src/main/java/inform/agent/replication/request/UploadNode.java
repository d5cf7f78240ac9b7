package inform.agent.replication.request;

import inform.adt.taggedio.TaggedReader;
import inform.agent.Request;
import inform.agent.RequestDuration;
import inform.agent.RequestHeader;

import java.io.ByteArrayInputStream;
import java.util.zip.InflaterInputStream;

/**
 * Загрузка набора узла (rqUploadNode): атрибуты, содержимое и данные таблицы узла запроса.
 * Данные таблицы могут идти порциями (тег 17 содержимого): каждая порция - сжатый (deflate) поток данных TableDataIO.
 */
public class UploadNode extends Request {
    private UploadNodeSet nodeSet;

    public UploadNode(RequestHeader rq) {
        super(rq, RequestDuration.COMPLEX);
    }

    @Override
    public void execute() throws Throwable {
        nodeSet = new UploadNodeSet(ssContext, this);
        UploadNodeSet.uploadNode(getTranslatedNodeID(), nodeSet, ssContext, this, createRequestContentReader());
        sendResult();
    }

    @Override
    protected void processInputChunk(byte[] chunk) throws Throwable {
        nodeSet.upload(new TaggedReader(new InflaterInputStream(new ByteArrayInputStream(chunk))));
    }

    /** Сжатый блок данных таблицы из содержимого запроса (тег 11). */
    public void proxyProcessInputChunk(byte[] chunk) throws Throwable {
        processInputChunk(chunk);
    }

    /** Принять порции данных таблицы, если запрос их ждёт. */
    public void proxyProcessChunkedInput() throws Throwable {
        processChunkedInput();
    }
}
