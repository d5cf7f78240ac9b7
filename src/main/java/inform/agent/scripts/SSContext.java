package inform.agent.scripts;

/**
 * Контекст исполнения серверного скрипта: какой узел и какой скрипт (модуль, таблица, оператор...)
 * выполняются сейчас. Передается в SQL-операторы, чтобы журнал и статистика называли источник запроса.
 * Контексты вложенных объектов ({@link Component}) ссылаются на контекст своего владельца.
 */
public abstract class SSContext
{
    // узел, чей скрипт исполняется
    public double nodeId;
    // вид исполняемого скрипта ("module", "table" ...)
    public String script;

    /**
     * Описание цепочки контекстов от корня до этого, например "module[1234] > 2[15]".
     */
    @Override
    public String toString()
    {
        StringBuilder out = new StringBuilder();
        appendTo(out);
        return out.toString();
    }

    protected void appendTo(StringBuilder out)
    {
        out.append(script == null ? "context" : script);
        if (nodeId != 0d)
            out.append('[').append((long)nodeId).append(']');
    }

    /**
     * Корневой контекст, когда скрипт исполняется не по запросу клиента.
     */
    public static class DefaultContext extends SSContext
    {
        public DefaultContext()
        {
            script = "default";
        }
    }

    /**
     * Контекст компонента (модуля, источника данных, оператора), созданного внутри другого контекста.
     */
    public static class Component extends SSContext
    {
        private final SSContext parent;
        private final int kind;

        public Component(SSContext parent, int kind)
        {
            this.parent = parent;
            this.kind = kind;
        }

        @Override
        protected void appendTo(StringBuilder out)
        {
            if (parent != null)
            {
                parent.appendTo(out);
                out.append(" > ");
            }
            if (script == null)
                out.append(kind);
            else
                out.append(script);
            if (nodeId != 0d)
                out.append('[').append((long)nodeId).append(']');
        }
    }
}
