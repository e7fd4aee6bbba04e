// Stand-in for the host's OpenAPI document reader: parses a JSON OpenAPI document into its operations.
package kd.ai.gai.core.agent.tool.util;

import com.alibaba.fastjson.JSON;
import com.alibaba.fastjson.JSONObject;

import java.util.Arrays;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import kd.ai.gai.core.agent.tool.model.OperationParam;

public class OpenAPIUtils {

    private static final List<String> METHODS = Arrays.asList("get", "put", "post", "delete", "options", "head", "patch", "trace");

    /**
     * operationId -> operation, from paths, then each HTTP method of a path, then its operationId.
     */
    public static Map<String, OperationParam> parserRestfulOperationParam(String configTag) {
        Map<String, OperationParam> operations = new HashMap<>();
        JSONObject paths = JSON.parseObject(configTag).getJSONObject("paths");
        for (String path : paths.keySet()) {
            JSONObject pathItem = paths.getJSONObject(path);
            for (String method : pathItem.keySet()) {
                if (METHODS.contains(method.toLowerCase())) {
                    operations.put(pathItem.getJSONObject(method).getString("operationId"), new OperationParam(method));
                }
            }
        }
        return operations;
    }
}
