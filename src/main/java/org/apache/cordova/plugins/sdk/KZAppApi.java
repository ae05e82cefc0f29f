/*
 * Declares the calls a host activity implements for the page: bar title and colour, popup and
 * drawer menus, back and more-button handling, new-message state, page type, WeChat login, logout,
 * sharing, exit, reset and refresh. Only the methods that take a CallbackContext get a way to
 * answer the page's JS callback.
 */
package org.apache.cordova.plugins.sdk;

import com.sohu.kuaizhan.wrapper.navi.module.KZMenuItem;
import com.sohu.kuaizhan.wrapper.navi.module.KZPopMenuItem;

import java.util.List;

import org.apache.cordova.CallbackContext;

/** What the web page may ask of the activity through the SDK plugin. */
public interface KZAppApi {
    void setActionBarTitle(String title);
    void setActionBarColor(String color);
    void setBackClick(boolean set, CallbackContext callbackContext);
    void setWebPopMenu(List<KZPopMenuItem> menus, CallbackContext callbackContext);
    void setActionMoreClick(boolean set, CallbackContext callbackContext);
    void setNewMessage(boolean set, CallbackContext callbackContext);
    void setPageType(int type);
    void setLeftDrawerMenu(List<KZMenuItem> menus, CallbackContext callbackContext);
    void wxLogin(String appId, String redirectUrl);
    void logout(String siteUrl);
    void share(String title, String desc, String img, String url, boolean withLocalImg);
    void exit();
    void reset();
    void disableRefresh();
}
