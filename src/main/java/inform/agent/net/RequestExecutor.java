/*
 * Turns a request header into a Request by looking up its numeric type in a static table of
 * constructors, and runs requests on a shared cached thread pool while counting how many are in
 * flight. A caller calls create, checks for null, then passes the result to execute. The pool is
 * stopped by shutdown followed by awaitTermination, and canStartSoftTerminate reads the in-flight
 * counter that execute maintains.
 */
package inform.agent.net;

import inform.agent.Core;
import inform.agent.PhaThread;
import inform.agent.Request;
import inform.agent.RequestHeader;
import inform.agent.mtd.request.AddNode;
import inform.agent.mtd.request.AuditImport;
import inform.agent.mtd.request.CheckAuthentication;
import inform.agent.mtd.request.CheckSchemeEdit;
import inform.agent.mtd.request.CompileAssembly;
import inform.agent.mtd.request.ConversionService;
import inform.agent.mtd.request.CopyNode;
import inform.agent.mtd.request.EnumerateNodeChildren;
import inform.agent.mtd.request.ExecuteJob;
import inform.agent.mtd.request.ExportAssembly;
import inform.agent.mtd.request.GetAccountNodeInfo;
import inform.agent.mtd.request.GetAssembliesState;
import inform.agent.mtd.request.GetBlobFSNames;
import inform.agent.mtd.request.GetConfiguration;
import inform.agent.mtd.request.GetDSLPresentation;
import inform.agent.mtd.request.GetGlobalDependency;
import inform.agent.mtd.request.GetReferencesToTable;
import inform.agent.mtd.request.GetSolutionDataLimits;
import inform.agent.mtd.request.GetTicket;
import inform.agent.mtd.request.GetUserListFor;
import inform.agent.mtd.request.ModifyNode;
import inform.agent.mtd.request.RegSchemeEdit;
import inform.agent.mtd.request.RestoreDeletedNode;
import inform.agent.mtd.request.TemporaryLockUserStatus;
import inform.agent.mtd.request.UnregSchemeEdit;
import inform.agent.mtd.request.UploadOverriddenNodes;
import inform.agent.net.request.GetFonts;
import inform.agent.net.request.GetHelpContent;
import inform.agent.net.request.GetIcons;
import inform.agent.net.request.GetServerInfo;
import inform.agent.replication.request.UploadNode;
import inform.common.RequestTypes;

import java.util.HashMap;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.atomic.AtomicInteger;
import java.util.function.Function;

/**
 * Создаёт запросы по коду (inform.common.RequestTypes) и выполняет их в пуле потоков "rq-N".
 */
