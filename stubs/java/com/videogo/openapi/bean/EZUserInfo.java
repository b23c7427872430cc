// Stand-in for the Ezviz open SDK's EZUserInfo: the user the access token signs in as.
package com.videogo.openapi.bean;

public class EZUserInfo {
    private final String username;
    private final String nickname;

    public EZUserInfo(String username, String nickname) {
        this.username = username;
        this.nickname = nickname;
    }

    public String getUsername() { return username; }
    public String getNickname() { return nickname; }
    public String getAvatarUrl() { return null; }
    public String getAreaDomain() { return null; }
}
