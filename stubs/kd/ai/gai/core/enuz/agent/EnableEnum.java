// Stand-in for the host's enable flags.
package kd.ai.gai.core.enuz.agent;

public enum EnableEnum {
    YES("1");

    private final String keyStr;

    EnableEnum(String keyStr) {
        this.keyStr = keyStr;
    }

    public String getKeyStr() {
        return keyStr;
    }
}
