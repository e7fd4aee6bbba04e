// Stand-in for the host's form (entity) ids.
package kd.ai.gai.core.enuz.agent;

public enum GaiFormIdEnum {
    GAI_PROMPT("gai_prompt");

    private final String id;

    GaiFormIdEnum(String id) {
        this.id = id;
    }

    public String getId() {
        return id;
    }
}
