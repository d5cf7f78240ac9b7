/*
 * Base for a client request: a subclass supplies execute, and run drives it on the executing
 * thread. run installs the request and the client's overridden nodes as thread-local log context,
 * then sends an empty result if execute sent none, or an error frame if it threw. Replies go out
 * through the client as frames built by Frame with the request id first; headerSent and resultSent
 * keep the order header, content, end marker and turn later results into logged no-ops. Input
 * chunks from the connection thread pass through a blocking queue that processChunkedInput drains.
 * cancel, idle and the queue's end marker let another thread stop the request at its next
 * cancellation point.
 */
package inform.agent;

import inform.adt.InformException;
import inform.adt.TimeZoneHost;
import inform.adt.taggedio.ByteArrayOutputStream;
import inform.adt.taggedio.TaggedReader;
import inform.adt.taggedio.TaggedWriter;
import inform.agent.db.connect.ConnectionManager;
import inform.agent.db.connect.DatabaseDescriptor;
import inform.agent.mtd.AccessMask;
import inform.agent.mtd.MtdEngine;
import inform.agent.mtd.nodes.BasicNode;
import inform.agent.mtd.nodes.CompositeNodeHashTable;
import inform.agent.mtd.nodes.Node;
import inform.agent.mtd.nodes.OverriddenNodeHashTable;
import inform.agent.net.Client;
import inform.agent.net.ClientProtocol;
import inform.agent.net.ClientSession;
import inform.agent.net.Security;
import inform.agent.scripts.SSContext;

import java.io.IOException;
import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.TimeUnit;

/**
 * Запрос клиента. Выполняется в потоке RequestExecutor: execute(), затем, если ответ не отправлен,
 * отправляется пустой результат; исключение отправляется клиенту как ошибка (ResultError).
 * <p>Ответ: ResultHeader, затем части Content (и ResultInfo), затем EndOfResult; или ResultError.
 * Каждая посылка - тег ClientProtocol с вложенными тегами, первым из которых идёт id запроса
 * (формат в README, "Wire protocol").</p>
 */
public abstract class Request implements ServerSideHost, TimeZoneHost, LogContext {
    // вложенные теги посылок ответа (теги заголовка запроса - в RequestHeader)
    public static final int TAG_ERROR_MESSAGE = 7;
    public static final int TAG_ERROR_DETAIL = 8;
    public static final int TAG_STATE_TEXT = 9;
    public static final int TAG_STATE_LOG = 10;
    public static final int TAG_STATE_PROGRESS_MIN = 11;
    public static final int TAG_STATE_PROGRESS_MAX = 12;
    public static final int TAG_STATE_PROGRESS_POSITION = 13;
    public static final int TAG_INFO = 14;

    /** конец входных порций (ChunkedDataEnd) */
    private static final byte[] END_OF_INPUT = new byte[0];

    protected final RequestHeader rq;
    protected final SSContext ssContext = Core.defaultContext;

    private final RequestDuration duration;
    private final Client client;
    /**
     * The connection thread fills this and the request thread drains it; END_OF_INPUT is matched
     * by identity, so an empty chunk from the client stays a normal chunk.
     */
    private final LinkedBlockingQueue<byte[]> input = new LinkedBlockingQueue<>();
    private boolean chunkedInput;
    private boolean inputEnded;
    private boolean headerSent;
    private boolean resultSent;
    /**
     * Volatile because cancel, getThread and getRunningTime may run on threads other than the one
     * executing the request.
     */
    private volatile boolean cancelled;
    private volatile Thread thread;
    private long startTime;
    /**
     * Added up by standing() in nanoseconds and reported only in the slow-request warning, divided
     * down to milliseconds.
     */
    private long standingNanos;

    public Request(RequestHeader rq, RequestDuration duration) {
        this.rq = rq;
        this.duration = duration;
        this.client = rq.client;
        // With optChuncked set in the header, processChunkedInput is on from the start; otherwise
        // a subclass must call setChunkedInput.
        if ((rq.options & ClientProtocol.optChuncked) != 0)
            chunkedInput = true;
    }

    public abstract void execute() throws Throwable;

    // ---------------------------------------------------------------- выполнение

