// Stand-in for the host's model types.
package kd.ai.aicc.core.domain.enuz;

public enum ModelType {
    LLM("LLM");

    private final String value;

    ModelType(String value) {
        this.value = value;
    }

    public String getValue() {
        return value;
    }
}
