// Stand-in for the host's model service interface, which ModelServiceImpl implements.
package kd.ai.mindstack.service;

import java.util.List;

import kd.ai.mindstack.model.GaiModelConfig;

public interface ModelService {

    List<GaiModelConfig> getGaiLlmList();
}
