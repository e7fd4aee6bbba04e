/*
 * Tests ToolServiceImpl in three ways. searchOpenApiParams must turn an OpenAPI description
 * registered with CosmicOpenAPIUtils into request and response parameter trees. call must refuse
 * each kind of tool definition with a message naming the tool. isJSONValid must tell JSON from
 * plain text.
 */
package kd.ai.gai.mindstack;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.util.Arrays;
import java.util.Collections;
import java.util.List;
import java.util.Map;

import kd.ai.gai.core.agent.tool.util.CosmicOpenAPIUtils;
import kd.ai.gai.core.domain.dto.agent.CosmicOpenAPIInfo;
import kd.ai.gai.core.domain.dto.agent.CosmicOpenAPIParam;
import kd.ai.mindstack.provider.tool.impl.model.GaiToolDefinition;
import kd.ai.mindstack.provider.tool.impl.model.GaiToolDefinition.ToolType;
import kd.bos.exception.KDBizException;
import org.junit.jupiter.api.Test;

class ToolServiceImplTest {

    private final ToolServiceImpl tools = new ToolServiceImpl();

    @Test
    @SuppressWarnings("unchecked")
    void buildsParameterTrees() {
        CosmicOpenAPIInfo info = new CosmicOpenAPIInfo();
        info.setRequest(Arrays.asList(
                param("customer", "Object", "1", param("name", null, "0")),
                param("lines", "Array<Object>", "1", param("qty", "Integer", "1"))));
        info.setResponse(Collections.singletonList(param("id", "Long", "1")));
        CosmicOpenAPIUtils.register(501L, info);

        // getFirst is the request tree and getSecond the response tree, each keyed by parameter
        // name.
        Map<String, Map<String, Object>> request = tools.searchOpenApiParams(501L).getFirst();

        Map<String, Object> customer = request.get("customer");
        // Type names come out lowercased, and an Object parameter carries its children under
        // properties.
        assertEquals("object", customer.get("type"));
        Map<String, Map<String, Object>> customerProperties = (Map<String, Map<String, Object>>) customer.get("properties");
        // A null parameter type becomes string, and isMust "0" becomes required false.
        assertEquals("string", customerProperties.get("name").get("type"));
        assertEquals(false, customerProperties.get("name").get("required"));
        // For Array<Object> the element schema sits under items, with type object and its own
        // properties.
        Map<String, Object> items = (Map<String, Object>) request.get("lines").get("items");
        assertEquals("object", items.get("type"));
        assertEquals("integer", ((Map<String, Map<String, Object>>) items.get("properties")).get("qty").get("type"));
        assertEquals(true, tools.searchOpenApiParams(501L).getSecond().get("id").get("required"));
        // An id with nothing registered must throw KDBizException.
        assertThrows(KDBizException.class, () -> tools.searchOpenApiParams(502L));
    }

    @Test
    void everyToolTypeStopsAtTheLicenceCheck() {
        // One path with both a get and a post, so both operation ids are tried against the same
        // definition.
        String restful = "{\"paths\":{\"/orders\":{\"parameters\":[],\"get\":{\"operationId\":\"listOrders\"},\"post\":{\"operationId\":\"createOrder\"}}}}";
        Map<String, Object> params = Collections.singletonMap("order", "{\"qty\":2}");
        List<Object[]> calls = Arrays.asList(
                new Object[]{ToolType.MCP_TOOL, "search", null},
                new Object[]{ToolType.OPENAPI, "save", null},
                new Object[]{ToolType.RESTFUL_API, "createOrder", restful},
                new Object[]{ToolType.RESTFUL_API, "listOrders", restful},
                new Object[]{ToolType.COSMIC_ACTION, null, null});
        long id = 600L;
        for (Object[] call : calls) {
            // ++id gives ids 601 to 605, one per call. Each refusal message must contain the
            // matching id, e.g. tool 601 for MCP_TOOL.
            GaiToolDefinition tool = new GaiToolDefinition(++id, (ToolType) call[0], (String) call[2]);
            KDBizException refused = assertThrows(KDBizException.class, () -> tools.call(tool, (String) call[1], params));
            assertTrue(refused.getMessage().contains("tool " + id), refused.getMessage());
        }
    }

    @Test
    void tellsJsonFromText() {
        assertTrue(tools.isJSONValid("{\"a\":[1,2]}"));
        assertFalse(tools.isJSONValid("{not json"));
    }

    /**
     * With no children the varargs give an empty list rather than null.
     */
    private static CosmicOpenAPIParam param(String name, String type, String isMust, CosmicOpenAPIParam... children) {
        CosmicOpenAPIParam param = new CosmicOpenAPIParam();
        param.setParamName(name);
        param.setParamType(type);
        param.setIsMust(isMust);
        param.setChildList(Arrays.asList(children));
        return param;
    }
}
