// A small replacement for the Cordova 4.1.1 fork that no registry serves.
package org.apache.cordova;

import android.content.Context;
import android.content.Intent;
import android.view.KeyEvent;
import android.view.View;
import android.webkit.CookieManager;

import java.util.List;

public class CordovaWebViewImpl implements CordovaWebView {
    private final CordovaWebViewEngine mEngine;
    private CordovaInterfaceImpl mCordova;
    private PluginManager mPluginManager;

    // back key up goes back in the page history if it can
    private final CordovaWebViewEngine.Client mEngineClient = new CordovaWebViewEngine.Client() {
        @Override
        public Boolean onDispatchKeyEvent(KeyEvent event) {
            if (event.getKeyCode() != KeyEvent.KEYCODE_BACK || event.getAction() != KeyEvent.ACTION_UP) {
                return null;
            }
            if (mEngine.canGoBack()) {
                mEngine.goBack();
                return true;
            }
            return false;
        }
    };

    public CordovaWebViewImpl(CordovaWebViewEngine engine) {
        mEngine = engine;
    }

    public static CordovaWebViewEngine createEngine(Context context, CordovaPreferences preferences) {
        return new CordovaWebViewEngine(context);
    }

    public CordovaWebViewEngine.Client getEngineClient() {
        return mEngineClient;
    }

    @Override
    public void init(CordovaInterfaceImpl cordova, List<PluginEntry> pluginEntries, CordovaPreferences preferences) {
        mCordova = cordova;
        mPluginManager = new PluginManager(this, cordova, pluginEntries);
        mEngine.init(this, cordova, mEngineClient, mPluginManager);
        mPluginManager.init();
    }

    @Override
    public boolean isInitialized() {
        return mCordova != null;
    }

    @Override
    public View getView() {
        return mEngine.getView();
    }

    @Override
    public void loadUrl(String url) {
        postMessage("onNavigationAttempt", url);
        mEngine.loadUrl(url);
    }

    @Override
    public void reload() {
        mEngine.reload();
    }

    @Override
    public String getUrl() {
        return mEngine.getUrl();
    }

    @Override
    public String getTitle() {
        return mEngine.getTitle();
    }

    @Override
    public CordovaWebViewEngine getEngine() {
        return mEngine;
    }

    @Override
    public PluginManager getPluginManager() {
        return mPluginManager;
    }

    @Override
    public CookieManager getCookieManager() {
        return CookieManager.getInstance();
    }

    @Override
    public void handlePause(boolean keepRunning) {
        if (!keepRunning) {
            mEngine.setPaused(true);
        }
    }

    @Override
    public void handleResume(boolean keepRunning) {
        mEngine.setPaused(false);
    }

    /**
     * Plugins hear nothing of start, stop, pause, resume or new intents here, while Cordova's web
     * view forwards each of these to every plugin.
     */
    @Override
    public void handleStart() {
    }

    @Override
    public void handleStop() {
    }

    @Override
    public void handleDestroy() {
        mEngine.destroy();
    }

    @Override
    public void onNewIntent(Intent intent) {
    }

    @Override
    public Object postMessage(String id, Object data) {
        // Messages go straight to the activity interface, whereas Cordova first offers each
        // message to every plugin's onMessage.
        return mCordova.onMessage(id, data);
    }
}
