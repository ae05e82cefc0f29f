/*
 * Routes Cordova calls for this plugin to a list of observers. pluginInitialize fills the list
 * with one PageObserver and attaches it to the hosting activity. execute then gives each action to
 * the first observer whose set contains it, while every observer receives every activity result.
 */
package org.apache.cordova.plugins.sdk;

import android.content.Intent;

import com.sohu.kuaizhan.wrapper.activity.KZWebActivity;

import java.util.ArrayList;
import java.util.List;

import org.apache.cordova.CallbackContext;
import org.apache.cordova.CordovaPlugin;
import org.apache.cordova.plugins.sdk.observer.PageObserver;
import org.apache.cordova.plugins.sdk.observer.PluginObserver;

/** The "KZSdk" plugin of config.xml: hands each JS action to the observer that registered it. */
public class KZSdkPlugin extends CordovaPlugin {
    private final List<PluginObserver> mObservers = new ArrayList<PluginObserver>();

    @Override
    protected void pluginInitialize() {
        // The cast throws ClassCastException if the plugin is hosted by any other activity type.
        KZWebActivity activity = (KZWebActivity) cordova.getActivity();
        mObservers.add(new PageObserver());
        for (PluginObserver observer : mObservers) {
            observer.attach(activity, this);
        }
    }

    @Override
    public boolean execute(String action, String rawArgs, CallbackContext callbackContext) {
        for (PluginObserver observer : mObservers) {
            if (observer.hasAction(action)) {
                observer.onAction(action, rawArgs, callbackContext, cordova.getActivity().getPackageName());
                // True tells the plugin manager the action was handled; returning false makes it
                // answer the page with an invalid-action error.
                return true;
            }
        }
        return false;
    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent intent) {
        for (PluginObserver observer : mObservers) {
            observer.onActivityResult(requestCode, resultCode, intent);
        }
    }
}
