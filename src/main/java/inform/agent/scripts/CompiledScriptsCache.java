package inform.agent.scripts;

import inform.adt.Cache;
import inform.adt.taggedio.TaggedReader;
import inform.agent.Core;
import inform.agent.mtd.nodes.BasicNode;
import inform.agent.mtd.nodes.Node;

import java.io.IOException;
import java.util.Arrays;

import org.mozilla.javascript.Context;
import org.mozilla.javascript.Script;

/**
 * Скомпилированные скрипты серверных модулей. Скрипт узла компилируется один раз и используется
 * повторно, пока содержимое узла не изменится.
 */
public class CompiledScriptsCache {
    private static final int TAG_SS_SCRIPT = 1;

    // скомпилированный скрипт версии содержимого узла
    private static class Entry {
        final byte[] content;
        final Script script;

        Entry(byte[] content, Script script) {
            this.content = content;
            this.script = script;
        }
    }

    private static final Cache<Double, Entry> cache = new Cache<>();

    /**
     * Скомпилированный скрипт из содержимого узла (тег скрипта модуля).
     * @param content - содержимое узла для исполнения
     */
    public static Script get(BasicNode node, byte[] content) throws IOException {
        Double key = node.getId();
        Entry entry;
        synchronized (cache) {
            entry = cache.get(key);
        }
        if (entry != null && Arrays.equals(entry.content, content))
            return entry.script;
        entry = new Entry(content, compileScript(getScriptSource(content), node));
        synchronized (cache) {
            cache.put(key, entry);
        }
        return entry.script;
    }

    /**
     * Скомпилировать текст скрипта; ошибки компиляции и исполнения указывают на узел.
     * @param node - узел скрипта или null
     */
    public static Script compileScript(String scriptSource, Node node) {
        String sourceName = node == null ? "script" : node.getName() + "[" + (long)node.getId() + "]";
        Context cx = Core.asmoJsContextFactory.enterContext();
        try {
            return cx.compileString(scriptSource == null ? "" : scriptSource, sourceName, 1, null);
        } finally {
            Context.exit();
        }
    }

    /**
     * Текст скрипта из содержимого серверного модуля; пустая строка, если скрипта нет.
     */
    static String getScriptSource(byte[] content) throws IOException {
        TaggedReader reader = new TaggedReader(content);
        while (reader.next())
            if (reader.getCurrentTag() == TAG_SS_SCRIPT)
                return reader.getAnsi();
        return "";
    }
}
