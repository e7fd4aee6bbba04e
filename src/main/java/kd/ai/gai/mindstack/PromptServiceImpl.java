/*
 * Looks up an enabled prompt by its number and returns its template together with chat options
 * built from its model number and optional style settings. The result map has the keys
 * "_prompt_template" and "_chat_options", or is empty when no enabled prompt matches.
 */
package kd.ai.gai.mindstack;

import com.alibaba.fastjson.JSONObject;

import java.util.HashMap;
import java.util.Map;

import kd.ai.gai.core.enuz.agent.EnableEnum;
import kd.ai.gai.core.enuz.agent.GaiFormIdEnum;
import kd.ai.mindstack.model.chat.ChatOptions;
import kd.ai.mindstack.service.PromptService;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.utils.StringUtils;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.BusinessDataServiceHelper;

public class PromptServiceImpl implements PromptService {

    @Override
    public Map<String,Object> searchPromptInfo(String number){
        Map<String, Object> result = new HashMap<>(2);
        // The filter requires both the enabled flag and an exact number match; if nothing matches,
        // the method returns an empty map rather than null.
        DynamicObject promptDo = BusinessDataServiceHelper.loadSingle(GaiFormIdEnum.GAI_PROMPT.getId(), new QFilter("enable", "=", EnableEnum.YES.getKeyStr())
                .and("number", "=", number).toArray());
        if (promptDo != null) {
            String customStyle = promptDo.getString("customstyle");
            String modelNumber = promptDo.getString("language_model");
            ChatOptions.Builder chatOptionsBuilder = ChatOptions.builder()
                            .model(modelNumber);
            // Style keys missing from the JSON come back from fastjson's getters as null, and
            // those nulls are passed to the builder unchanged.
            if(StringUtils.isNotEmpty(customStyle)){
                JSONObject customStyleJo = JSONObject.parseObject(customStyle);
                chatOptionsBuilder
                        .frequencyPenalty(customStyleJo.getDouble("frequency_penalty"))
                        .topP(customStyleJo.getDouble("top_p"))
                        .maxTokens(customStyleJo.getInteger("max_tokens"))
                        .presencePenalty(customStyleJo.getDouble("presence_penalty"))
                        .temperature(customStyleJo.getDouble("temperature"));
            }
            String promptTag = promptDo.getString("prompt_tag");
            ChatOptions chatOptions = chatOptionsBuilder.build();
            result.put("_prompt_template", promptTag);
            result.put("_chat_options", chatOptions);
        }
        return result;
    }

}
