// A small replacement for the Cordova 4.1.1 fork that no registry serves.
package org.apache.cordova;

import android.content.res.Configuration;

import java.util.Collection;
import java.util.LinkedHashMap;

/** Creates the plugins of config.xml and hands them JS calls and activity events. */
public class PluginManager {
    private final CordovaWebView mWebView;
    private final CordovaInterfaceImpl mCordova;
    private final LinkedHashMap<String, PluginEntry> mEntries = new LinkedHashMap<String, PluginEntry>();
    private final LinkedHashMap<String, CordovaPlugin> mPlugins = new LinkedHashMap<String, CordovaPlugin>();

    public PluginManager(CordovaWebView webView, CordovaInterfaceImpl cordova, Collection<PluginEntry> pluginEntries) {
        mWebView = webView;
        mCordova = cordova;
        for (PluginEntry entry : pluginEntries) {
            mEntries.put(entry.service, entry);
        }
    }

    public void init() {
        for (PluginEntry entry : mEntries.values()) {
            if (entry.onload) {
                getPlugin(entry.service);
            }
        }
    }

    /** The plugin for a service, created on first use; null if config.xml does not name it. */
    public CordovaPlugin getPlugin(String service) {
        CordovaPlugin plugin = mPlugins.get(service);
        PluginEntry entry = mEntries.get(service);
        if (plugin == null && entry != null) {
            try {
                plugin = (CordovaPlugin) Class.forName(entry.pluginClass).getDeclaredConstructor().newInstance();
            } catch (Exception e) {
                throw new RuntimeException("Cannot create plugin " + entry.pluginClass, e);
            }
            mPlugins.put(service, plugin);
            plugin.privateInitialize(service, mCordova);
        }
        return plugin;
    }

    public void exec(String service, String action, String callbackId, String rawArgs) {
        CordovaPlugin plugin = getPlugin(service);
        CallbackContext callbackContext = new CallbackContext(callbackId, mWebView);
        if (plugin == null) {
            // Errors go back as plain strings, while Cordova reports class-not-found and
            // invalid-action as PluginResult statuses.
            callbackContext.error("Class not found");
        } else if (!plugin.execute(action, rawArgs, callbackContext)) {
            callbackContext.error("Invalid action");
        }
    }

    /**
     * This does nothing here, while Cordova passes the new configuration to every created plugin.
     */
    public void onConfigurationChanged(Configuration newConfig) {
    }
}
