package com.ralronia.aegis.core.session;

import java.net.MalformedURLException;

interface Reporter {
    void open(String url, String body, SessionFactory.SessionCallback sessionCallback) throws MalformedURLException;

    void open(String url, String body) throws MalformedURLException;

    void close();
}
