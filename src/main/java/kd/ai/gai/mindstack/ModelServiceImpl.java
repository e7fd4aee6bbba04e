/*
 * Turns every stored LLM service and its instances into `GaiModelConfig` objects, copying queue
 * limits, endpoints, auth settings and secrets into the shape that the model layer consumes.
 */
package kd.ai.gai.mindstack;

import java.util.ArrayList;
import java.util.List;

import kd.ai.aicc.core.dao.ServiceDao;
import kd.ai.aicc.core.domain.Instance;
import kd.ai.aicc.core.domain.Service;
import kd.ai.aicc.core.domain.enuz.ModelType;
import kd.ai.mindstack.model.GaiModelConfig;
import kd.ai.mindstack.model.ModelInstance;
import kd.ai.mindstack.service.ModelService;

public class ModelServiceImpl implements ModelService {

    @Override
    public List<GaiModelConfig> getGaiLlmList() {
        // Only services of the LLM model type are loaded.
        List<Service> modelList = ServiceDao.getModelList(ModelType.LLM.getValue());
        List<GaiModelConfig> modelConfigList = new ArrayList<>(modelList.size());
        for (Service model : modelList) {
            GaiModelConfig modelConfig = new GaiModelConfig();
            modelConfig.setModelNumber(model.getNumber());
            modelConfig.setModelType(model.getModelType());
            modelConfig.setTaskQueueSize(model.getQueueLength());
            modelConfig.setTaskWaitTime(model.getWaitTime());
            List<ModelInstance> instanceInfoList = getModelInstances(model);
            modelConfig.setInstances(instanceInfoList);
            modelConfigList.add(modelConfig);
        }
        return modelConfigList;
    }

    /**
     * Maps each stored instance one-to-one, in order, into a `ModelInstance` that carries its
     * parent service's model config and stream flag.
     */
    private static List<ModelInstance> getModelInstances(Service model) {
        List<Instance> instanceList = model.getInstances();
        List<ModelInstance> instanceInfoList = new ArrayList<>(instanceList.size());
        for (Instance ins : instanceList) {
            ModelInstance instance = new ModelInstance();
            instance.setId(ins.getId());
            // The name joins the service number and the instance id, so service "m1" with instance
            // 42 is named "m1_42".
            instance.setName(String.format("%s_%s", model.getNumber(), ins.getId()));
            // The base URL and the model URL both come from the same stored model URL;
            // `AuthServiceImpl` appends the BAIDU token to the base URL.
            instance.setBaseUrl(ins.getModelUrl());
            instance.setAuthUrl(ins.getAuthUrl());
            // The enum's name is stored as a string, and this string is what
            // `AuthorizationType.parse` reads when `auth` chooses a branch.
            instance.setAuthType(ins.getAuthType().name());
            instance.setModelUrl(ins.getModelUrl());
            instance.setModel(model.getModelConfig());
            instance.setStream(model.isSupportStream());
            instance.setMaxparallel(ins.getMaxParallel());
            instance.setParalleltype(ins.getParallelType());
            instance.setSecretKey(ins.getSecretKey());
            instance.setClientId(ins.getClientId());
            instance.setProxyUserSecretKey(ins.getProxyUserSecretKey());
            instanceInfoList.add(instance);
        }
        return instanceInfoList;
    }
}
