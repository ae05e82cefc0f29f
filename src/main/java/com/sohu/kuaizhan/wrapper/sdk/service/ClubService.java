/*
 * Declares Retrofit endpoints for login and user data: a form POST that exchanges a WeChat
 * authorization code for a login result returned as a raw string, a query for navigation data, and
 * a lookup of the current user by access token.
 */
package com.sohu.kuaizhan.wrapper.sdk.service;

import com.sohu.kuaizhan.wrapper.navi.module.NaviInfo;
import com.sohu.kuaizhan.wrapper.sdk.model.UserInfo;

import retrofit.Call;
import retrofit.http.Field;
import retrofit.http.FormUrlEncoded;
import retrofit.http.GET;
import retrofit.http.POST;
import retrofit.http.Query;

/**
 * Club相关API
 */
public interface ClubService {
    /**
     * 用户登录微信
     * 将siteId和微信授权返回的code传到此接口, 走club版的微信登录
     */
    @FormUrlEncoded
    @POST("/club/apiv1/union/app-wx-login")
    Call<String> loginFromWX(@Field("site_id") String siteId, @Field("code") String code);

    /**
     * 获取导航数据: NaviInfo
     */
    @GET("/site/ajax-site-public-info")
    Call<NaviInfo> getNaviInfo(@Query("site_id") String siteId);

    /**
     * Returns the UserInfo of the user who owns the token, which is sent as a query parameter.
     */
    @GET("/passport/main/api/app/users/me")
    Call<UserInfo> getUserId(@Query("access_token") String access_token);
}
