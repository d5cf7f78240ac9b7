package inform.agent.scripts;

import org.mozilla.javascript.Context;
import org.mozilla.javascript.ContextFactory;

/**
 * Фабрика контекстов Rhino для серверных скриптов и DSL: язык ES6 (DSL пользуется const и стрелочными функциями),
 * а прерванный поток (отмена запроса или задания по таймауту) останавливает зациклившийся скрипт.
 */
public class AsmoJsContextFactory extends ContextFactory
{
    // через сколько инструкций интерпретатора проверять прерывание потока
    private static final int INSTRUCTION_THRESHOLD = 100000;

    @Override
    protected Context makeContext()
    {
        Context cx = super.makeContext();
        cx.setLanguageVersion(Context.VERSION_ES6);
        cx.setOptimizationLevel(-1);
        cx.setInstructionObserverThreshold(INSTRUCTION_THRESHOLD);
        return cx;
    }

    @Override
    protected void observeInstructionCount(Context cx, int instructionCount)
    {
        if (Thread.currentThread().isInterrupted())
            throw new Error("Исполнение скрипта прервано");
    }
}
