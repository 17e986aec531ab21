/*
 * Supplies the analytics base URL and the update endpoint, which is that base with "update/"
 * appended.
 */
package com.ralronia.aegis.core.session;

abstract class AnalyticsUrls {

    private static String base = "https://stats.example/api/v2/";

    static String getApiBaseUrl() {
        return base;
    }

    static String getUpdateUrl() {
        return base + "update/";
    }
}
