package org.apache.cordova.plugins.sdk.observer;

import android.content.Intent;
import android.os.Handler;
import android.os.Looper;

import com.sohu.kuaizhan.wrapper.activity.KZWebActivity;

import java.util.HashSet;
import java.util.Set;

import org.apache.cordova.CallbackContext;
import org.apache.cordova.CordovaPlugin;

/** Handles the JS actions it registers in mActionSet, for the SDK plugin. */
public abstract class PluginObserver {
    // request codes for startActivityForResult, one new code per call
    private static int mNextRequestCode = 100;

    protected Set<String> mActionSet = new HashSet<String>();
    protected Handler mMainHandler = new Handler(Looper.getMainLooper());
    protected KZWebActivity mActivity;
    private CordovaPlugin mPlugin;

    protected static int getRequestCode() {
        return mNextRequestCode++;
    }

    /** Called by the plugin once: keeps the activity and plugin, then registers the actions. */
    public void attach(KZWebActivity activity, CordovaPlugin plugin) {
        mActivity = activity;
        mPlugin = plugin;
        registerAction();
    }

    public boolean hasAction(String action) {
        return mActionSet.contains(action);
    }

    public abstract void registerAction();

    public abstract void onAction(String action, String rawArgs, CallbackContext callbackContext, String appid);

    public void onActivityResult(int requestCode, int resultCode, Intent intent) {
    }

    /** The result comes back through the plugin to onActivityResult. */
    protected void startActivityForResult(Intent intent, int requestCode) {
        mPlugin.cordova.startActivityForResult(mPlugin, intent, requestCode);
    }
}
