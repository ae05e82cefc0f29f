/*
 * Carries page actions from the web page to the hosting activity and, for photo picking, back
 * again. registerAction fills mActionSet with nine action names, and onAction matches the incoming
 * name against them. Every branch except app_jump posts its work to mMainHandler, and most of them
 * parse rawArgs as JSON before calling a method on mActivity. choose_pic opens the system content
 * picker and keeps the caller's callback in mCallback. onActivityResult takes that callback,
 * clears it, and uploads the picked image with CompressAndUploadPicTask, answering with a JSON
 * array holding the uploaded URL or with an error string.
 */
package org.apache.cordova.plugins.sdk.observer;

import android.app.Activity;
import android.content.Intent;
import android.net.Uri;
import android.util.Log;

import com.google.gson.Gson;
import com.sohu.kuaizhan.wrapper.navi.module.KZMenuItem;
import com.sohu.kuaizhan.wrapper.utils.LogUtils;
import com.sohu.kuaizhan.wrapper.utils.PathUtils;
import com.sohu.kuaizhan.wrapper.utils.ToastUtils;

import java.net.URLDecoder;
import java.util.ArrayList;
import java.util.List;

import org.apache.cordova.CallbackContext;
import org.apache.cordova.plugins.sdk.task.KZUploadTask;
import org.apache.cordova.plugins.sdk.util.UploadUtils;
import org.json.JSONArray;
import org.json.JSONObject;

public class PageObserver extends PluginObserver {
    /**
     * Set once from getRequestCode when the observer is built; onActivityResult compares against
     * it to pick out the photo picker's result.
     */
    private final int REQUEST_CHOOSE_PHOTO = getRequestCode();
    /**
     * Holds the callback between launching the picker and receiving its result; a second
     * choose_pic before the first result overwrites it, so only the latest caller gets a reply.
     */
    private CallbackContext mCallback;

    @Override
    public void registerAction() {
        // Each name added here has a matching branch in onAction below.
        mActionSet.add("set_left_drawer_menu");
        mActionSet.add("set_page_type");
        mActionSet.add("weixin_login");
        mActionSet.add("logout");
        mActionSet.add("share");
        mActionSet.add("exit");
        mActionSet.add("choose_pic");
        mActionSet.add("disable_refresh");
        mActionSet.add("app_jump");
    }

