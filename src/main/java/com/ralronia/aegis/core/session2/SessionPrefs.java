/*
 * Stores the viewer's playback speed, quality and caption choice in a SharedPreferences file of
 * their own, separate from the language store. The shared instance keeps no state. Every call
 * opens the file through the Context it is given, so any Context of the app reaches the same
 * values.
 */
package com.ralronia.aegis.core.session2;

import android.content.Context;
import android.content.SharedPreferences;

public class SessionPrefs {

    private static final String SETTINGS_PREFS_NAME = "com_ralronia_aegis_session";
    private static final String PREF_KEY_SPEED = "speed";
    private static final String PREF_KEY_QUALITY = "quality";
    private static final String PREF_KEY_CAPTION = "caption";

    private static SessionPrefs instance;

    public static synchronized SessionPrefs getInstance() {
        if (instance == null) {
            instance = new SessionPrefs();
        }
        return instance;
    }

    public void setSpeed(Context context, float speed) {
        SharedPreferences prefs = context.getSharedPreferences(SETTINGS_PREFS_NAME, Context.MODE_PRIVATE);
        // apply updates the in-memory preferences at once and writes to disk in the background, so
        // a getSpeed call straight afterwards sees the new value.
        prefs.edit().putFloat(PREF_KEY_SPEED, speed).apply();
    }

    public float getSpeed(Context context) {
        SharedPreferences prefs = context.getSharedPreferences(SETTINGS_PREFS_NAME, Context.MODE_PRIVATE);
        // Normal speed, 1.0, is returned until a speed has been saved.
        return prefs.getFloat(PREF_KEY_SPEED, 1.0f);
    }

    public void setQuality(Context context, int quality) {
        SharedPreferences prefs = context.getSharedPreferences(SETTINGS_PREFS_NAME, Context.MODE_PRIVATE);
        prefs.edit().putInt(PREF_KEY_QUALITY, quality).apply();
    }

    public int getQuality(Context context) {
        SharedPreferences prefs = context.getSharedPreferences(SETTINGS_PREFS_NAME, Context.MODE_PRIVATE);
        // 0 is returned until a quality has been saved.
        return prefs.getInt(PREF_KEY_QUALITY, 0);
    }

    public void setCaption(Context context, String caption) {
        SharedPreferences prefs = context.getSharedPreferences(SETTINGS_PREFS_NAME, Context.MODE_PRIVATE);
        prefs.edit().putString(PREF_KEY_CAPTION, caption).apply();
    }

    public String getCaption(Context context) {
        SharedPreferences prefs = context.getSharedPreferences(SETTINGS_PREFS_NAME, Context.MODE_PRIVATE);
        // null means that no caption has been chosen yet.
        return prefs.getString(PREF_KEY_CAPTION, null);
    }

}
