/*
 * Loads a JSON dictionary of error and player UI messages, stores it per language through
 * LanguageStore, and serves lookups by error code, by message key, and a layout direction.
 * create(Context) builds the single instance once, filling it from the stored English messages and
 * the stored language JSON; getInstance returns null until create has run. loadErrorMessages
 * parses into local maps and swaps them into the shared maps only after the whole parse succeeds.
 * loadDirection reads the direction from a separate language JSON.
 */
package com.ralronia.aegis.core.data;

import android.content.Context;
import android.util.Log;
import android.view.View;

import com.ralronia.aegis.core.config.ErrorInfo;
import com.ralronia.aegis.core.localization.LanguageStore;
import com.ralronia.aegis.core.localization.Logger;

import java.util.HashMap;
import java.util.Iterator;
import java.util.Map;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class ErrorMessageProvider {
    /**
     * Integer error code to ErrorInfo; getErrorMap returns this same map, so callers see later
     * reloads.
     */
    private final Map errorMap = new HashMap();
    /**
     * Message key to UI string, taken from DICTIONARY.PLAYER_UI.
     */
    private final Map messages = new HashMap();

    /**
     * Stays LTR until loadDirection finds an "rtl" value.
     */
    private int direction = View.LAYOUT_DIRECTION_LTR;
    private static volatile ErrorMessageProvider instance;

    private ErrorMessageProvider() {
    }

    public static synchronized ErrorMessageProvider getInstance() {
        return instance;
    }

    /**
     * Later calls ignore the context and return the existing instance without reloading.
     */
    public static synchronized ErrorMessageProvider create(Context context) {
        if(instance == null) {
            instance = new ErrorMessageProvider();
            instance.loadErrorMessages(context, null, "en");
            instance.loadDirection(context, null);
        }
        return instance;
    }

    public void loadErrorMessages(Context context, String errorMessagesJson, String languageCode) {
        Map errorMap = new HashMap<>();
        Map messages = new HashMap<>();
        // The language code is appended directly, so "en" gives the key "errors_messageen".
        String KEY_ERROR_CODE_MESSAGE = "errors_message" + languageCode;
        LanguageStore languageStore = LanguageStore.getInstance(context);

        // A null or empty argument means reload the copy kept for this language.
        if (errorMessagesJson == null || errorMessagesJson.isEmpty()) {
            errorMessagesJson = languageStore.getString(KEY_ERROR_CODE_MESSAGE);
        }

        // Return if both the given and the stored errorMessagesJson are empty
        if (errorMessagesJson == null || errorMessagesJson.isEmpty())
            return;

        try {
            JSONObject mainJSON = new JSONObject(errorMessagesJson);
            String KEY_DICTIONARY = "DICTIONARY";
            String KEY_PLAYER_UI = "PLAYER_UI";
            // Expected shape:
            // {"DICTIONARY":{"PLAYER_UI":{...},"ERROR_CODES":{name:message}},"ERROR_CODE_MAP":{name:{"codes":[...]}}};
            // a missing section throws and abandons the load.
            JSONObject messageObj = mainJSON.getJSONObject(KEY_DICTIONARY).getJSONObject(KEY_PLAYER_UI);
            String KEY_ERROR_CODES = "ERROR_CODES";
            JSONObject messageTemplate = mainJSON.getJSONObject(KEY_DICTIONARY).getJSONObject(KEY_ERROR_CODES);

            String KEY_ERROR_CODE_MAP = "ERROR_CODE_MAP";
            JSONObject mapObj = mainJSON.getJSONObject(KEY_ERROR_CODE_MAP);

            Iterator<String> keys = mapObj.keys();

            while (keys.hasNext()) {
                String key = keys.next();
                JSONObject codeObj = mapObj.getJSONObject(key);
                JSONArray array = codeObj.getJSONArray("codes");
                // Each name in ERROR_CODE_MAP needs a message under ERROR_CODES, otherwise
                // getString throws and nothing is applied.
                String errorMessage = messageTemplate.getString(key);
                for (int i = 0; i < array.length(); i++) {
                    int code = array.getInt(i);
                    ErrorInfo errorInfo = new ErrorInfo(code, key, errorMessage);
                    // A code listed under two names keeps whichever name is iterated last.
                    errorMap.put(code, errorInfo);
                }
            }


            Iterator<String> messageKeys = messageObj.keys();
            while (messageKeys.hasNext()){
                String key = messageKeys.next();
                messages.put(key,messageObj.optString(key));
            }
        } catch (Exception e) {
            // On any failure the stored JSON and the current maps stay as they were.
            Logger.error("ErrorMdgProvider", Log.getStackTraceString(e));
            return;
        }
        // kept only once it parses, so a malformed one never replaces the stored messages
        languageStore.putString(KEY_ERROR_CODE_MESSAGE, errorMessagesJson);
        this.errorMap.clear();
        this.errorMap.putAll(errorMap);
        this.messages.clear();
        this.messages.putAll(messages);
    }

    /**
     * A non-null json is stored before it is parsed; null falls back to the stored copy, and with
     * nothing stored the current direction is left unchanged.
     */
    public void loadDirection(Context context, String json) {
        String KEY_LANGUAGE = "LANGUAGE";
        LanguageStore languageStore = LanguageStore.getInstance(context);
        String direction = "ltr";

        if (json != null) {
            languageStore.putString(KEY_LANGUAGE, json);
        }

        if (json == null || json.isEmpty()) {
            json = languageStore.getString(KEY_LANGUAGE);
        }
        if (json == null || json.isEmpty()) return;
        try {
            JSONObject jsonObject = new JSONObject(json);
            direction = jsonObject.optString("DIRECTION", "ltr");
        } catch (JSONException e) {
            // After a parse failure the local value is still "ltr", so the direction resets to
            // LTR.
            Logger.error("ErrorMdgProvider", Log.getStackTraceString(e));
        }

        // Only the exact lowercase "rtl" selects RTL; "RTL" or any other value gives LTR.
        if ("rtl".equals(direction)) {
            this.direction = View.LAYOUT_DIRECTION_RTL;
        } else {
            this.direction = View.LAYOUT_DIRECTION_LTR;
        }
    }

    /**
     * Falls back when the key is absent, so callers always get a string they chose.
     */
    public String getMessage(String key, String fallback) {
        if(messages.get(key) == null){
            return fallback;
        } else {
            return  (String)messages.get(key);
        }
    }

    /**
     * Get the error map
     * @return the error map
     */
    public Map getErrorMap() {
        return errorMap;
    }

    public int getDirection() {
        return this.direction;
    }
}
