// Stand-in for the platform's business data service: rows per entity in memory, filled by the host.
package kd.bos.servicehelper;

import java.util.Collections;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.CopyOnWriteArrayList;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.orm.query.QFilter;

public class BusinessDataServiceHelper {

    private static final Map<String, List<DynamicObject>> STORE = new ConcurrentHashMap<>();

    public static void save(String entityName, DynamicObject row) {
        STORE.computeIfAbsent(entityName, k -> new CopyOnWriteArrayList<>()).add(row);
    }

    public static DynamicObject loadSingle(String entityName, QFilter[] filters) {
        for (DynamicObject row : STORE.getOrDefault(entityName, Collections.emptyList())) {
            if (matches(row, filters)) {
                return row;
            }
        }
        return null;
    }

    private static boolean matches(DynamicObject row, QFilter[] filters) {
        for (QFilter filter : filters) {
            for (Map.Entry<String, Object> condition : filter.getEquals().entrySet()) {
                // Objects.equals makes a Long never match an Integer here, unlike the platform's
                // database query, where 5L and 5 match.
                if (!Objects.equals(row.get(condition.getKey()), condition.getValue())) {
                    return false;
                }
            }
        }
        return true;
    }
}
