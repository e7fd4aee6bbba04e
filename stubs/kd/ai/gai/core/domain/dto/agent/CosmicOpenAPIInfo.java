// Stand-in for the host's OpenAPI description: its request and response parameters.
package kd.ai.gai.core.domain.dto.agent;

import java.util.List;

public class CosmicOpenAPIInfo {

    private List<CosmicOpenAPIParam> request;
    private List<CosmicOpenAPIParam> response;

    public List<CosmicOpenAPIParam> getRequest() {
        return request;
    }

    public void setRequest(List<CosmicOpenAPIParam> request) {
        this.request = request;
    }

    public List<CosmicOpenAPIParam> getResponse() {
        return response;
    }

    public void setResponse(List<CosmicOpenAPIParam> response) {
        this.response = response;
    }
}
