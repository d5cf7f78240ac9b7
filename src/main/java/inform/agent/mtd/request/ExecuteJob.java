/*
 * Starts a scheduler job for the request's node at once and blocks until it finishes, relaying
 * progress text to the client while waiting. Sched.runNow yields the launcher, and the request
 * waits for the job to start before polling for completion in one-second slices. A job error is
 * rethrown as an InformException for the request; otherwise a defined result is returned as a
 * string under tag 1.
 */
package inform.agent.mtd.request;

import inform.adt.InformException;
import inform.agent.Request;
import inform.agent.RequestDuration;
import inform.agent.RequestHeader;
import inform.agent.RequestResult;
import inform.agent.mtd.MtdEngine;
import inform.agent.sched.JobLauncher;
import inform.agent.sched.Sched;

import org.mozilla.javascript.Context;
import org.mozilla.javascript.Undefined;

/**
 * Явный запуск задания (узел ATTR1) планировщиком; ответ - результат задания, или его ошибка как ошибка запроса.
 */
public class ExecuteJob extends Request {
    public ExecuteJob(RequestHeader rq) {
        super(rq, RequestDuration.COMPLEX);
    }

    @Override
    public void execute() throws Throwable {
        JobLauncher launcher = Sched.runNow(getNodeID());
        if (launcher == null)
            MtdEngine.throwError(getNodeID(), "не является заданием, которое можно запустить");
        // The state before start is remembered so that only later changes are sent to the client.
        Object state = launcher.lastScriptRequestState();
        launcher.waitStart();
        // The loop continues while waitRun(1000) returns false; each pass calls idle() and checks
        // for new state text.
        while (!launcher.waitRun(1000)) {
            idle();
            Object text = launcher.lastScriptRequestState();
            // Only string states that differ from the last one seen are forwarded, and state is
            // updated in the same step.
            if (text instanceof String && !text.equals(state))
                putRequestStateText((String) (state = text));
        }
        if (launcher.lastError() != null)
            throw new InformException(launcher.lastError());
        RequestResult result = new RequestResult(this);
        // Null and JavaScript undefined both mean no result, so tag 1 is then omitted; other
        // values go through Rhino's string conversion, e.g. the number 2 becomes "2".
        if (launcher.lastResult() != null && launcher.lastResult() != Undefined.instance)
            result.getWriter().putString(1, Context.toString(launcher.lastResult()));
        result.sendResult();
    }
}
