// Stand-in for the host's model instance: where and how one model instance is called.
package kd.ai.mindstack.model;

public class ModelInstance {

    private long id;
    private String name;
    private String baseUrl;
    private String authUrl;
    private String authType;
    private String modelUrl;
    private String model;
    private boolean stream;
    private int maxparallel;
    private String paralleltype;
    private String secretKey;
    private String clientId;
    private String proxyUserSecretKey;

    public long getId() {
        return id;
    }

    public void setId(long id) {
        this.id = id;
    }

    public String getName() {
        return name;
    }

    public void setName(String name) {
        this.name = name;
    }

    public String getBaseUrl() {
        return baseUrl;
    }

    public void setBaseUrl(String baseUrl) {
        this.baseUrl = baseUrl;
    }

    public String getAuthUrl() {
        return authUrl;
    }

    public void setAuthUrl(String authUrl) {
        this.authUrl = authUrl;
    }

    public String getAuthType() {
        return authType;
    }

    public void setAuthType(String authType) {
        this.authType = authType;
    }

    public String getModelUrl() {
        return modelUrl;
    }

    public void setModelUrl(String modelUrl) {
        this.modelUrl = modelUrl;
    }

    public String getModel() {
        return model;
    }

    public void setModel(String model) {
        this.model = model;
    }

    public boolean isStream() {
        return stream;
    }

    public void setStream(boolean stream) {
        this.stream = stream;
    }

    public int getMaxparallel() {
        return maxparallel;
    }

    public void setMaxparallel(int maxparallel) {
        this.maxparallel = maxparallel;
    }

    public String getParalleltype() {
        return paralleltype;
    }

    public void setParalleltype(String paralleltype) {
        this.paralleltype = paralleltype;
    }

    public String getSecretKey() {
        return secretKey;
    }

    public void setSecretKey(String secretKey) {
        this.secretKey = secretKey;
    }

    public String getClientId() {
        return clientId;
    }

    public void setClientId(String clientId) {
        this.clientId = clientId;
    }

    public String getProxyUserSecretKey() {
        return proxyUserSecretKey;
    }

    public void setProxyUserSecretKey(String proxyUserSecretKey) {
        this.proxyUserSecretKey = proxyUserSecretKey;
    }
}
