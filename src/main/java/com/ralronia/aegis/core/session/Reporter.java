/*
 * Defines a sender that delivers a body to a URL, optionally with a session callback, and can be
 * closed.
 */
package com.ralronia.aegis.core.session;

import java.net.MalformedURLException;

interface Reporter {
    void send(String url, String body, SessionFactory.SessionCallback sessionCallback) throws MalformedURLException;

    void send(String url, String body) throws MalformedURLException;

    void close();
}
