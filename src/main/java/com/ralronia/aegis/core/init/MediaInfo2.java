package com.ralronia.aegis.core.init;

public class MediaInfo2 {

    String id;
    String title;
    String secret;
    String token;

    public MediaInfo2(String id, String title, String secret, String token) {
        this.id = id;
        this.title = title;
        this.secret = secret;
        this.token = token;
    }

    public String getToken() {
        return token;
    }

    public String getSecret() {
        return secret;
    }
}