    /** Выполнить запрос и отправить ответ; вызывается RequestExecutor. */
    public void run() {
        // A non-null thread marks the request as running for getRunningTime and getThread.
        thread = Thread.currentThread();
        startTime = System.currentTimeMillis();
        // The previous context is restored in finally rather than removed.
        LogContext previousContext = LogContext.CURRENT.get();
        LogContext.CURRENT.set(this);
        OverriddenNodeHashTable overridden = client.getOverriddenNodes();
        // The overridden nodes get a fresh CompositeNodeHashTable for each run; without them
        // OVERRIDDEN_NODES stays unset for this run.
        if (overridden != null)
            LogContext.OVERRIDDEN_NODES.set(new CompositeNodeHashTable(overridden));
        try {
            // A request cancelled before it starts fails here with CancelRequestException and
            // execute never runs.
            idle();
            execute();
            // A subclass that replied through sendResult or sendError has set resultSent;
            // otherwise the client gets an empty result.
            if (!resultSent)
                sendResult();
        }
        catch (Throwable e) {
            // Any Throwable, Errors included, becomes an error reply to the client.
            fail(e);
        }
        finally {
            // Runs whatever happened, so no context from this request stays on the thread;
            // requestFinished comes only after thread is cleared.
            LogContext.OVERRIDDEN_NODES.remove();
            LogContext.CURRENT.set(previousContext);
            thread = null;
            client.requestFinished(this);
            // Elapsed wall time includes waits inside execute. With NORMAL, a 61000 ms run exceeds
            // 60000 and logs a warning; COMPLEX never warns because its threshold is 0.
            long time = System.currentTimeMillis() - startTime;
            Core.stat.addRequest(time);
            ClientSession.statistics.addRequest(time);
            if (duration.threshold != 0 && time > duration.threshold)
                Core.logger.warn("Долгое выполнение запроса {} ({} мс, ожидание {} мс)", toLogString(), time, standingNanos / 1000000L);
        }
    }

    private void fail(Throwable e) {
        String message;
        String detail;
        // Cancellation is expected, so it is not logged and carries no detail. InformException is
        // logged as a warning, and anything else as an error with the exception, with its text as
        // the message.
        if (e instanceof CancelRequestException) {
            message = e.getMessage();
            detail = "";
        }
        else if (e instanceof InformException) {
            message = e.getMessage();
            detail = detailOf((InformException) e);
            Core.logger.warn("{}: {}", toLogString(), e.toString());
        }
        else {
            message = e.toString();
            detail = Core.getExceptionDetails(e);
            Core.logger.error(toLogString(), e);
        }
        try {
            // If the error cannot be sent, for example because the connection is gone, only a
            // warning remains and run still finishes its cleanup.
            sendError(message, detail);
        }
        catch (IOException ex) {
            Core.logger.warn("{}: не удалось отправить ошибку: {}", toLogString(), ex.toString());
        }
    }

    // подробности InformException: toString() без заголовка "класс: сообщение"
    private static String detailOf(InformException e) {
        // For class C with message m, a toString of "C: m\nmore" yields "more"; any toString that
        // does not start with that head and a newline yields an empty detail.
        String head = e.getClass().getName() + ": " + e.getMessage();
        String text = e.toString();
        return text.startsWith(head + "\n") ? text.substring(head.length() + 1) : "";
    }

    /** Отменить запрос (CancelRequest клиента или закрытие соединения): следующий idle() бросит CancelRequestException. */
    public void cancel() {
        // The end marker wakes processChunkedInput from poll at once, and the idle() after it then
        // throws instead of waiting up to a second.
        cancelled = true;
        input.offer(END_OF_INPUT);
    }

    public int getRequestId() {
        return rq.id;
    }

    // ---------------------------------------------------------------- входные данные

    public TaggedReader createRequestContentReader() {
        return new TaggedReader(rq.content);
    }

    public byte[] getRequestContent() {
        return rq.content;
    }

    /** Запрос получает от клиента порции данных (ChunkedData) до endInputChunk() или ChunkedDataEnd. */
    public void setChunkedInput() {
        chunkedInput = true;
    }

    /** Порция данных клиента для этого запроса (из потока соединения). */
    public void addInputChunk(byte[] chunk) {
        input.offer(chunk);
    }

    /** Клиент закончил передачу порций (из потока соединения). */
    public void endInput() {
        input.offer(END_OF_INPUT);
    }

