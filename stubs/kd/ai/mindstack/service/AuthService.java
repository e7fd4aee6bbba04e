// Stand-in for the host's auth service interface, which AuthServiceImpl implements.
package kd.ai.mindstack.service;

import java.util.List;
import java.util.Map;

import kd.ai.mindstack.model.ModelInstance;

public interface AuthService {

    Map<String, List<String>> auth(String baseUrl, ModelInstance modelInstance, String requestBody, Map<String, String> header);
}
