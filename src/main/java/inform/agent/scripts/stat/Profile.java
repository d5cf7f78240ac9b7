/*
 * Registers datasource and directory statistics for one module and builds a text report from them.
 * The add methods return the existing entry for a repeated key, so callers can share counters.
 * getProfile prints the module line, then every datasource and every directory in the order they
 * were first added.
 */
package inform.agent.scripts.stat;

import java.util.LinkedHashMap;
import java.util.Map;

/**
 * Профиль обращений модуля к данным: источники данных (по уникальному номеру в задаче)
 * и справочники (по таблице и модулю). getProfile() - текстовый отчёт.
 */
public class Profile {
    private final double moduleId;
    /**
     * LinkedHashMap keeps first-registration order for the report.
     */
    private final Map<Integer, DatasourceProfile> datasources = new LinkedHashMap<>();
    private final Map<String, DirectoryProfile> directories = new LinkedHashMap<>();

    public Profile(double moduleId) {
        this.moduleId = moduleId;
    }

    /**
     * The first registration for a uid wins; later calls with other ids return the existing
     * profile unchanged.
     */
    public synchronized DatasourceProfile addDatasource(int uid, double nodeId, double filterId, double moduleId) {
        DatasourceProfile profile = datasources.get(uid);
        if (profile == null) {
            profile = new DatasourceProfile(uid, nodeId, filterId, moduleId);
            datasources.put(uid, profile);
        }
        return profile;
    }

    public synchronized DirectoryProfile addDirectory(double nodeId, double moduleId) {
        // The key uses Double's text form, so nodeId 12 with moduleId 3 gives "12.0/3.0".
        String key = nodeId + "/" + moduleId;
        DirectoryProfile profile = directories.get(key);
        if (profile == null) {
            profile = new DirectoryProfile(nodeId, moduleId);
            directories.put(key, profile);
        }
        return profile;
    }

    /**
     * Holds this lock while each entry's appendTo takes its own lock in turn.
     */
    public synchronized String getProfile() {
        StringBuilder out = new StringBuilder();
        out.append("profile of module ").append((long) moduleId).append('\n');
        for (DatasourceProfile p : datasources.values())
            p.appendTo(out);
        for (DirectoryProfile p : directories.values())
            p.appendTo(out);
        return out.toString();
    }
}
