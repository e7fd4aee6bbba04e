// Stand-in for the host's OpenAPI operation: the HTTP method of one operation.
package kd.ai.gai.core.agent.tool.model;

public class OperationParam {

    private final String method;

    public OperationParam(String method) {
        this.method = method;
    }

    public String getMethod() {
        return method;
    }
}
