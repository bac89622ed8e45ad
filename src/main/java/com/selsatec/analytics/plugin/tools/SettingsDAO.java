package com.selsatec.analytics.plugin.tools;

import android.content.Context;
import android.content.SharedPreferences;

/**
 * The plug-in's persisted settings, kept in one SharedPreferences file of the app. A value comes
 * back in the type it was stored with (String, Integer or Long).
 */
public class SettingsDAO {

    private final SharedPreferences preferences;

    public SettingsDAO(Context context) {
        preferences = context.getSharedPreferences("eva_analytics_settings", Context.MODE_PRIVATE);
    }

    /**
     * Unset keys that the service reads with no null check answer their starting value; every
     * other unset key answers null.
     */
    public Object getSettingsValue(String key) {
        Object value = preferences.getAll().get(key);
        if (value != null)
            return value;
        switch (key) {
            case "port_session_count":
            case "session_open":
                return "false";
            case "session_count":
                return 0;
            case "last_known_event_time":
                return 0L;
            default:
                return null;
        }
    }

    /**
     * Stores a String, Integer or Long at once, so that a process ended right after keeps it;
     * null removes the key.
     */
    public void updateSetting(String key, Object value) {
        SharedPreferences.Editor editor = preferences.edit();
        if (value == null)
            editor.remove(key);
        else if (value instanceof Integer)
            editor.putInt(key, (Integer) value);
        else if (value instanceof Long)
            editor.putLong(key, (Long) value);
        else
            editor.putString(key, value.toString());
        editor.commit();
    }
}
