// Stand-in for the host's message builders: the texts that KDBizException carries.
package kd.ai.aicc.core;

public class Constant {

    public static String getHMACSHA256_ERROR() {
        return "HmacSHA256 signature failed";
    }

    public static String httpError(String url, String msg) {
        return "http request to " + url + " failed: " + msg;
    }

    public static String getGET_BAIDUTOKEN_ERROR() {
        return "could not get the access token";
    }

    public static String biaduAuthenticationError(String msg) {
        return "Baidu authentication failed: " + msg;
    }

    public static String xmindAiAuthenticationError(String msg) {
        return "XmindAI authentication failed: " + msg;
    }

    public static String internalError(String msg) {
        return "internal error: " + msg;
    }
}
