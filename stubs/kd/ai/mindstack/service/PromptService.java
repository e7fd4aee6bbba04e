// Stand-in for the host's prompt service interface, which PromptServiceImpl implements.
package kd.ai.mindstack.service;

import java.util.Map;

public interface PromptService {

    Map<String, Object> searchPromptInfo(String number);
}
