// Stand-in for the host's OpenAPI registry: registered OpenAPIs in memory, filled by the host.
package kd.ai.gai.core.agent.tool.util;

import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

import kd.ai.gai.core.domain.dto.agent.CosmicOpenAPIInfo;
import kd.bos.exception.KDBizException;

public class CosmicOpenAPIUtils {

    private static final Map<Long, CosmicOpenAPIInfo> APIS = new ConcurrentHashMap<>();

    public static void register(long id, CosmicOpenAPIInfo info) {
        APIS.put(id, info);
    }

    public static CosmicOpenAPIInfo parserCosmicOpenAPIInfo(long id) {
        CosmicOpenAPIInfo info = APIS.get(id);
        if (info == null) {
            throw new KDBizException("no OpenAPI registered with id " + id);
        }
        return info;
    }
}
