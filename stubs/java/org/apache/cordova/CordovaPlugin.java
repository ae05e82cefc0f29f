// A small replacement for the Cordova 4.1.1 fork that no registry serves.
package org.apache.cordova;

import android.content.Intent;

/** Base of the plugins named in config.xml; PluginManager creates them. */
public class CordovaPlugin {
    public CordovaInterfaceImpl cordova;
    public String serviceName;

    public final void privateInitialize(String serviceName, CordovaInterfaceImpl cordova) {
        this.serviceName = serviceName;
        this.cordova = cordova;
        pluginInitialize();
    }

    protected void pluginInitialize() {}

    /** Runs a JS call; false if the action is unknown. */
    public boolean execute(String action, String rawArgs, CallbackContext callbackContext) {
        return false;
    }

    public void onActivityResult(int requestCode, int resultCode, Intent intent) {}
}
