// A small replacement for the Cordova 4.1.1 fork that no registry serves.
package org.apache.cordova;

import android.os.Bundle;

import java.util.HashMap;
import java.util.Locale;

/** Preferences from config.xml; names are case-insensitive, intent extras override them. */
public class CordovaPreferences {
    private final HashMap<String, String> mPrefs = new HashMap<String, String>();
    private Bundle mExtras;

    public void set(String name, String value) {
        mPrefs.put(name.toLowerCase(Locale.ENGLISH), value);
    }

    public void setPreferencesBundle(Bundle extras) {
        mExtras = extras;
    }

    public String getString(String name, String defaultValue) {
        name = name.toLowerCase(Locale.ENGLISH);
        Object value = mExtras != null ? mExtras.get(name) : null;
        if (value == null) {
            value = mPrefs.get(name);
        }
        return value != null ? value.toString() : defaultValue;
    }

    public boolean getBoolean(String name, boolean defaultValue) {
        String value = getString(name, null);
        return value != null ? Boolean.parseBoolean(value) : defaultValue;
    }
}
