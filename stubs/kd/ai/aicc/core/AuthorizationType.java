// Stand-in for the host's model auth types; NONE is a model without auth.
package kd.ai.aicc.core;

public enum AuthorizationType {
    NONE, API2SIGN, OAUTHTOKEN, APIKEY, XMINDAI, BAIDU, AWS_SIGN_V4, TENCENT_HUNYUAN_V1, TENCENT_HUNYUAN_PRO_V3, KINGDEE, DOUBAO,
    KD_DATA_PACKAGE;

    public static AuthorizationType parse(String name) {
        for (AuthorizationType type : values()) {
            if (type.name().equals(name)) {
                return type;
            }
        }
        return NONE;
    }
}
