// A small replacement for the Cordova 4.1.1 fork that no registry serves.
package org.apache.cordova;

import android.content.Context;
import android.graphics.Bitmap;
import android.os.Handler;
import android.os.Looper;
import android.view.KeyEvent;
import android.view.View;
import android.webkit.JavascriptInterface;
import android.webkit.ValueCallback;
import android.webkit.WebChromeClient;
import android.webkit.WebView;
import android.webkit.WebViewClient;

import org.json.JSONException;
import org.json.JSONObject;

/** The one engine: an android.webkit.WebView that reports page events to its CordovaWebView. */
public class CordovaWebViewEngine {

    public interface Client {
        Boolean onDispatchKeyEvent(KeyEvent event);
    }

    private final WebView mWebView;
    private final Handler mMainHandler = new Handler(Looper.getMainLooper());
    private ProgressChangedListener mProgressChangedListener;
    // the title the page reported, null until it does
    private String mTitle;

    public CordovaWebViewEngine(Context context) {
        mWebView = new WebView(context);
    }

    // key events reach the activity directly, so the client is not kept here
    public void init(final CordovaWebView parent, CordovaInterfaceImpl cordova, Client client,
                     final PluginManager pluginManager) {
        // Only JavaScript is enabled here, while Cordova's system engine also turns on further
        // WebView settings such as DOM storage.
        mWebView.getSettings().setJavaScriptEnabled(true);
        mWebView.setWebViewClient(new WebViewClient() {
            @Override
            public void onPageStarted(WebView view, String url, Bitmap favicon) {
                mTitle = null;
                parent.postMessage("onPageStarted", url);
            }

            @Override
            public void onPageFinished(WebView view, String url) {
                parent.postMessage("onPageFinished", url);
            }

            @Override
            public void onReceivedError(WebView view, int errorCode, String description, String failingUrl) {
                JSONObject data = new JSONObject();
                try {
                    data.put("errorCode", errorCode).put("description", description).put("url", failingUrl);
                } catch (JSONException ignore) {
                }
                parent.postMessage("onReceivedError", data);
            }

            @Override
            public boolean shouldOverrideUrlLoading(WebView view, String url) {
                parent.postMessage("onNavigationAttempt", url);
                // Every URL loads inside this WebView. Cordova's system engine instead lets
                // plugins decide and may open the URL outside the app.
                return false;
            }
        });
        mWebView.setWebChromeClient(new WebChromeClient() {
            @Override
            public void onReceivedTitle(WebView view, String title) {
                mTitle = title;
                JSONObject data = new JSONObject();
                try {
                    data.put("title", title);
                } catch (JSONException ignore) {
                }
                parent.postMessage("onReceivedTitle", data);
            }

            @Override
            public void onProgressChanged(WebView view, int newProgress) {
                mProgressChangedListener.onProgressChanged(newProgress);
            }
        });
        // page JS calls _cordovaNative.exec(service, action, callbackId, args) on a bridge thread
        mWebView.addJavascriptInterface(new Object() {
            @JavascriptInterface
            public void exec(final String service, final String action, final String callbackId, final String args) {
                mMainHandler.post(new Runnable() {
                    @Override
                    public void run() {
                        // Plugins run on the main thread here, whereas Cordova calls execute on
                        // the bridge thread.
                        pluginManager.exec(service, action, callbackId, args);
                    }
                });
            }
        }, "_cordovaNative");
    }

    public View getView() {
        return mWebView;
    }

    public void loadUrl(String url) {
        mWebView.loadUrl(url);
    }

    public void reload() {
        mWebView.reload();
    }

    public String getUrl() {
        return mWebView.getUrl();
    }

    public String getTitle() {
        return mTitle != null ? mTitle : mWebView.getTitle();
    }

    public void clearHistory() {
        mWebView.clearHistory();
    }

    public boolean canGoBack() {
        return mWebView.canGoBack();
    }

    public void goBack() {
        mWebView.goBack();
    }

    public void setProgressChangedListener(ProgressChangedListener listener) {
        mProgressChangedListener = listener;
    }

    public void evaluateJavascript(String script, ValueCallback<String> callback) {
        mWebView.evaluateJavascript(script, callback);
    }

    public void setPaused(boolean paused) {
        if (paused) {
            mWebView.onPause();
            mWebView.pauseTimers();
        } else {
            mWebView.onResume();
            mWebView.resumeTimers();
        }
    }

    public void destroy() {
        mWebView.destroy();
    }
}
