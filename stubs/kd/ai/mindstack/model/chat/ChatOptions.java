// Stand-in for the host's chat options: the model and its sampling options, null where unset.
package kd.ai.mindstack.model.chat;

public class ChatOptions {

    private String model;
    private Double frequencyPenalty;
    private Double topP;
    private Integer maxTokens;
    private Double presencePenalty;
    private Double temperature;

    public static Builder builder() {
        return new Builder();
    }

    public String getModel() {
        return model;
    }

    public Double getFrequencyPenalty() {
        return frequencyPenalty;
    }

    public Double getTopP() {
        return topP;
    }

    public Integer getMaxTokens() {
        return maxTokens;
    }

    public Double getPresencePenalty() {
        return presencePenalty;
    }

    public Double getTemperature() {
        return temperature;
    }

    public static class Builder {

        private final ChatOptions options = new ChatOptions();

        public Builder model(String model) {
            options.model = model;
            return this;
        }

        public Builder frequencyPenalty(Double frequencyPenalty) {
            options.frequencyPenalty = frequencyPenalty;
            return this;
        }

        public Builder topP(Double topP) {
            options.topP = topP;
            return this;
        }

        public Builder maxTokens(Integer maxTokens) {
            options.maxTokens = maxTokens;
            return this;
        }

        public Builder presencePenalty(Double presencePenalty) {
            options.presencePenalty = presencePenalty;
            return this;
        }

        public Builder temperature(Double temperature) {
            options.temperature = temperature;
            return this;
        }

        public ChatOptions build() {
            return options;
        }
    }
}
