// Stand-in for the Ezviz open SDK's EzvizAPI: holds the session's access token, which EZOpenSDK's account checks.
package com.videogo.openapi;

public class EzvizAPI {
    private static final EzvizAPI INSTANCE = new EzvizAPI();
    private volatile String accessToken;

    public static EzvizAPI getInstance() {
        return INSTANCE;
    }

    public void setAccessToken(String accessToken) {
        this.accessToken = accessToken;
    }

    String getAccessToken() {
        return accessToken;
    }
}
