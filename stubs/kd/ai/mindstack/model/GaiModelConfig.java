// Stand-in for the host's model config: one model service with all of its instances.
package kd.ai.mindstack.model;

import java.util.List;

public class GaiModelConfig {

    private String modelNumber;
    private String modelType;
    private int taskQueueSize;
    private int taskWaitTime;
    private List<ModelInstance> instances;

    public String getModelNumber() {
        return modelNumber;
    }

    public void setModelNumber(String modelNumber) {
        this.modelNumber = modelNumber;
    }

    public String getModelType() {
        return modelType;
    }

    public void setModelType(String modelType) {
        this.modelType = modelType;
    }

    public int getTaskQueueSize() {
        return taskQueueSize;
    }

    public void setTaskQueueSize(int taskQueueSize) {
        this.taskQueueSize = taskQueueSize;
    }

    public int getTaskWaitTime() {
        return taskWaitTime;
    }

    public void setTaskWaitTime(int taskWaitTime) {
        this.taskWaitTime = taskWaitTime;
    }

    public List<ModelInstance> getInstances() {
        return instances;
    }

    public void setInstances(List<ModelInstance> instances) {
        this.instances = instances;
    }
}