    /** Передаёт порции клиента в processInputChunk, пока запрос не вызовет endInputChunk() или клиент не закончит передачу. */
    protected void processChunkedInput() throws Throwable {
        // No-op unless chunked input was requested by the header or setChunkedInput.
        if (!chunkedInput)
            return;
        while (!inputEnded) {
            // The one-second poll bounds how long a cancel goes unnoticed; a null chunk only loops
            // after idle().
            byte[] chunk = input.poll(1, TimeUnit.SECONDS);
            idle();
            if (chunk == null)
                continue;
            if (chunk == END_OF_INPUT)
                break;
            // processInputChunk may call endInputChunk to stop before the client's end marker; any
            // remaining chunks stay queued.
            processInputChunk(chunk);
        }
        // Reset so a second call returns at once.
        chunkedInput = false;
    }

    protected void endInputChunk() {
        inputEnded = true;
    }

    protected void processInputChunk(byte[] chunk) throws Throwable {
        // Default for requests that take no chunked input: the first chunk fails the request.
        throw new InformException("Запрос " + rq.type + " не принимает данные порциями");
    }

    // ---------------------------------------------------------------- ответ

    public void sendChunk(byte[] data, int size) throws IOException {
        // Chunks after the result is complete are dropped silently; the first chunk also sends
        // ResultHeader.
        if (resultSent)
            return;
        sendHeader();
        sendFrame(ClientProtocol.tagContent, RequestHeader.TAG_DATA, data, size);
    }

    @Override
    public void sendResult() throws IOException {
        sendResult(null, 0, null, 0);
    }

    public void sendResult(byte[] content) throws IOException {
        sendResult(null, 0, content, content.length);
    }

    public void sendResult(byte[] content, int size) throws IOException {
        sendResult(null, 0, content, size);
    }

    /** Завершает ответ: информация о результате (ResultInfo, если есть), последняя часть содержимого и EndOfResult. */
    public void sendResult(byte[] info, int infoSize, byte[] content, int size) throws IOException {
        // A second result is only logged, never sent.
        if (resultSent) {
            Core.logger.warn("{}: ответ уже отправлен", toLogString());
            return;
        }
        sendHeader();
        // ResultInfo comes before the last content part, and null arrays or zero sizes send
        // neither; sendResult() sends just ResultHeader (if not yet sent) and EndOfResult.
        if (info != null && infoSize > 0)
            sendFrame(ClientProtocol.tagResultInfo, TAG_INFO, info, infoSize);
        if (content != null && size > 0)
            sendFrame(ClientProtocol.tagContent, RequestHeader.TAG_DATA, content, size);
        // Set before the end marker is written, so if that send fails the resulting exception
        // reaches fail, whose sendError then only logs instead of sending a second reply.
        resultSent = true;
        sendFrame(ClientProtocol.tagEndOfResult, 0, null, 0);
    }

    /** Ответ-ошибка вместо результата. */
    public void sendError(String message, String detail) throws IOException {
        if (resultSent) {
            Core.logger.warn("{}: ответ уже отправлен, ошибка: {}", toLogString(), message);
            return;
        }
        // Set before sending so no second reply can follow; content parts already sent stay sent,
        // and the error frame simply follows them.
        resultSent = true;
        Frame frame = new Frame();
        // Null becomes an empty string, so the frame always carries both tags.
        frame.out.putString(TAG_ERROR_MESSAGE, message == null ? "" : message);
        frame.out.putString(TAG_ERROR_DETAIL, detail == null ? "" : detail);
        frame.send(ClientProtocol.tagResultError);
    }

    private void sendHeader() throws IOException {
        // The header goes out at most once, before the first content, info or end frame.
        if (headerSent)
            return;
        headerSent = true;
        sendFrame(ClientProtocol.tagResultHeader, 0, null, 0);
    }

    // ---------------------------------------------------------------- состояние выполнения

    public void putRequestStateInstruction(String text) throws IOException {
        // Sent exactly like putRequestStateText, under TAG_STATE_TEXT.
        putRequestStateText(text);
    }

    @Override
    public void putRequestStateText(String text) throws IOException {
        putState(TAG_STATE_TEXT, text);
    }

    @Override
    public void putRequestStateLog(String text) throws IOException {
        putState(TAG_STATE_LOG, text);
    }

    public void putRequestStateProgressMin(int value) throws IOException {
        putState(TAG_STATE_PROGRESS_MIN, value);
    }

    public void putRequestStateProgressMax(int value) throws IOException {
        putState(TAG_STATE_PROGRESS_MAX, value);
    }

    public void putRequestStateProgressPosition(int value) throws IOException {
        putState(TAG_STATE_PROGRESS_POSITION, value);
    }

