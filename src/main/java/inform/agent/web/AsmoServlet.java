package inform.agent.web;

import inform.adt.InformException;
import inform.agent.Core;

import java.io.IOException;

import javax.servlet.AsyncContext;
import javax.servlet.http.HttpServlet;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

/**
 * Сервлет агента: запрос выполняется в AsyncExecutor; ошибка пишется в журнал и даёт ответ 500.
 */
public abstract class AsmoServlet extends HttpServlet {
    @Override
    protected void service(HttpServletRequest request, HttpServletResponse response) {
        AsyncContext async = request.startAsync();
        async.setTimeout(0);
        AsyncExecutor.execute(() -> {
            try {
                execute(request, response);
            } catch (Throwable e) {
                Core.logger.error(request.getRequestURI(), e);
                if (!response.isCommitted()) {
                    try {
                        response.sendError(500, InformException.wrap(e).getMessage());
                    } catch (IOException ex) {
                        Core.logger.error(null, ex);
                    }
                }
            } finally {
                async.complete();
            }
        });
    }

    protected abstract void execute(HttpServletRequest request, HttpServletResponse response) throws Throwable;
}
