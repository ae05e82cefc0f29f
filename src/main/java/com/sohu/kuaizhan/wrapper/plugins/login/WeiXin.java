/*
 * Runs WeChat login in three steps. createWXLogin registers the app id and wraps the SDK API;
 * login stores the redirect page and sends an authorisation request; onWXAuthResult exchanges the
 * returned code for an access token through ClubService. The app id, redirect URL and last
 * response are static, so the static handlers work without the instance that started the login. A
 * second login before the result arrives replaces mRedirectUrl.
 */
package com.sohu.kuaizhan.wrapper.plugins.login;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;

import com.sohu.kuaizhan.wrapper.KZApplication;
import com.sohu.kuaizhan.wrapper.sdk.ResultCallback;
import com.sohu.kuaizhan.wrapper.sdk.api.ClubApi;
import com.sohu.kuaizhan.wrapper.sdk.service.ClubService;
import com.sohu.kuaizhan.wrapper.utils.LogUtils;
import com.tencent.mm.sdk.modelbase.BaseReq;
import com.tencent.mm.sdk.modelbase.BaseResp;
import com.tencent.mm.sdk.modelmsg.SendAuth;
import com.tencent.mm.sdk.openapi.IWXAPI;
import com.tencent.mm.sdk.openapi.IWXAPIEventHandler;
import com.tencent.mm.sdk.openapi.WXAPIFactory;

import org.apache.cordova.CordovaWebView;

/**
 * 微信登录：发起授权，接收微信的回复，用code到快站登录
 */
public class WeiXin implements IWXAPIEventHandler {
    public static String mAppId;
    // 登录成功后打开的页面
    private static String mRedirectUrl;
    // 微信回复，等页面恢复时处理
    private static SendAuth.Resp mWXAuthResp;

    private final IWXAPI mApi;

    private WeiXin(IWXAPI api) {
        mApi = api;
    }

    public static WeiXin createWXLogin(String appId, Activity activity) {
        mAppId = appId;
        // The last argument turns on the SDK's signature check.
        IWXAPI api = WXAPIFactory.createWXAPI(activity, appId, true);
        api.registerApp(appId);
        return new WeiXin(api);
    }

    public void login(String redirectUrl) {
        mRedirectUrl = redirectUrl;
        SendAuth.Req req = new SendAuth.Req();
        // Requests user-info scope; the state value is a fixed string that this class does not
        // check in the reply.
        req.scope = "snsapi_userinfo";
        req.state = "kuaizhan_wx_login";
        mApi.sendReq(req);
    }

    public void handleIntent(Intent intent) {
        // The SDK parses the intent and calls back onReq or onResp on this instance.
        mApi.handleIntent(intent, this);
    }

    // 微信发来的请求：登录不用
    @Override
    public void onReq(BaseReq req) {
    }

    @Override
    public void onResp(BaseResp resp) {
        if (resp instanceof SendAuth.Resp) {
            // Other response types are ignored, and a newer auth response overwrites one that has
            // not been read yet.
            mWXAuthResp = (SendAuth.Resp) resp;
        }
    }

    // 取出并清除微信回复
    public static SendAuth.Resp getWXAuthResp() {
        SendAuth.Resp resp = mWXAuthResp;
        // Clearing on read means each response is handed out at most once.
        mWXAuthResp = null;
        return resp;
    }

    public static void onWXAuthResult(final CordovaWebView appView, Bundle bundle) {
        SendAuth.Resp resp = new SendAuth.Resp(bundle);
        // Any code other than OK, such as a cancelled or denied request, is only logged and the
        // page is left as it is.
        if (resp.errCode != BaseResp.ErrCode.ERR_OK) {
            LogUtils.d("wx auth failed: " + resp.errCode);
            return;
        }
        // Copied before the asynchronous call, so the callback uses this login's page even if
        // mRedirectUrl changes in the meantime.
        final String redirectUrl = mRedirectUrl;
        ClubApi.getHttpClient().getService(ClubService.class)
                .loginFromWX(KZApplication.getInstance().getSiteId(), resp.code)
                .enqueue(new ResultCallback<String>(appView.getView().getContext()) {
                    @Override
                    public void onSuccess(String accessToken) {
                        // The token is set as an access_token cookie for the redirect URL, and
                        // that page is loaded so it sees the signed-in state.
                        appView.getCookieManager().setCookie(redirectUrl, "access_token=" + accessToken);
                        appView.loadUrl(redirectUrl);
                    }
                });
    }

    public static void logout(CordovaWebView appView, String siteUrl) {
        // An empty value with an expiry at the epoch removes the cookie; reloading the site URL
        // then shows the signed-out page.
        appView.getCookieManager().setCookie(siteUrl,
                "access_token=; expires=Thu, 01 Jan 1970 00:00:00 GMT");
        appView.loadUrl(siteUrl);
    }
}
