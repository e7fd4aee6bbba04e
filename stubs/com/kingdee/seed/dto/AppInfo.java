// Stand-in for the seed service's app record: the secret issued to an app.
package com.kingdee.seed.dto;

public class AppInfo {

    private final String secret;

    public AppInfo(String secret) {
        this.secret = secret;
    }

    public String getSecret() {
        return secret;
    }
}
