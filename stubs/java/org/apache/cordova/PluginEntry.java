// A small replacement for the Cordova 4.1.1 fork that no registry serves.
package org.apache.cordova;

/** A plugin named in config.xml. */
public class PluginEntry {
    public final String service;
    public final String pluginClass;
    public final boolean onload;

    public PluginEntry(String service, String pluginClass, boolean onload) {
        this.service = service;
        this.pluginClass = pluginClass;
        this.onload = onload;
    }
}
