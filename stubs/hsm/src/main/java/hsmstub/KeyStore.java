package hsmstub;

import java.util.Map;
import java.util.SortedSet;
import java.util.TreeMap;
import java.util.TreeSet;

/**
 * The stand-in's internal keys, in memory: by kind (such as "RSA/sign", "SM2/enc", "KEK") and index.
 */
final class KeyStore {
    private final Map<String, Map<Integer, Object>> kinds = new TreeMap<>();

    synchronized void put(String kind, int index, Object key) {
        kinds.computeIfAbsent(kind, k -> new TreeMap<>()).put(index, key);
    }

    /** The key, or SDR_KEYNOTEXIST. */
    @SuppressWarnings("unchecked")
    synchronized <T> T get(String kind, int index) throws HsmError {
        Object key = find(kind, index);
        if (key == null) {
            throw new HsmError(HsmError.SDR_KEYNOTEXIST, kind + " key " + index + " does not exist");
        }
        return (T) key;
    }

    synchronized Object find(String kind, int index) {
        Map<Integer, Object> keys = kinds.get(kind);
        return keys == null ? null : keys.get(index);
    }

    synchronized Object remove(String kind, int index) {
        Map<Integer, Object> keys = kinds.get(kind);
        return keys == null ? null : keys.remove(index);
    }

    /** The indexes held under every kind that starts with the prefix. */
    synchronized SortedSet<Integer> indexes(String prefix) {
        SortedSet<Integer> indexes = new TreeSet<>();
        kinds.forEach((kind, keys) -> {
            if (kind.startsWith(prefix)) {
                indexes.addAll(keys.keySet());
            }
        });
        return indexes;
    }
}
