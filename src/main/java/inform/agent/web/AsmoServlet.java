/*
 * Moves request handling off the container thread. service puts the request into async mode and
 * hands execute to the AsyncExecutor pool. The async context is completed in finally, whether
 * execute returns or throws. Subclasses implement only execute and receive a wrapper with the
 * paths frozen.
 */
package inform.agent.web;

import inform.adt.InformException;
import inform.agent.Core;

import java.io.IOException;

import javax.servlet.AsyncContext;
import javax.servlet.http.HttpServlet;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletRequestWrapper;
import javax.servlet.http.HttpServletResponse;

/**
 * Сервлет агента: запрос выполняется в AsyncExecutor; ошибка пишется в журнал и даёт ответ 500.
 * Пути сервлета (servletPath, pathInfo) берутся на момент вызова service(): после возврата из него
 * контейнер восстанавливает их прежние значения.
 */
public abstract class AsmoServlet extends HttpServlet {
    @Override
    protected void service(HttpServletRequest servletRequest, HttpServletResponse response) {
        // Both paths are copied into locals because the wrapper below is read on a pool thread
        // after service has returned.
        String servletPath = servletRequest.getServletPath();
        String pathInfo = servletRequest.getPathInfo();
        HttpServletRequest request = new HttpServletRequestWrapper(servletRequest) {
            @Override
            public String getServletPath() {
                return servletPath;
            }

            @Override
            public String getPathInfo() {
                return pathInfo;
            }
        };
        AsyncContext async = servletRequest.startAsync();
        // Zero disables the container timeout, so a long execute is never cut off; ending the
        // request relies entirely on complete() below.
        async.setTimeout(0);
        AsyncExecutor.execute(() -> {
            try {
                execute(request, response);
            } catch (Throwable e) {
                Core.logger.error(request.getRequestURI(), e);
                // Once the response is committed, sendError would throw IllegalStateException, so
                // in that case the failure only reaches the log.
                if (!response.isCommitted()) {
                    try {
                        response.sendError(500, InformException.wrap(e).getMessage());
                    } catch (IOException ex) {
                        Core.logger.error(null, ex);
                    }
                }
            } finally {
                // Without this call the connection would stay open indefinitely, since the timeout
                // is zero.
                async.complete();
            }
        });
    }

    protected abstract void execute(HttpServletRequest request, HttpServletResponse response) throws Throwable;
}
