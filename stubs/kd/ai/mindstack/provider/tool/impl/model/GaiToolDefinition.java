// Stand-in for the host's tool definition: the tool's id, its type and, for a RESTful tool, its OpenAPI document.
package kd.ai.mindstack.provider.tool.impl.model;

public class GaiToolDefinition {

    public enum ToolType {
        MCP_TOOL("mcp_tool"), OPENAPI("openapi"), RESTFUL_API("restful_api"), COSMIC_ACTION("cosmic_action");

        private final String code;

        ToolType(String code) {
            this.code = code;
        }

        public String getCode() {
            return code;
        }
    }

    private final long id;
    private final ToolType type;
    private final String configTag;

    public GaiToolDefinition(long id, ToolType type, String configTag) {
        this.id = id;
        this.type = type;
        this.configTag = configTag;
    }

    public long getId() {
        return id;
    }

    public ToolType getType() {
        return type;
    }

    public String getConfigTag() {
        return configTag;
    }
}
