// A small replacement for the Cordova 4.1.1 fork that no registry serves.
package org.apache.cordova;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;

/** The activity as plugins see it; routes activity results to the plugin that asked. */
public class CordovaInterfaceImpl {
    private static final String KEY_CALLBACK_SERVICE = "callbackService";

    protected Activity mActivity;
    protected PluginManager mPluginManager;
    // service name of the asking plugin, restored after the activity was recreated
    protected String mCallbackService;
    protected int mActivityResultRequestCode;
    public CordovaPlugin activityResultCallback;

    public CordovaInterfaceImpl(Activity activity) {
        mActivity = activity;
    }

    public Activity getActivity() {
        return mActivity;
    }

    public Object onMessage(String id, Object data) {
        return null;
    }

    public void startActivityForResult(CordovaPlugin plugin, Intent intent, int requestCode) {
        setActivityResultCallback(plugin);
        mActivity.startActivityForResult(intent, requestCode);
    }

    /** A plugin still waiting is told its request was cancelled. */
    public void setActivityResultCallback(CordovaPlugin plugin) {
        if (activityResultCallback != null) {
            activityResultCallback.onActivityResult(mActivityResultRequestCode, Activity.RESULT_CANCELED, null);
        }
        activityResultCallback = plugin;
    }

    public void setActivityResultRequestCode(int requestCode) {
        mActivityResultRequestCode = requestCode;
    }

    public boolean onActivityResult(int requestCode, int resultCode, Intent intent) {
        CordovaPlugin callback = activityResultCallback;
        if (callback == null && mCallbackService != null) {
            callback = mPluginManager.getPlugin(mCallbackService);
        }
        activityResultCallback = null;
        mCallbackService = null;
        if (callback == null) {
            return false;
        }
        callback.onActivityResult(requestCode, resultCode, intent);
        return true;
    }

    public void onCordovaInit(PluginManager pluginManager) {
        mPluginManager = pluginManager;
    }

    public void onSaveInstanceState(Bundle outState) {
        if (activityResultCallback != null) {
            outState.putString(KEY_CALLBACK_SERVICE, activityResultCallback.serviceName);
        }
    }

    public void restoreInstanceState(Bundle savedInstanceState) {
        mCallbackService = savedInstanceState.getString(KEY_CALLBACK_SERVICE);
    }
}