    @Override
    public void onAction(final String action, final String rawArgs, final CallbackContext callbackContext, final String appid) {
        if ("set_left_drawer_menu".equals(action)) {
            // post defers the work, so onAction returns before the menu is built or applied.
            mMainHandler.post(new Runnable() {
                @Override
                public void run() {
                    try {
                        JSONObject obj = new JSONObject(rawArgs);
                        // Expects {"menuArray":[{"id":...,"name":...}, ...]}; one item missing id
                        // or name throws, and the catch then drops the whole list instead of
                        // applying part of it. An empty array yields an empty menu.
                        JSONArray arr = obj.getJSONArray("menuArray");
                        List<KZMenuItem> leftDrawerMenu = new ArrayList<KZMenuItem>();
                        for (int i = 0; i < arr.length(); i++) {
                            JSONObject menuObj = arr.getJSONObject(i);
                            String id = menuObj.getString("id");
                            String name = menuObj.getString("name");
                            KZMenuItem menuItem = new KZMenuItem();
                            menuItem.id = id;
                            menuItem.name = name;
                            leftDrawerMenu.add(menuItem);
                        }
                        // callbackContext is passed on, so the activity rather than this class
                        // answers the page.
                        mActivity.setLeftDrawerMenu(leftDrawerMenu, callbackContext);
                    } catch (Exception e) {
                    }
                }
            });
        } else if (action.equals("set_page_type")) {
            mMainHandler.post(new Runnable() {
                @Override
                public void run() {
                    try {
                        // The page type is always 0; rawArgs is not read for this action.
                        mActivity.setPageType(0);
                    } catch (Exception e) {
                    }
                }
            });
        } else if (action.equals("weixin_login")) {
            mMainHandler.post(new Runnable() {
                @Override
                public void run() {
                    try {
                        JSONObject obj = new JSONObject(rawArgs);
                        String appId = obj.getString("appid");
                        LogUtils.d(appId);
                        String redirect = obj.getString("redirect");
                        // The redirect arrives URL-encoded and is decoded as UTF-8 first, for
                        // example "a%2Fb" becomes "a/b".
                        redirect = URLDecoder.decode(redirect, "utf-8");
                        mActivity.wxLogin(appId, redirect);
                    } catch (Exception e) {
                    }
                }
            });
        } else if (action.equals("logout")) {
            mMainHandler.post(new Runnable() {
                @Override
                public void run() {
                    try {
                        JSONObject obj = new JSONObject(rawArgs);
                        // Unlike weixin_login, this redirect is passed on exactly as received,
                        // without decoding.
                        String redirect = obj.getString("redirect");
                        mActivity.logout(redirect);
                    } catch (Exception e) {
                    }
                }
            });
        } else if (action.equals("share")) {
            mMainHandler.post(new Runnable() {
                @Override
                public void run() {
                    try {
                        JSONObject obj = new JSONObject(rawArgs);
                        String title = obj.getString("title");
                        String content = obj.getString("content");
                        String url = obj.getString("link");
                        String img = obj.getString("logo");
                        // All five keys are required; if any is missing or trigger is not a
                        // boolean, the catch falls back to the no-argument share. Note that img is
                        // passed before url, the reverse of the key order here.
                        boolean trigger = obj.getBoolean("trigger");
                        mActivity.share(title, content, img, url, trigger);
                    } catch (Exception e) {
                        mActivity.share();
                    }
                }
            });
        }else if ("exit".equals(action)) {
            mMainHandler.post(new Runnable() {
                @Override
                public void run() {
                    mActivity.exit();
                }
            });
        }else if ("choose_pic".equals(action)) {
            mMainHandler.post(new Runnable() {
                @Override
                public void run() {
                    // The callback is stored inside the posted Runnable, just before the picker
                    // starts, so it is in place by the time a result can arrive.
                    mCallback = callbackContext;
                    Intent intent = new Intent(Intent.ACTION_GET_CONTENT);
                    intent.setType("image/*");
                    startActivityForResult(intent, REQUEST_CHOOSE_PHOTO);
                }
            });
        }else if ("disable_refresh".equals(action)) {
            mMainHandler.post(new Runnable() {
                @Override
                public void run() {
                    mActivity.disableRefresh();
                }
            });
        }else if ("app_jump".equals(action)) {
            // app_jump only logs its name and sends nothing back to the callback.
            Log.e("kuaizhan", action);
        }
    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent intent) {
        if (requestCode == REQUEST_CHOOSE_PHOTO) {
            // The callback is copied and the field cleared first, so a later choose_pic can store
            // its own callback without changing who receives this upload's reply.
            final CallbackContext chooseCallback = mCallback;
            mCallback = null;
            if (resultCode == Activity.RESULT_OK) {
                Uri imageUri = intent.getData();
                // The content URI is turned into a file path because the upload task opens its
                // input as a File.
                String realPath = PathUtils.getPath(mActivity, imageUri);
                // The upload runs asynchronously; this method returns at once and one of the
                // callbacks below fires later.
                UploadUtils.doUpload(mActivity, new KZUploadTask.Callback() {
                    @Override
                    public void onSuccess(String url) {
                        if (chooseCallback != null) {
                            // The reply is a one-element JSON array, for example url "x/1.jpg" is
                            // sent as ["x/1.jpg"].
                            List<String> list = new ArrayList<String>(1);
                            list.add(url);
                            Gson gson = new Gson();
                            String json = gson.toJson(list);
                            chooseCallback.success(json);
                        }

                    }

                    @Override
                    public void onFailure() {
                        // On failure the user sees a toast and the page receives the same message
                        // as its error.
                        ToastUtils.showMessage(mActivity, "图片上传失败!");
                        if (chooseCallback != null) {
                            chooseCallback.error("图片上传失败!");
                        }
                    }
                }, realPath, KZUploadTask.CompressAndUploadPicTask.class);
            } else if (chooseCallback != null) {
                // Any result code other than RESULT_OK is reported to the page as "cancel".
                chooseCallback.error("cancel");
            }
        }
    }
}
