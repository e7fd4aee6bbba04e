// Stand-in for the seed service's product request.
package com.kingdee.seed.dto;

public class ProductInfo {

    private String instanceCode;
    private String code;
    private String swCode;
    private String agentCode;

    public void setInstanceCode(String instanceCode) {
        this.instanceCode = instanceCode;
    }

    public void setCode(String code) {
        this.code = code;
    }

    public void setSwCode(String swCode) {
        this.swCode = swCode;
    }

    public void setAgentCode(String agentCode) {
        this.agentCode = agentCode;
    }
}
