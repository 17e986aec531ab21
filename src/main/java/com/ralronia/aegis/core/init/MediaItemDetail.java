package com.ralronia.aegis.core.init;

public class MediaItemDetail {

    String id;
    String title;
    String secret;
    String token;

    public MediaItemDetail(String id, String title, String secret, String token) {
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
