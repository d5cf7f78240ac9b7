/*
 * Starts and stops a single embedded Jetty server with a session-enabled root context, and applies
 * the web-session lifetime from the server node. start, stop and applyServerNode are synchronized
 * on the class and guard server and context. serverNodeUpdated stores the descriptor in a volatile
 * field, so a descriptor that arrives before start is applied when start calls applyServerNode.
 * popJwtFromSession reads the context under the same lock, then takes and clears the JWT attribute
 * of one session.
 */
package inform.agent.web;

import inform.agent.Core;
import inform.agent.Ini;
import inform.agent.mtd.nodes.ServerNode;

import javax.servlet.http.HttpSession;

import org.eclipse.jetty.server.Server;
import org.eclipse.jetty.server.ServerConnector;
import org.eclipse.jetty.servlet.ServletContextHandler;
import org.eclipse.jetty.servlet.ServletHolder;

/**
 * Встроенный HTTP-сервер (Jetty) на порту Ini.HttpPort (0 - сервер не запускается), с HTTP-сессиями.
 * Сервлеты: /icons/&lt;размер&gt;/&lt;id&gt; - IconServlet.
 */
public final class HttpServer {
    static final String JWT_SESSION_ATTRIBUTE = "__asmo_encoded_jwt";

    private static Server server;
    private static ServletContextHandler context;
    private static volatile ServerNode.Descriptor serverDescriptor;

    private HttpServer() {
    }

    public static synchronized void start() throws Exception {
        // Repeated calls do nothing while a server exists, and port 0 turns the server off
        // entirely.
        if (Ini.HttpPort == 0 || server != null)
            return;
        Server s = new Server();
        ServerConnector connector = new ServerConnector(s);
        connector.setPort(Ini.HttpPort);
        // In embedded mode the connector listens only on the loopback interface.
        if (Ini.EmbeddedMode)
            connector.setHost("localhost");
        s.addConnector(connector);

        ServletContextHandler c = new ServletContextHandler(ServletContextHandler.SESSIONS);
        c.setContextPath("/");
        ServletHolder icons = new ServletHolder(new IconServlet());
        // The holder must allow async mode for any startAsync call made by the servlet to succeed.
        icons.setAsyncSupported(true);
        c.addServlet(icons, "/icons/*");
        s.setHandler(c);
        // The fields are set before applyServerNode so it finds the context and sets the session
        // timeout before the server starts.
        server = s;
        context = c;
        applyServerNode();
        s.start();
        // After start, getLocalPort reports the port actually bound.
        Core.logger.info("HTTP server on port {}", connector.getLocalPort());
    }

    public static synchronized void stop() throws Exception {
        if (server == null)
            return;
        server.stop();
        server = null;
        context = null;
    }

    /** содержимое узла сервера изменилось: время жизни веб-сессий (мин) */
    public static void serverNodeUpdated(ServerNode.Descriptor d) {
        // The descriptor is stored first, so a later start still applies it when no context exists
        // yet.
        serverDescriptor = d;
        applyServerNode();
    }

    private static synchronized void applyServerNode() {
        ServerNode.Descriptor d = serverDescriptor;
        // Minutes are converted to seconds: 30 gives 1800. Zero or a negative value leaves Jetty's
        // current setting.
        if (context != null && d != null && d.webSessionTimeout > 0)
            context.getSessionHandler().setMaxInactiveInterval(d.webSessionTimeout * 60);
    }

    /**
     * Одноразовая передача JWT: забирает JWT, оставленный в HTTP-сессии authSessionId, и удаляет его оттуда.
     */
    public static String popJwtFromSession(String authSessionId) {
        ServletContextHandler c;
        // Only the context reference is read under the class lock; the session lookup runs outside
        // it.
        synchronized (HttpServer.class) {
            c = context;
        }
        if (c == null)
            return null;
        HttpSession session = c.getSessionHandler().getSession(authSessionId);
        if (session == null)
            return null;
        // The read and the removal happen under the session's lock, so callers locking the same
        // session object cannot both obtain the JWT.
        synchronized (session) {
            Object jwt = session.getAttribute(JWT_SESSION_ATTRIBUTE);
            session.removeAttribute(JWT_SESSION_ATTRIBUTE);
            // A missing or non-string attribute yields null.
            return jwt instanceof String ? (String) jwt : null;
        }
    }
}
