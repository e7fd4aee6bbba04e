// Stand-in for the host's OpenAPI parameter, with its child parameters.
package kd.ai.gai.core.domain.dto.agent;

import java.util.List;

public class CosmicOpenAPIParam {

    private String paramName;
    private String paramType;
    private String desc;
    private String isMust;
    private List<CosmicOpenAPIParam> childList;

    public String getParamName() {
        return paramName;
    }

    public void setParamName(String paramName) {
        this.paramName = paramName;
    }

    public String getParamType() {
        return paramType;
    }

    public void setParamType(String paramType) {
        this.paramType = paramType;
    }

    public String getDesc() {
        return desc;
    }

    public void setDesc(String desc) {
        this.desc = desc;
    }

    public String getIsMust() {
        return isMust;
    }

    public void setIsMust(String isMust) {
        this.isMust = isMust;
    }

    public List<CosmicOpenAPIParam> getChildList() {
        return childList;
    }

    public void setChildList(List<CosmicOpenAPIParam> childList) {
        this.childList = childList;
    }
}
