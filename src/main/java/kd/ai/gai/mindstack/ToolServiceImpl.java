/*
 * Exposes configured tools to the model layer. `searchOpenApiParams` turns an OpenAPI's request
 * and response parameter lists into nested, schema-like maps. `call` adapts a tool definition and
 * its arguments into a `BaseAPI` according to the tool's type, checks the license for that tool
 * id, runs the matching service and returns its result as JSON. Each tool type has its own
 * builder, and OpenAPI and RESTful arguments that parse as JSON are stored as parsed values
 * instead of strings.
 */
package kd.ai.gai.mindstack;

import com.alibaba.fastjson.JSON;
import com.alibaba.fastjson.JSONArray;
import com.alibaba.fastjson.JSONException;
import com.alibaba.fastjson.JSONObject;
import com.google.common.collect.ImmutableMap;

import java.util.HashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;

import kd.ai.gai.core.agent.tool.model.OperationParam;
import kd.ai.gai.core.agent.tool.util.CosmicOpenAPIUtils;
import kd.ai.gai.core.agent.tool.util.OpenAPIUtils;
import kd.ai.gai.core.domain.dto.agent.BaseAPI;
import kd.ai.gai.core.domain.dto.agent.CosmicOpenAPIInfo;
import kd.ai.gai.core.domain.dto.agent.CosmicOpenAPIParam;
import kd.ai.gai.core.helper.GPTLicenseHelper;
import kd.ai.gai.core.service.agent.ToolServiceFactory;
import kd.ai.gai.core.trace.entity.BaseResult;
import kd.ai.mindstack.provider.tool.impl.model.GaiToolDefinition;
import kd.ai.mindstack.service.ToolService;
import kd.ai.mindstack.utils.SerializableTuple;
import kd.bos.util.CollectionUtils;

public class ToolServiceImpl implements ToolService {

    @Override
    public SerializableTuple<Map<String, Map<String, Object>>, Map<String, Map<String, Object>>> searchOpenApiParams(long openApiId) {
        // The same parsed info yields both trees, one from the request parameters and one from the
        // response parameters.
        CosmicOpenAPIInfo openApiInfo = CosmicOpenAPIUtils.parserCosmicOpenAPIInfo(openApiId);

        List<CosmicOpenAPIParam> request = openApiInfo.getRequest();
        List<CosmicOpenAPIParam> response = openApiInfo.getResponse();

        Map<String, Map<String, Object>> inputParams = buildParamStructure(request);
        Map<String, Map<String, Object>> outputParams = buildParamStructure(response);

        return new SerializableTuple<>(inputParams, outputParams);
    }

    @Override
    public String call(GaiToolDefinition toolDefinition, String operationId, Map<String, Object> params) {
        // 适配baseapi对象
        BaseAPI api = createBaseApi(toolDefinition, operationId, params);
        // The license check runs before the tool service is looked up or called.
        GPTLicenseHelper.checkLic("gai_tool", api.getToolId());
        BaseResult br = ToolServiceFactory.getService(api).call();
        return JSON.toJSONString(br);
    }

    /**
     * 将参数列表构造成树状结构，统一参数列表结构
     */
    private Map<String, Map<String, Object>> buildParamStructure(List<CosmicOpenAPIParam> params) {
        Map<String, Map<String, Object>> result = new HashMap<>();

        for (CosmicOpenAPIParam param : params) {
            String paramName = param.getParamName();
            Map<String, Object> thisParam = result.computeIfAbsent(paramName, s -> new HashMap<>());

            String paramType = normalizeType(param.getParamType());
            thisParam.put("type", paramType);
            thisParam.put("description", param.getDesc());
            // "required" is true only when the flag is exactly "1".
            thisParam.put("required", param.getIsMust().equals("1"));

            if (CollectionUtils.isEmpty(param.getChildList())) {
                continue;
            }

            // Any lower-cased type containing "array" puts its children under "items.properties";
            // every other type puts them under "properties".
            if (paramType.contains("array")) {
                Map<String, Object> items = new HashMap<>();
                thisParam.put("items", items);

                items.put("type", "object");
                items.put("properties", buildParamStructure(param.getChildList()));
            } else {
                thisParam.put("properties", buildParamStructure(param.getChildList()));
            }
        }
        return result;
    }

    /**
     * A missing type defaults to "string". Lower-casing uses `Locale.ROOT` so the result does not
     * depend on the server's default locale.
     */
    private String normalizeType(String type) {
        if (type == null) {
            return "string";
        }
        return type.toLowerCase(Locale.ROOT);
    }

    /**
     * 构建基础API对象
     */
    private BaseAPI createBaseApi(GaiToolDefinition toolDefinition, String operationId, Map<String, Object> params) {
        // Chooses the builder by tool type; the COSMIC_ACTION builder does not use `operationId`.
        switch (toolDefinition.getType()) {
            case MCP_TOOL:
                return buildBaseApi4McpTool(toolDefinition, operationId, params);
            case OPENAPI:
                return buildBaseApi4OpenApi(toolDefinition, operationId, params);
            case RESTFUL_API:
                return buildBaseApi4Restful(toolDefinition, operationId, params);
            case COSMIC_ACTION:
                return buildBaseApi4CosmicAction(toolDefinition, params);
            default:
                throw new RuntimeException("Unsupported tool type: " + toolDefinition.getType().getCode());
        }
    }