    /**
     * State frames ignore headerSent and resultSent and can go out at any time, even after the
     * result.
     */
    private void putState(int tag, String text) throws IOException {
        Frame frame = new Frame();
        frame.out.putString(tag, text);
        frame.send(ClientProtocol.tagRequestState);
    }

    private void putState(int tag, int value) throws IOException {
        Frame frame = new Frame();
        frame.out.putInt32(tag, value);
        frame.send(ClientProtocol.tagRequestState);
    }

    // ---------------------------------------------------------------- посылки

    // посылка: вложенные теги, первым записан id запроса
    private final class Frame {
        final ByteArrayOutputStream data = new ByteArrayOutputStream();
        final TaggedWriter out = new TaggedWriter(data);

        Frame() throws IOException {
            // Every frame starts with the request id, so the client can match it to its request.
            out.putInt32(RequestHeader.TAG_ID, rq.id);
        }

        void send(int frameTag) throws IOException {
            // Flushed before sending so every tag written to out has reached data.
            out.flush();
            client.send(frameTag, data.internalBuffer(), data.size());
        }
    }

    private void sendFrame(int frameTag, int dataTag, byte[] data, int size) throws IOException {
        Frame frame = new Frame();
        // dataTag 0 gives a frame holding only the id, as used for ResultHeader and EndOfResult.
        if (dataTag != 0)
            frame.out.putRaw(dataTag, data, size);
        frame.send(frameTag);
    }

    // ---------------------------------------------------------------- контекст

    public double getNodeID() {
        return rq.nodeId;
    }

    /** Узел запроса; для узла-ссылки - узел, на который она ссылается. */
    public double getTranslatedNodeID() {
        // Falls back to the request's own node id when the node is unknown or has no ref node.
        Node node = MtdEngine.getNode(rq.nodeId);
        if (node == null)
            return rq.nodeId;
        BasicNode ref = node.getRefNode();
        return ref != null ? ref.getId() : rq.nodeId;
    }

    public double getRootNodeID() {
        return client.getRootNodeId();
    }

    public double getUserID() {
        return client.getUserId();
    }

    public double getSessionID() {
        return client.getSessionId();
    }

    public Client client() {
        return client;
    }

    public Security security() {
        return client.security();
    }

    public VersionInfo getClientVersion() {
        return client.getVersion();
    }

    public SSContext getSSContext() {
        return ssContext;
    }

    /** Смещение часового пояса клиента, с. */
    @Override
    public int getTimeZoneOffset() {
        return client.getTimeZoneOffset();
    }

    public void checkNodeAccess(Node node, int mask, String message) {
        // AccessMask.accessDenied compares the requested mask with the client's mask for the node;
        // the InformException thrown on denial is reported to the client by run.
        if (AccessMask.accessDenied(mask, security().accessMask(node)))
            throw new InformException(message);
    }

    public void checkRequestAccess(Node node, int mask) {
        checkNodeAccess(node, mask, "Недостаточно прав для выполнения запроса");
    }

    /** Точка отмены. */
    public void idle() {
        // Also called from processChunkedInput after each poll, so a cancel takes effect while
        // waiting for chunks.
        if (cancelled)
            throw new CancelRequestException();
    }

    public void standing(long nanos) {
        // Nanoseconds.
        standingNanos += nanos;
    }

    public String toLogString() {
        // Node and user ids go through Core.idstr so they read the same as elsewhere in the log.
        return "rq " + rq.type + " #" + rq.id + " " + getClass().getSimpleName() + " node " + Core.idstr(rq.nodeId)
            + " user " + Core.idstr(client.getUserId());
    }

    @Override
    public void contextMessage(LogContext.Builder b) {
        // Builder adds no separators, so " #" and " user" carry their own spaces; type 12 and id 5
        // give "rq=12 #=5 user=…".
        b.append("rq", rq.type).append(" #", rq.id).append(" user", Core.idstr(client.getUserId()));
    }

    public void personalSessionCreated(ConnectionManager manager) {
        client.personalSessionCreated(manager);
    }

    public void personalSessionClosed(ConnectionManager manager) {
        client.personalSessionClosed(manager);
    }

    /** Персональных учётных данных БД у клиента нет: соединения берутся из общего пула. */
    public DatabaseDescriptor getDBLogin(DatabaseDescriptor db) {
        return null;
    }

    public long getRunningTime() {
        // 0 before run starts and after it ends, because thread is null then.
        return thread == null ? 0 : System.currentTimeMillis() - startTime;
    }

    public Thread getThread() {
        return thread;
    }
}
