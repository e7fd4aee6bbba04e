// Stand-in for the host's model service record: one model service and its instances.
package kd.ai.aicc.core.domain;

import java.util.List;

public class Service {

    private String number;
    private String modelType;
    private int queueLength;
    private int waitTime;
    private List<Instance> instances;
    private String modelConfig;
    private boolean supportStream;

    public String getNumber() {
        return number;
    }

    public void setNumber(String number) {
        this.number = number;
    }

    public String getModelType() {
        return modelType;
    }

    public void setModelType(String modelType) {
        this.modelType = modelType;
    }

    public int getQueueLength() {
        return queueLength;
    }

    public void setQueueLength(int queueLength) {
        this.queueLength = queueLength;
    }

    public int getWaitTime() {
        return waitTime;
    }

    public void setWaitTime(int waitTime) {
        this.waitTime = waitTime;
    }

    public List<Instance> getInstances() {
        return instances;
    }

    public void setInstances(List<Instance> instances) {
        this.instances = instances;
    }

    public String getModelConfig() {
        return modelConfig;
    }

    public void setModelConfig(String modelConfig) {
        this.modelConfig = modelConfig;
    }

    public boolean isSupportStream() {
        return supportStream;
    }

    public void setSupportStream(boolean supportStream) {
        this.supportStream = supportStream;
    }
}
