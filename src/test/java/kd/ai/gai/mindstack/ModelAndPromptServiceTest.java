/*
 * Tests ModelServiceImpl.getGaiLlmList and PromptServiceImpl.searchPromptInfo against records
 * first saved through ServiceDao and BusinessDataServiceHelper. The helpers derive each instance
 * field from its id and each prompt's texts from its number, so every asserted value can be traced
 * to where it was set.
 */
package kd.ai.gai.mindstack;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.util.Arrays;
import java.util.Collections;
import java.util.List;
import java.util.Map;
import java.util.stream.Collectors;

import kd.ai.aicc.core.AuthorizationType;
import kd.ai.aicc.core.dao.ServiceDao;
import kd.ai.aicc.core.domain.Instance;
import kd.ai.aicc.core.domain.Service;
import kd.ai.mindstack.model.GaiModelConfig;
import kd.ai.mindstack.model.ModelInstance;
import kd.ai.mindstack.model.chat.ChatOptions;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import org.junit.jupiter.api.Test;

class ModelAndPromptServiceTest {

    @Test
    void listsOnlyLlmServicesWithAllInstances() {
        // Two services are saved, and only the one with model type LLM must be listed.
        ServiceDao.save(service("chat_llm", "LLM", instance(7L, AuthorizationType.BAIDU), instance(8L, AuthorizationType.APIKEY)));
        ServiceDao.save(service("embedding", "EMBEDDING", instance(9L, AuthorizationType.APIKEY)));

        List<GaiModelConfig> models = new ModelServiceImpl().getGaiLlmList();

        assertEquals(Collections.singletonList("chat_llm"), models.stream().map(GaiModelConfig::getModelNumber).collect(Collectors.toList()));
        GaiModelConfig model = models.get(0);
        // The task queue size comes from the service's queue length, which service sets to 5.
        assertEquals(5, model.getTaskQueueSize());
        List<ModelInstance> instances = model.getInstances();
        // Instance names join the service number and the instance id, e.g. chat_llm and 7 give
        // chat_llm_7, in the order the instances were given.
        assertEquals(Arrays.asList("chat_llm_7", "chat_llm_8"), instances.stream().map(ModelInstance::getName).collect(Collectors.toList()));
        ModelInstance first = instances.get(0);
        // The auth type enum arrives as its name string. Base URL and model URL both come from the
        // instance's model URL, and the model comes from the service's model config.
        assertEquals("BAIDU", first.getAuthType());
        assertEquals("http://127.0.0.1/m7", first.getBaseUrl());
        assertEquals("http://127.0.0.1/m7", first.getModelUrl());
        assertEquals("http://127.0.0.1/auth", first.getAuthUrl());
        assertEquals("cfg", first.getModel());
        assertEquals("sk7", first.getSecretKey());
        assertEquals("ck7", first.getClientId());
        assertEquals("pk7", first.getProxyUserSecretKey());
    }

    @Test
    void findsEnabledPromptWithItsOptions() {
        // customstyle fields map onto ChatOptions: top_p to topP, max_tokens to maxTokens, and the
        // two penalties to their named getters.
        prompt("styled", "1", "{\"temperature\":0.3,\"top_p\":0.8,\"max_tokens\":100,\"frequency_penalty\":0.1,\"presence_penalty\":0.2}");
        // Without customstyle the options still carry the model but leave temperature null.
        prompt("plain", "1", null);
        prompt("disabled", "0", null);
        PromptServiceImpl prompts = new PromptServiceImpl();

        Map<String, Object> styled = prompts.searchPromptInfo("styled");
        assertEquals("template of styled", styled.get("_prompt_template"));
        ChatOptions options = (ChatOptions) styled.get("_chat_options");
        assertEquals("model of styled", options.getModel());
        assertEquals(0.3, options.getTemperature());
        assertEquals(0.8, options.getTopP());
        assertEquals(100, options.getMaxTokens());
        assertEquals(0.1, options.getFrequencyPenalty());
        assertEquals(0.2, options.getPresencePenalty());

        ChatOptions plain = (ChatOptions) prompts.searchPromptInfo("plain").get("_chat_options");
        assertEquals("model of plain", plain.getModel());
        assertNull(plain.getTemperature());

        // A prompt stored with enable "0" and an unknown number both give an empty map.
        assertTrue(prompts.searchPromptInfo("disabled").isEmpty());
        assertTrue(prompts.searchPromptInfo("unknown").isEmpty());
    }

    private static Service service(String number, String type, Instance... instances) {
        Service service = new Service();
        service.setNumber(number);
        service.setModelType(type);
        // Every service gets the same model config "cfg" and queue length 5.
        service.setModelConfig("cfg");
        service.setQueueLength(5);
        service.setInstances(Arrays.asList(instances));
        return service;
    }

    private static Instance instance(long id, AuthorizationType authType) {
        Instance instance = new Instance();
        instance.setId(id);
        instance.setAuthType(authType);
        instance.setModelUrl("http://127.0.0.1/m" + id);
        instance.setAuthUrl("http://127.0.0.1/auth");
        instance.setSecretKey("sk" + id);
        instance.setClientId("ck" + id);
        instance.setProxyUserSecretKey("pk" + id);
        return instance;
    }

    /**
     * enable is stored as the string "1" or "0"; the template and model texts are derived from the
     * number.
     */
    private static void prompt(String number, String enable, String customStyle) {
        BusinessDataServiceHelper.save("gai_prompt", new DynamicObject().set("number", number).set("enable", enable)
                .set("prompt_tag", "template of " + number).set("language_model", "model of " + number).set("customstyle", customStyle));
    }
}
