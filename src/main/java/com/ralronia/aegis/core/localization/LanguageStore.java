/*
 * Persists language descriptions as JSON strings in a private SharedPreferences file, keyed by
 * language code. saveLanguage writes one entry, and getLanguage reads it back. getLanguage returns
 * a LanguageInfo only when an errors-message entry for that language has also been stored through
 * putString. getInstance shares one store built from the first Context it receives.
 */
package com.ralronia.aegis.core.localization;

import android.content.Context;
import android.content.SharedPreferences;
import android.util.Log;

import com.ralronia.aegis.core.config.LanguageInfo;

import org.json.JSONException;
import org.json.JSONObject;

public class LanguageStore {

    private static LanguageStore instance;

    private SharedPreferences prefs;

    /**
     * The public constructor also allows stores made outside getInstance; all of them use the same
     * preferences file.
     */
    public LanguageStore(Context context) {
        prefs = context.getSharedPreferences("com_ralronia_aegis", Context.MODE_PRIVATE);
    }

    public String getString(String key) {
        return prefs.getString(key, null);
    }

    public static LanguageStore getInstance(Context context) {
        if (instance == null) {
            instance = new LanguageStore(context);
        }
        return instance;
    }

    public void putString(String key, String value) {
        // apply makes the value visible to readers at once and writes it to disk in the
        // background.
        prefs.edit().putString(key, value).apply();
    }

    public void putBoolean(String key, boolean value) {
        prefs.edit().putBoolean(key, value).apply();
    }

    /**
     * Returns null when there is no entry under lang, when the JSON cannot be parsed, or when the
     * matching errors entry is missing.
     */
    public LanguageInfo getLanguage(String lang) {

        String storedLanguage = prefs.getString(lang, null);
        LanguageInfo languageInfo = null;
        if (storedLanguage != null) {
            try {
                JSONObject languageJson = new JSONObject(storedLanguage);
                // optString yields an empty string for any absent field rather than throwing.
                String id = languageJson.optString("id");
                String name = languageJson.optString("name");
                String language = languageJson.optString("language");
                String hash = languageJson.optString("hash");
                String direction = languageJson.optString("direction");
                // Only the exact text "rtl" gives direction 1; anything else, including a missing
                // value, gives 0.
                int dir = "rtl".equals(direction) ? 1 : 0;
                // The key is built from the language field inside the JSON, so for "en" the key
                // read is "errors_messageen".
                String errors = getString("errors_message" + language);
                if (errors != null) {
                    languageInfo = new LanguageInfo(id, name, language, dir, hash);
                }

            } catch (JSONException e) {
                Logger.logError(LanguageStore.class.getName(), Log.getStackTraceString(e));
            }
        }

        return languageInfo;
    }

    public void saveLanguage(LanguageInfo language) {
        JSONObject languageJson = new JSONObject();
        try {
            languageJson.put("id", language.getId());
            languageJson.put("name", language.getName());
            languageJson.put("language", language.getLanguage());
            languageJson.put("direction", language.getDirection());
            languageJson.put("hash", language.getHash());
            // The entry key is the language code, which is the same key that getLanguage expects
            // as its lang argument.
            putString(language.getLanguage(), languageJson.toString());
         } catch (JSONException e) {
           // ignored
        }
    }
}
