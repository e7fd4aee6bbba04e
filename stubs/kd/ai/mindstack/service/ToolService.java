// Stand-in for the host's tool service interface, which ToolServiceImpl implements.
package kd.ai.mindstack.service;

import java.util.Map;

import kd.ai.mindstack.provider.tool.impl.model.GaiToolDefinition;
import kd.ai.mindstack.utils.SerializableTuple;

public interface ToolService {

    SerializableTuple<Map<String, Map<String, Object>>, Map<String, Map<String, Object>>> searchOpenApiParams(long openApiId);

    String call(GaiToolDefinition toolDefinition, String operationId, Map<String, Object> params);
}