    /**
     * MCP工具适配器
     */
    private BaseAPI buildBaseApi4McpTool(GaiToolDefinition toolDefinition, String operationId, Map<String, Object> params) {
        BaseAPI api = new BaseAPI();
        JSONObject toolParams = new JSONObject();
        // A null argument map yields empty tool params.
        if (params != null) {
            toolParams.putAll(params);
        }
        api.setToolId(toolDefinition.getId());
        api.setToolParams(toolParams);
        api.setOperationId(operationId);
        return api;
    }

    /**
     * 构造单据操作对象
     */
    private BaseAPI buildBaseApi4CosmicAction(GaiToolDefinition toolDefinition, Map<String, Object> params) {
        BaseAPI api = new BaseAPI();
        JSONObject toolParams = new JSONObject();
        if (params != null) {
            toolParams.putAll(params);
        }
        api.setToolId(toolDefinition.getId());
        api.setToolParams(toolParams);
        return api;
    }

    /**
     * 构造OpenApi对象
     */
    private BaseAPI buildBaseApi4OpenApi(GaiToolDefinition toolDefinition, String operationId, Map<String, Object> params) {
        // Unlike the MCP and action builders, this one needs a non-null `params`. A value whose
        // string form parses as JSON, such as "{\"a\":1}" or "[1,2]", is stored as the parsed
        // object or array.
        BaseAPI api = new BaseAPI();
        Map<String, Object> body = new HashMap<>();
        for (Map.Entry<String, Object> entry : params.entrySet()) {
            boolean isJson = isJSONValid(String.valueOf(entry.getValue()));
            if (isJson) {
                body.put(entry.getKey(), JSON.parse(String.valueOf(entry.getValue())));
            } else {
                body.put(entry.getKey(), entry.getValue());
            }
        }
        // Defaults to a page size of 10 unless the caller supplied one.
        if (!body.containsKey("pageSize")) {
            body.put("pageSize", 10);
        }
        // These option variables are always set, and they replace any "optionvariables" value the
        // caller passed in.
        body.put("optionvariables", ImmutableMap.builder()
                .put("mutex_ignoremodify", "true")
                .put("isStrict", "false")
                .put("ignoreValidation", "true")
                .build());
        Map<String, String> header = new HashMap<>(0);
        // The round trip through a JSON string turns the whole body, including the immutable map,
        // into a plain `JSONObject`.
        JSONObject jsonParam = JSONObject.parseObject(JSONObject.toJSONString(body));
        api.setToolId(toolDefinition.getId());
        api.setOperationId(operationId);
        api.setToolParams(jsonParam);
        api.setHeader(header);
        return api;
    }

    /**
     * 构建RESTFUL对象。
     * 1、参数同时封装为body和getParameters。
     * 2、如果是post方式，则封装的body可以直接使用；否则从getParameters取参数封装toolParams。
     */
    private BaseAPI buildBaseApi4Restful(GaiToolDefinition toolDefinition, String operationId, Map<String, Object> params) {
        BaseAPI api = new BaseAPI();
        JSONObject body = new JSONObject();
        JSONArray getParameters = new JSONArray();
        for (Map.Entry<String, Object> entry : params.entrySet()) {
            boolean isJson = isJSONValid(String.valueOf(entry.getValue()));
            if (isJson) {
                body.put(entry.getKey(), JSON.parse(String.valueOf(entry.getValue())));
            } else {
                body.put(entry.getKey(), entry.getValue());
            }
            // get方式的参数
            JSONObject json = new JSONObject();
            json.put("name", entry.getKey());
            json.put("value", entry.getValue());
            getParameters.add(json);
        }
        //获取 toolParams
        Map<String, OperationParam> operationParamMap = OpenAPIUtils.parserRestfulOperationParam(toolDefinition.getConfigTag());
        OperationParam operationParam = operationParamMap.get(operationId);
        JSONObject toolParams = new JSONObject();
        // POST sends the body with parsed JSON values; any other method sends a flat map of names
        // to the raw, unparsed values.
        if (operationParam.getMethod().equalsIgnoreCase("post")) {
            toolParams = body;
        } else {
            for (int i = 0; i < getParameters.size(); i++) {
                JSONObject entry = getParameters.getJSONObject(i);
                toolParams.put(entry.getString("name"), entry.get("value"));
            }
        }
        api.setToolParams(toolParams);
        api.setOperationId(operationId);
        api.setToolId(toolDefinition.getId());
        return api;
    }

    /**
     * 判断字符串是否为json
     */
    public boolean isJSONValid(String json) {
        try {
            JSON.parse(json);
        } catch (JSONException ex) {
            return false;
        }
        return true;
    }
}
