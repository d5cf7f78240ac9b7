package inform.agent.scripts;

import org.mozilla.javascript.Context;
import org.mozilla.javascript.Scriptable;

/**
 * Компонент модуля со скриптом: текст компилируется при первом исполнении и исполняется
 * в области видимости модуля; close() освобождает скомпилированный скрипт.
 */
public class Script extends ServerSideComponent
{
    private final String source;
    private org.mozilla.javascript.Script compiled;

    public Script(Task task, String name, String source)
    {
        super(task, name);
        this.source = source;
    }

    @Override
    public String getClassName()
    {
        return "Script";
    }

    @FunctionTag
    public Object execute()
    {
        Context cx = Context.getCurrentContext();
        if (compiled == null)
            compiled = cx.compileString(source, getName(), 1, null);
        Scriptable scope = getParentScope();
        return compiled.exec(cx, scope == null ? this : scope);
    }

    public void close()
    {
        compiled = null;
    }
}
