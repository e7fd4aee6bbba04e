// Example host: fills the stand-in stores, loads the four services as the host does and prints what each returns.
package host;

import com.alibaba.fastjson.JSON;

import java.util.Arrays;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.ServiceLoader;

import kd.ai.aicc.core.AuthorizationType;
import kd.ai.aicc.core.dao.ServiceDao;
import kd.ai.aicc.core.domain.Instance;
import kd.ai.aicc.core.domain.Service;
import kd.ai.aicc.core.domain.enuz.ModelType;
import kd.ai.gai.core.agent.tool.util.CosmicOpenAPIUtils;
import kd.ai.gai.core.domain.dto.agent.CosmicOpenAPIInfo;
import kd.ai.gai.core.domain.dto.agent.CosmicOpenAPIParam;
import kd.ai.gai.core.enuz.agent.GaiFormIdEnum;
import kd.ai.mindstack.model.GaiModelConfig;
import kd.ai.mindstack.model.ModelInstance;
import kd.ai.mindstack.provider.tool.impl.model.GaiToolDefinition;
import kd.ai.mindstack.service.AuthService;
import kd.ai.mindstack.service.ModelService;
import kd.ai.mindstack.service.PromptService;
import kd.ai.mindstack.service.ToolService;
import kd.ai.mindstack.utils.SerializableTuple;
import kd.bos.context.RequestContext;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.exception.KDBizException;
import kd.bos.servicehelper.BusinessDataServiceHelper;

public class HostExample {

    public static void main(String[] args) {
        RequestContext.set(new RequestContext("100001", "示例租户"));

        Service llm = new Service();
        llm.setNumber("demo_llm");
        llm.setModelType(ModelType.LLM.getValue());
        llm.setModelConfig("demo-model");
        llm.setSupportStream(true);
        llm.setInstances(Arrays.asList(instance(1L, AuthorizationType.OAUTHTOKEN), instance(2L, AuthorizationType.KINGDEE)));
        ServiceDao.save(llm);

        BusinessDataServiceHelper.save(GaiFormIdEnum.GAI_PROMPT.getId(), new DynamicObject()
                .set("number", "greeting").set("enable", "1").set("language_model", "demo_llm")
                .set("prompt_tag", "Greet {name} in one sentence.")
                .set("customstyle", "{\"temperature\":0.7,\"top_p\":0.9,\"max_tokens\":512,\"frequency_penalty\":0,\"presence_penalty\":0}"));

        CosmicOpenAPIInfo openApi = new CosmicOpenAPIInfo();
        openApi.setRequest(Collections.singletonList(param("customer", "Object",
                Collections.singletonList(param("name", "String", null)))));
        openApi.setResponse(Collections.singletonList(param("id", "Long", null)));
        CosmicOpenAPIUtils.register(1001L, openApi);

        List<GaiModelConfig> models = load(ModelService.class).getGaiLlmList();
        System.out.println("model list: " + JSON.toJSONString(models));
        for (ModelInstance instance : models.get(0).getInstances()) {
            Map<String, List<String>> headers = load(AuthService.class).auth(instance.getBaseUrl(), instance, "{\"messages\":[]}", new HashMap<>());
            System.out.println("auth headers of " + instance.getName() + ": " + headers);
        }
        System.out.println("prompt info: " + JSON.toJSONString(load(PromptService.class).searchPromptInfo("greeting")));

        ToolService tools = load(ToolService.class);
        SerializableTuple<Map<String, Map<String, Object>>, Map<String, Map<String, Object>>> params = tools.searchOpenApiParams(1001L);
        System.out.println("OpenAPI request parameters: " + JSON.toJSONString(params.getFirst()));
        System.out.println("OpenAPI response parameters: " + JSON.toJSONString(params.getSecond()));
        try {
            tools.call(new GaiToolDefinition(1001L, GaiToolDefinition.ToolType.OPENAPI, null), "save",
                    Collections.singletonMap("customer", "{\"name\":\"Li\"}"));
        } catch (KDBizException e) {
            System.out.println("tool call refused: " + e.getMessage());
        }
    }

    private static <T> T load(Class<T> type) {
        return ServiceLoader.load(type).iterator().next();
    }

    private static Instance instance(long id, AuthorizationType authType) {
        Instance instance = new Instance();
        instance.setId(id);
        instance.setAuthType(authType);
        instance.setModelUrl("http://127.0.0.1:8080/v1/chat/completions");
        instance.setSecretKey("secret-" + id);
        return instance;
    }

    private static CosmicOpenAPIParam param(String name, String type, List<CosmicOpenAPIParam> children) {
        CosmicOpenAPIParam param = new CosmicOpenAPIParam();
        param.setParamName(name);
        param.setParamType(type);
        param.setDesc(name);
        param.setIsMust("1");
        param.setChildList(children);
        return param;
    }
}
