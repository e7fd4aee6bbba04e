// Stand-in for the host's shared cache: strings in memory.
package kd.ai.aicc.core;

import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

public class CacheHelper {

    private static final Map<String, String> CACHE = new ConcurrentHashMap<>();

    public static String getString(String key) {
        return CACHE.get(key);
    }

    public static void putString(String key, String value) {
        CACHE.put(key, value);
    }

    public static void removeKey(String key) {
        CACHE.remove(key);
    }
}
