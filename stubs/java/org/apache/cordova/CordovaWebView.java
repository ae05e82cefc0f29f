// A small replacement for the Cordova 4.1.1 fork that no registry serves.
package org.apache.cordova;

import android.content.Intent;
import android.view.View;
import android.webkit.CookieManager;

import java.util.List;

public interface CordovaWebView {
    void init(CordovaInterfaceImpl cordova, List<PluginEntry> pluginEntries, CordovaPreferences preferences);
    boolean isInitialized();
    View getView();
    void loadUrl(String url);
    void reload();
    String getUrl();
    String getTitle();
    CordovaWebViewEngine getEngine();
    PluginManager getPluginManager();
    CookieManager getCookieManager();
    void handlePause(boolean keepRunning);
    void handleResume(boolean keepRunning);
    void handleStart();
    void handleStop();
    void handleDestroy();
    void onNewIntent(Intent intent);
    // hands an engine event (onPageStarted, onReceivedTitle, ...) to the activity
    Object postMessage(String id, Object data);
}
