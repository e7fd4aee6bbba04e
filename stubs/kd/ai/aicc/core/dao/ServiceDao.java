// Stand-in for the host's model service store: services in memory, by number, filled by the host.
package kd.ai.aicc.core.dao;

import java.util.List;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;
import java.util.stream.Collectors;

import kd.ai.aicc.core.domain.Service;

public class ServiceDao {

    private static final Map<String, Service> SERVICES = new ConcurrentHashMap<>();

    public static void save(Service service) {
        SERVICES.put(service.getNumber(), service);
    }

    public static List<Service> getModelList(String type) {
        return SERVICES.values().stream().filter(s -> type.equals(s.getModelType())).collect(Collectors.toList());
    }
}
