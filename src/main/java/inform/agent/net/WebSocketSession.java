/*
 * Handles a client connection over Netty by upgrading the first HTTP request to WebSocket. After
 * that, the payload of each binary or continuation frame goes to the inherited received method,
 * and each outgoing buffer is sent as one binary frame. The handshaker field holds the upgrade
 * state, so frames are expected only after a successful handshake; pings are answered with pongs
 * and close frames are completed by the handshaker.
 */
package inform.agent.net;

import org.jboss.netty.buffer.ChannelBuffers;
import org.jboss.netty.channel.ChannelFuture;
import org.jboss.netty.channel.ChannelFutureListener;
import org.jboss.netty.channel.ChannelHandlerContext;
import org.jboss.netty.channel.MessageEvent;
import org.jboss.netty.handler.codec.http.DefaultHttpResponse;
import org.jboss.netty.handler.codec.http.HttpHeaders;
import org.jboss.netty.handler.codec.http.HttpRequest;
import org.jboss.netty.handler.codec.http.HttpResponse;
import org.jboss.netty.handler.codec.http.HttpResponseStatus;
import org.jboss.netty.handler.codec.http.HttpVersion;
import org.jboss.netty.handler.codec.http.websocketx.BinaryWebSocketFrame;
import org.jboss.netty.handler.codec.http.websocketx.CloseWebSocketFrame;
import org.jboss.netty.handler.codec.http.websocketx.ContinuationWebSocketFrame;
import org.jboss.netty.handler.codec.http.websocketx.PingWebSocketFrame;
import org.jboss.netty.handler.codec.http.websocketx.PongWebSocketFrame;
import org.jboss.netty.handler.codec.http.websocketx.WebSocketServerHandshaker;
import org.jboss.netty.handler.codec.http.websocketx.WebSocketServerHandshakerFactory;

import java.nio.charset.StandardCharsets;

/**
 * Соединение клиента по WebSocket на порту клиентов: тот же поток тегов, что и по TCP,
 * в двоичных кадрах WebSocket. Прочие HTTP-запросы получают ответ 400.
 */
public class WebSocketSession extends ClientSession {
    /**
     * Largest frame payload given to the handshaker factory: 64 × 1024 × 1024 = 67,108,864 bytes.
     */
    private static final long MAX_FRAME_SIZE = 64L * 1024 * 1024;

    /**
     * Null until a handshake succeeds; non-null marks the session as upgraded, so a later HTTP
     * request is answered with 400.
     */
    private WebSocketServerHandshaker handshaker;
    /** заголовок Origin запроса WebSocket (источник JWT при входе) */
    String origin;

    @Override
    protected ChannelFuture write(byte[] data) {
        return channel.write(new BinaryWebSocketFrame(ChannelBuffers.wrappedBuffer(data)));
    }

    @Override
    public void messageReceived(ChannelHandlerContext ctx, MessageEvent e) throws Exception {
        Object message = e.getMessage();
        // Text frames and any other message type match no branch and are dropped without reply; a
        // close frame arriving before the handshake is dropped too.
        if (message instanceof HttpRequest)
            handshake((HttpRequest) message);
        else if (message instanceof BinaryWebSocketFrame)
            received(((BinaryWebSocketFrame) message).getBinaryData());
        else if (message instanceof ContinuationWebSocketFrame)
            received(((ContinuationWebSocketFrame) message).getBinaryData());
        else if (message instanceof PingWebSocketFrame)
            channel.write(new PongWebSocketFrame(((PingWebSocketFrame) message).getBinaryData()));
        else if (message instanceof CloseWebSocketFrame && handshaker != null)
            handshaker.close(channel, (CloseWebSocketFrame) message);
    }

    private void handshake(HttpRequest request) {
        // A missing Upgrade header gives null, which equalsIgnoreCase treats as a mismatch, so
        // plain HTTP requests also get 400.
        if (handshaker != null || !"websocket".equalsIgnoreCase(request.headers().get(HttpHeaders.Names.UPGRADE))) {
            HttpResponse response = new DefaultHttpResponse(HttpVersion.HTTP_1_1, HttpResponseStatus.BAD_REQUEST);
            response.setContent(ChannelBuffers.copiedBuffer("WebSocket only", StandardCharsets.UTF_8));
            HttpHeaders.setContentLength(response, response.getContent().readableBytes());
            // The listener closes the channel once the 400 response has been written.
            channel.write(response).addListener(ChannelFutureListener.CLOSE);
            return;
        }
        origin = request.headers().get(HttpHeaders.Names.ORIGIN);
        String location = "ws://" + request.headers().get(HttpHeaders.Names.HOST) + request.getUri();
        // No subprotocols are offered and extensions are not allowed.
        WebSocketServerHandshakerFactory factory = new WebSocketServerHandshakerFactory(location, null, false, MAX_FRAME_SIZE);
        handshaker = factory.newHandshaker(request);
        // newHandshaker returns null for an unsupported WebSocket version; handshaker then stays
        // null, so the client may retry with another HTTP request.
        if (handshaker == null)
            factory.sendUnsupportedWebSocketVersionResponse(channel);
        else
            handshaker.handshake(channel, request);
    }
}
