// Plain stand-in for the host's tool runner; the licence check stops every call before it.
package kd.ai.gai.core.service.agent;

import kd.ai.gai.core.domain.dto.agent.BaseAPI;
import kd.ai.gai.core.trace.entity.BaseResult;

public class ToolServiceFactory {

    public interface ToolRunner {
        BaseResult call();
    }

    public static ToolRunner getService(BaseAPI api) {
        return () -> {
            throw new UnsupportedOperationException("tools run on the host, not here: " + api.getToolId());
        };
    }
}
