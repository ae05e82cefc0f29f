// A small replacement for the Cordova 4.1.1 fork that no registry serves.
package org.apache.cordova;

import org.json.JSONObject;

/** Sends a plugin's result back to the page's JS callback. */
public class CallbackContext {
    private final String mCallbackId;
    private final CordovaWebView mWebView;

    public CallbackContext(String callbackId, CordovaWebView webView) {
        mCallbackId = callbackId;
        mWebView = webView;
    }

    public void success(String message) {
        send(true, message);
    }

    public void error(String message) {
        send(false, message);
    }

    private void send(boolean success, String message) {
        mWebView.getEngine().evaluateJavascript("cordova.callbackFromNative(" + JSONObject.quote(mCallbackId)
                + "," + success + "," + JSONObject.quote(message) + ")", null);
    }
}
