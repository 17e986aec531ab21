/*
 * Holds one error's name, numeric code, URL, description and muted flag, and renders them as JSON
 * for reporting or as a log string. Both constructors replace a null URL or description with "NA",
 * while name is stored as given.
 */
package com.ralronia.aegis.core.events;

import org.json.JSONException;
import org.json.JSONObject;

public class ErrorInfo {
    final String name;
    final int errorCode;   // reported as statusCode
    final String url;
    final String description;
    final boolean muted;

    public ErrorInfo(String name, int errorCode, String url, String description) {
        this.name = name;
        this.errorCode = errorCode;
        this.url = url != null ? url : "NA";
        this.description = description != null ? description : "NA";
        // The four-argument constructor always yields an unmuted error.
        muted = false;
    }

    public ErrorInfo(String name, int errorCode, String url, String description, boolean muted) {
        this.name = name;
        this.errorCode = errorCode;
        this.url = url != null ? url : "NA";
        this.description = description != null ? description : "NA";
        this.muted = muted;
    }

    public JSONObject toJson() {
        JSONObject json = new JSONObject();
        try {
            json.put("name", name);
            json.put("errorCode", errorCode);
            json.put("url", url);
            json.put("desc", description);
            json.put("isMuted", muted);
            return json;
        } catch (JSONException e) {
            // Any failure while building the JSON gives an empty object instead of a partial one.
            return new JSONObject();
        }
    }

    @Override
    public String toString() {
        // Uses the same labels, statusCode and response, as the error traces built in
        // PlayerEventReporter.
        return "name = " + name + ", statusCode = " + errorCode +
                ", url = " + url + ", response = " + description;
    }
}
