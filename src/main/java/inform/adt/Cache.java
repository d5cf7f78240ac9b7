package inform.adt;

import java.lang.ref.SoftReference;
import java.util.HashMap;

/**
 * Кэш значений по ключу. Значения держатся мягкими ссылками: при нехватке памяти
 * сборщик мусора может их освободить, и get вернет null.
 */
public class Cache<K, V> {
    private final HashMap<K, SoftReference<V>> map = new HashMap<>();

    public V get(K key) {
        SoftReference<V> ref = map.get(key);
        if (ref == null)
            return null;
        V value = ref.get();
        if (value == null)
            map.remove(key);
        return value;
    }

    public void put(K key, V value) {
        map.put(key, new SoftReference<>(value));
    }
}