public class RequestExecutor {
    /**
     * Filled only by the static block below and afterwards only read by create; each value is a
     * constructor reference that receives the header. If two codes in RequestTypes were equal, the
     * later put would replace the earlier entry.
     */
    private static final HashMap<Integer, Function<RequestHeader, Request>> types = new HashMap<>();
    static {
        types.put(RequestTypes.rqAddNode, AddNode::new);
        types.put(RequestTypes.rqModifyNode, ModifyNode::new);
        types.put(RequestTypes.rqCopyNode, CopyNode::new);
        types.put(RequestTypes.rqUploadNode, UploadNode::new);
        types.put(RequestTypes.rqGetGlobalDependency, GetGlobalDependency::new);
        types.put(RequestTypes.rqGetServerInfo, GetServerInfo::new);
        types.put(RequestTypes.rqGetUserNodeInfo, GetAccountNodeInfo::new);
        types.put(RequestTypes.rqAuditImport, AuditImport::new);
        types.put(RequestTypes.rqGetUserListFor, GetUserListFor::new);
        types.put(RequestTypes.rqGetConfiguration, GetConfiguration::new);
        types.put(RequestTypes.rqCheckAuthentication, CheckAuthentication::new);
        types.put(RequestTypes.rqGetBlobFSNames, GetBlobFSNames::new);
        types.put(RequestTypes.rqGetFonts, GetFonts::new);
        types.put(RequestTypes.rqGetTickets, GetTicket::new);
        types.put(RequestTypes.rqGetIcons, GetIcons::new);
        types.put(RequestTypes.rqConversionService, ConversionService::new);
        types.put(RequestTypes.rqGetHelpContent, GetHelpContent::new);
        types.put(RequestTypes.rqTemporaryLockUserStatus, TemporaryLockUserStatus::new);
        types.put(RequestTypes.rqGetDSLPresentation, GetDSLPresentation::new);
        types.put(RequestTypes.rqGetSolutionDataLimits, GetSolutionDataLimits::new);
        types.put(RequestTypes.rqEnumerateNodeChildren, EnumerateNodeChildren::new);
        types.put(RequestTypes.rqExportAssembly, ExportAssembly::new);
        types.put(RequestTypes.rqUploadOverriddenNodes, UploadOverriddenNodes::new);
        types.put(RequestTypes.rqCompileAssembly, CompileAssembly::new);
        types.put(RequestTypes.rqGetAssembliesState, GetAssembliesState::new);
        types.put(RequestTypes.rqRestoreDeletedNode, RestoreDeletedNode::new);
        types.put(RequestTypes.rqRegSchemeEdit, RegSchemeEdit::new);
        types.put(RequestTypes.rqUnregSchemeEdit, UnregSchemeEdit::new);
        types.put(RequestTypes.rqCheckSchemeEdit, CheckSchemeEdit::new);
        types.put(RequestTypes.rqTableDirectoryDependencis, GetReferencesToTable::new);
        types.put(RequestTypes.rqExecuteJob, ExecuteJob::new);
    }

    /**
     * A cached pool starts a new thread whenever no idle one is free and has no upper bound, so a
     * submitted request never waits in a queue; idle threads are dropped after a timeout.
     */
    private static final ExecutorService executor = Executors.newCachedThreadPool(PhaThread.createFactory("rq"));
    /**
     * Number of requests handed to execute that have not yet finished, including ones not yet
     * started on a thread.
     */
    private static final AtomicInteger running = new AtomicInteger();

    /** Запрос для заголовка, или null для неизвестного кода. */
    static Request create(RequestHeader header) {
        Function<RequestHeader, Request> type = types.get(header.type);
        return type == null ? null : type.apply(header);
    }

    static void execute(Request request) {
        // Counting before submission closes the gap in which a task is queued but not yet running,
        // so canStartSoftTerminate cannot report zero for it.
        running.incrementAndGet();
        try {
            executor.execute(() -> {
                try {
                    request.run();
                }
                finally {
                    // In finally so the counter drops even when run throws.
                    running.decrementAndGet();
                }
            });
        }
        catch (RuntimeException e) {
            // After shutdown the pool refuses new tasks with a RejectedExecutionException. The
            // task will never run, so the increment made above is undone before the exception is
            // passed on.
            running.decrementAndGet();
            throw e;
        }
    }

    public static void shutdown() {
        // Stops the pool from accepting tasks while letting running ones finish; it does not wait,
        // so awaitTermination must follow. Without this call awaitTermination would always use its
        // full 10 seconds.
        executor.shutdown();
    }

    /** Ждёт завершения запросов до 10 с, затем прерывает оставшиеся. */
    public static void awaitTermination() throws InterruptedException {
        if (!executor.awaitTermination(10, TimeUnit.SECONDS)) {
            // The count logged is the number still unfinished at the moment the wait ran out.
            Core.logger.warn("long(>10s) termination of RequestExecutor, {} requests are interrupted", running.get());
            // shutdownNow interrupts the worker threads; a request only stops if its code reacts
            // to the interrupt.
            executor.shutdownNow();
        }
    }

    /** Можно ли мягко остановить сервер: ни один запрос не выполняется. */
    public static boolean canStartSoftTerminate() {
        // A snapshot: a request submitted right after this check is not reflected in the answer.
        return running.get() == 0;
    }
}
