// A small replacement for the Cordova 4.1.1 fork that no registry serves.
package org.apache.cordova;

import android.content.Context;
import android.content.res.XmlResourceParser;

import org.xmlpull.v1.XmlPullParser;

import java.util.ArrayList;

/** Reads res/xml/config.xml: preferences and plugin entries. */
public class ConfigXmlParser {
    private final CordovaPreferences mPrefs = new CordovaPreferences();
    private final ArrayList<PluginEntry> mPluginEntries = new ArrayList<PluginEntry>();

    public CordovaPreferences getPreferences() {
        return mPrefs;
    }

    public ArrayList<PluginEntry> getPluginEntries() {
        return mPluginEntries;
    }

    public void parse(Context context) {
        // If config.xml is missing, id is 0 and getXml throws here. Cordova's parser instead logs
        // that the file is missing and returns.
        int id = context.getResources().getIdentifier("config", "xml", context.getPackageName());
        XmlResourceParser xml = context.getResources().getXml(id);
        String service = null;
        String pluginClass = null;
        boolean onload = false;
        try {
            for (int event = xml.getEventType(); event != XmlPullParser.END_DOCUMENT; event = xml.next()) {
                String tag = xml.getName();
                if (event == XmlPullParser.START_TAG) {
                    String name = xml.getAttributeValue(null, "name");
                    String value = xml.getAttributeValue(null, "value");
                    if ("preference".equals(tag)) {
                        mPrefs.set(name, value);
                    } else if ("feature".equals(tag)) {
                        service = name;
                        pluginClass = null;
                        onload = false;
                    } else if ("param".equals(tag) && "android-package".equals(name)) {
                        pluginClass = value;
                    } else if ("param".equals(tag) && "onload".equals(name)) {
                        onload = "true".equals(value);
                    }
                } else if (event == XmlPullParser.END_TAG && "feature".equals(tag)) {
                    mPluginEntries.add(new PluginEntry(service, pluginClass, onload));
                }
            }
        } catch (Exception e) {
            // Cordova's parser prints parse and read errors rather than throwing.
            throw new RuntimeException("Cannot read config.xml", e);
        } finally {
            xml.close();
        }
    }
}
