/*
 * Finds client update archives under Ini.PatchPath by parsing version numbers out of file names.
 * getRecommendedVersion combines getBadVersions and getMaxVersion: it offers the newest
 * non-revoked archive of the client's major version in the product's channel, and only when that
 * archive is newer than the client. getChanges reads per-version change notes from inside an
 * archive, and getMaxRenewal picks the newest archive of a subresource. In the archive searches,
 * names that fail to parse are skipped rather than failing the search.
 */
package inform.agent;

import inform.adt.Strings;
import inform.adt.taggedio.TagVersionInfo;

import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.Enumeration;
import java.util.HashSet;
import java.util.Set;
import java.util.TreeMap;
import java.util.zip.ZipEntry;
import java.util.zip.ZipFile;

/**
 * Обновления клиентов в каталоге Ini.PatchPath:
 * <ul>
 * <li>&lt;PatchPath&gt;/&lt;product.folder()&gt;/&lt;prefix&gt;&lt;версия&gt;&lt;suffix&gt; - архивы обновлений продукта
 * (как GetHelpContent), версия с каналом, например phx-5.2.1124r-windows-x32.zip;</li>
 * <li>&lt;PatchPath&gt;/&lt;product.folder()&gt;/bad-versions.txt - отозванные версии, по одной в строке;</li>
 * <li>changes/&lt;версия&gt;.txt внутри архива - список изменений версии;</li>
 * <li>&lt;PatchPath&gt;/&lt;renewal&gt;-&lt;версия&gt;.zip - обновления субресурса renewal.</li>
 * </ul>
 */
public final class ClientUpdateInfo {
    static final String BAD_VERSIONS_FILE = "bad-versions.txt";

    private ClientUpdateInfo() {
    }

    /** номера отозванных версий продукта */
    public static Set<Long> getBadVersions(ProductInfo product) throws IOException {
        Set<Long> result = new HashSet<>();
        File file = new File(new File(Ini.PatchPath, product.folder()), BAD_VERSIONS_FILE);
        // No file means no revoked versions, so the result is an empty set.
        if (!file.isFile())
            return result;
        for (String line : Files.readAllLines(file.toPath(), StandardCharsets.UTF_8)) {
            VersionInfo v = new VersionInfo();
            // Lines for which parse returns false are ignored. An IOException from parse is not
            // caught here and fails the whole call. Revoked versions are kept as toNumber values,
            // so candidates are matched by number.
            if (v.parse(line, null))
                result.add(v.toNumber());
        }
        return result;
    }

    /**
     * Самое новое обновление продукта той же мажорной версии, что current, в канале продукта,
     * кроме отозванных версий.
     * @param maxVersion получает версию обновления
     * @return архив обновления или null, если обновлений нет
     */
    public static File getMaxVersion(VersionInfo current, Set<Long> badVersions, VersionInfo maxVersion,
                                     ProductInfo product) throws IOException {
        File result = null;
        File[] files = new File(Ini.PatchPath, product.folder()).listFiles();
        // listFiles gives null when the folder is missing or unreadable; that is treated as having
        // no update.
        if (files == null)
            return null;
        VersionInfo v = new VersionInfo();
        for (File f : files) {
            String name = f.getName();
            // The length check keeps the version part non-empty. For example, with prefix phx- and
            // suffix -windows-x32.zip, the name phx-5.2.1124r-windows-x32.zip leaves 5.2.1124r to
            // parse.
            if (!f.isFile() || !name.startsWith(product.prefix()) || !name.endsWith(product.suffix())
                    || name.length() <= product.prefix().length() + product.suffix().length())
                continue;
            try {
                v.parse(name.substring(product.prefix().length(), name.length() - product.suffix().length()),
                        product.channel());
            } catch (IOException e) {
                continue;
            }
            // Archives of another major version, another channel or a revoked version number are
            // passed over.
            if (v.getMajor() != current.getMajor() || !Strings.equalsEmpty(v.getChannel(), product.channel())
                    || badVersions.contains(v.toNumber()))
                continue;
            // The first accepted archive always becomes the result. Later ones replace it only
            // when maxVersion.lessThen reports them newer, so among equal versions the first one
            // listed wins.
            if (result == null || maxVersion.lessThen(v)) {
                maxVersion.assign(v);
                result = f;
            }
        }
        return result;
    }

    /**
     * Обновление, которое стоит поставить клиенту версии current: самое новое, если оно новее current.
     */
    public static File getRecommendedVersion(VersionInfo current, VersionInfo version, ProductInfo product)
            throws IOException {
        File file = getMaxVersion(current, getBadVersions(product), version, product);
        // A client already at or above the newest archive gets null, as does a product with no
        // archives.
        return file != null && current.lessThen(version) ? file : null;
    }

    /**
     * Списки изменений версий новее current из архива обновления, по возрастанию версий; null, если их нет.
     */
    public static String getChanges(File update, VersionInfo current) throws IOException {
        // Keyed by toNumber, so the notes come out in ascending version order whatever the order
        // of the zip entries; a repeated number keeps the last entry read.
        TreeMap<Long, String> changes = new TreeMap<>();
        try (ZipFile zip = new ZipFile(update)) {
            Enumeration<? extends ZipEntry> entries = zip.entries();
            while (entries.hasMoreElements()) {
                ZipEntry e = entries.nextElement();
                String name = e.getName();
                if (!name.startsWith("changes/") || !name.endsWith(".txt"))
                    continue;
                VersionInfo v = new VersionInfo();
                try {
                    v.parse(name.substring("changes/".length(), name.length() - ".txt".length()), null);
                } catch (IOException ex) {
                    continue;
                }
                // Only versions strictly newer than current are included.
                if (!current.lessThen(v))
                    continue;
                try (InputStream in = zip.getInputStream(e)) {
                    // Each block starts with the version and a colon on its own line, followed by
                    // the trimmed UTF-8 text.
                    changes.put(v.toNumber(), v + ":\n" + new String(in.readAllBytes(), StandardCharsets.UTF_8).trim());
                }
            }
        }
        // Returns null rather than an empty string when no newer notes exist; the blocks are
        // separated by a blank line.
        return changes.isEmpty() ? null : String.join("\n\n", changes.values());
    }

    /**
     * Самое новое обновление субресурса renewal.
     * @param maxVersion получает его версию
     */
    public static File getMaxRenewal(String renewal, TagVersionInfo maxVersion) {
        File result = null;
        // Renewal archives lie directly in PatchPath, not in a product folder.
        File[] files = new File(Ini.PatchPath).listFiles();
        if (files == null)
            return null;
        String prefix = renewal + "-";
        for (File f : files) {
            String name = f.getName();
            if (!f.isFile() || !name.startsWith(prefix) || !name.endsWith(".zip"))
                continue;
            VersionInfo v = new VersionInfo();
            try {
                // Here a name for which parse returns false is skipped as well as one that throws.
                if (!v.parse(name.substring(prefix.length(), name.length() - ".zip".length()), null))
                    continue;
            } catch (IOException e) {
                continue;
            }
            if (result == null || maxVersion.lessThen(v)) {
                maxVersion.assign(v);
                result = f;
            }
        }
        return result;
    }
}
