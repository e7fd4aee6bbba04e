// Stand-in for the host's distributed lock: a key is locked while one caller holds it, in memory.
package kd.ai.aicc.core;

import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;

public class DistributeLocker {

    private static final Set<String> HELD = ConcurrentHashMap.newKeySet();

    public static boolean lock(String key) {
        return HELD.add(key);
    }

    public static void releaseLock(String key) {
        HELD.remove(key);
    }
}
