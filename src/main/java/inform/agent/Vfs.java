package inform.agent;

import java.io.File;
import java.io.IOException;
import java.net.URL;
import java.net.URLDecoder;
import java.util.LinkedHashMap;
import java.util.Map;

/**
 * Именованные точки монтирования каталогов. Путь "имя:/a/b" (или "имя:\a\b") указывает на файл a/b в
 * каталоге точки "имя"; прочие пути не изменяются.
 */
public class Vfs {
    private final Map<String, File> mounts = new LinkedHashMap<>();

    public synchronized void addMountPoint(String name, String path) {
        addMountPoint(name, path, path);
    }

    /**
     * @param path каталог точки
     * @param root общий корень, внутри которого лежит path (у хранилища blob - каталог без подпапки базы);
     *             файлы разрешаются только внутри path
     */
    public synchronized void addMountPoint(String name, String path, String root) {
        mounts.put(name, new File(path).getAbsoluteFile());
    }

    public synchronized boolean hasMountPoint(String name) {
        return mounts.containsKey(name);
    }

    public synchronized String[] getMountNames() {
        return mounts.keySet().toArray(new String[0]);
    }

    /**
     * Переводит путь вида "имя:/..." в путь файловой системы; выйти за каталог точки ("..") нельзя.
     */
    public String resolvePath(String path) throws IOException {
        int colon = path.indexOf(':');
        File mount;
        synchronized (this) {
            mount = colon > 0 ? mounts.get(path.substring(0, colon)) : null;
        }
        if (mount == null)
            return path;
        String rest = path.substring(colon + 1).replace('\\', '/');
        File file = new File(mount, rest).getCanonicalFile();
        String base = mount.getCanonicalPath();
        if (!file.getPath().equals(base) && !file.getPath().startsWith(base + File.separator))
            throw new IOException("Путь \"" + path + "\" выходит за пределы точки монтирования");
        return file.getPath();
    }

    public File resolve(File file) throws IOException {
        return new File(resolvePath(file.getPath()));
    }

    /** file:-адрес с путём "имя:/..." переводится в file:-адрес файла; другие адреса не меняются */
    public URL resolve(URL url) throws IOException {
        if (!"file".equalsIgnoreCase(url.getProtocol()))
            return url;
        return resolve(new File(URLDecoder.decode(url.getPath().replace("+", "%2B"), "UTF-8"))).toURI().toURL();
    }
}
