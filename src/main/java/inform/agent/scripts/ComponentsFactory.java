package inform.agent.scripts;

import inform.adt.LittleEndian;
import inform.adt.taggedio.TaggedReader;
import inform.agent.mtd.MtdEngine;

import java.io.IOException;

import org.mozilla.javascript.Scriptable;
import org.mozilla.javascript.ScriptableObject;

/**
 * Создает компоненты серверного модуля по их описанию в содержимом узла.
 * Описание компонента - тег с заголовком (тип и id компонента, LittleEndian int) и следующий за ним
 * вложенный поток с тегами компонента: имя, заголовок и теги вида компонента.
 */
public class ComponentsFactory {
    // виды компонентов (DServerSideComponent.CT_*)
    private static final int CT_FOLDER = 1101;
    private static final int CT_DATASOURCE = 1102;
    private static final int CT_SCRIPT = 1103;

    private static final int TAG_COMPONENT = 2;
    private static final int TAG_NAME = 20;
    private static final int TAG_DATASOURCE_TABLE = 40;
    private static final int TAG_DATASOURCE_SEARCH = 41;
    private static final int TAG_SCRIPT_NODE = 40;

    /**
     * Прочитать компонент, на заголовке которого стоит reader, и создать его.
     * Компоненты папки сразу добавляются в задачу и в область видимости scope под своими именами,
     * как компоненты верхнего уровня.
     * @return компонент или null для папки и для неизвестного вида компонента
     */
    public static ServerSideComponent readAndCreateComponent(SSContext ssContext, Task task, Scriptable scope, TaggedReader reader) throws IOException {
        byte[] header = reader.getRaw();
        int type = LittleEndian.getInt(header, 0);
        TaggedReader in = reader.getSubStreamReader();
        switch (type) {
            case CT_FOLDER:
                readFolder(ssContext, task, scope, in);
                return null;
            case CT_DATASOURCE:
                return readDatasource(ssContext, task, in);
            case CT_SCRIPT:
                return readScript(task, in);
            default:
                return null;
        }
    }

    private static void readFolder(SSContext ssContext, Task task, Scriptable scope, TaggedReader in) throws IOException {
        while (in.next()) {
            if (in.getCurrentTag() == TAG_COMPONENT) {
                ServerSideComponent c = readAndCreateComponent(ssContext, task, scope, in);
                if (c != null) {
                    c.setParentScope(scope);
                    task.getComponents().add(c);
                    ScriptableObject.putConstProperty(scope, c.getName(), c);
                }
            }
        }
    }

    private static ServerSideComponent readDatasource(SSContext ssContext, Task task, TaggedReader in) throws IOException {
        String name = null;
        double tableId = 0d;
        double searchId = 0d;
        while (in.next()) {
            switch (in.getCurrentTag()) {
                case TAG_NAME:
                    name = in.getString();
                    break;
                case TAG_DATASOURCE_TABLE:
                    tableId = in.getNodeID();
                    break;
                case TAG_DATASOURCE_SEARCH:
                    searchId = in.getNodeID();
                    break;
            }
        }
        // поиск не задан отдельно - источник читает всю таблицу
        if (searchId == 0d)
            searchId = tableId;
        return new NamedDatasource(ssContext, task, name, tableId, searchId);
    }

    // модуль: скрипт узла, исполняемый в области видимости задачи
    private static ServerSideComponent readScript(Task task, TaggedReader in) throws IOException {
        String name = null;
        double scriptNodeId = 0d;
        while (in.next()) {
            switch (in.getCurrentTag()) {
                case TAG_NAME:
                    name = in.getString();
                    break;
                case TAG_SCRIPT_NODE:
                    scriptNodeId = in.getNodeID();
                    break;
            }
        }
        String source = scriptNodeId == 0d ? "" : CompiledScriptsCache.getScriptSource(MtdEngine.getRuntimeContent(task.getHost(), scriptNodeId));
        return new Script(task, name, source);
    }

    // источник данных под именем компонента
    private static class NamedDatasource extends Datasource {
        private final String name;

        NamedDatasource(SSContext ssContext, Task task, String name, double tableId, double searchId) throws IOException {
            super(ssContext, task, tableId, searchId);
            this.name = name == null ? "" : name;
        }

        @Override
        public String getName() {
            return name;
        }
    }
}
