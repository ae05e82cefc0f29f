/*
 * Declares the Retrofit endpoints for per-site app configuration: version check, advertising,
 * notices, sharing, loading animation and site info. Most of them put the site id into the URL
 * path. A form POST sends statistics counters. Each method returns an unexecuted Call, so the
 * caller chooses whether to enqueue or execute it.
 */
package com.sohu.kuaizhan.wrapper.sdk.service;

import com.sohu.kuaizhan.wrapper.sdk.model.Advertise;
import com.sohu.kuaizhan.wrapper.sdk.model.LoadingInfo;
import com.sohu.kuaizhan.wrapper.sdk.model.Notice;
import com.sohu.kuaizhan.wrapper.sdk.model.SiteInfo;
import com.sohu.kuaizhan.wrapper.sdk.model.Version;
import com.sohu.kuaizhan.wrapper.share.ShareConfig;
import com.sohu.kuaizhan.wrapper.share.ShareInfo;

import retrofit.Call;
import retrofit.http.Field;
import retrofit.http.FormUrlEncoded;
import retrofit.http.GET;
import retrofit.http.POST;
import retrofit.http.Path;
import retrofit.http.Query;

/**
 * Application相关API
 */
public interface ApplicationService {

    /**
     * Returns the version the server publishes for the site; VersionUtils compares it with the
     * installed version code.
     */
    @GET("/app/{site_id}/check-site-version")
    Call<Version> checkVersion(@Path("site_id") String siteId);

    /**
     * Fetches the site's advertising configuration.
     */
    @GET("/app/config/ad/{site_id}")
    Call<Advertise> getAdvertise(@Path("site_id") String siteId);

    /**
     * Notice Option - 弹窗消息
     */
    @GET("/app/config/notice/{site_id}")
    Call<Notice> getNotice(@Path("site_id") String siteId);

    /**
     * Share Info - 分享数据获取接口
     */
    @GET("/app/config/share-info/{site_id}")
    Call<ShareInfo> getShareInfo(@Path("site_id") String siteId);

    /**
     * Share Config - 分享开关获取
     */
    @GET("/app/config/share/{site_id}")
    Call<ShareConfig> getShareConfig(@Path("site_id") String siteId, @Query("share") String shareType);

    /**
     * LoadingInfo - Loading接口
     */
    @GET("/app/config/loading/{site_id}")
    Call<LoadingInfo> getLoadingInfo(@Path("site_id") String siteId);

    /**
     * 站点信息
     */
    @GET("/app/{site_id}/general-app")
    Call<SiteInfo> getSiteInfo(@Path("site_id") String siteId);

    /**
     * Sends a traceId/traceKey pair as form fields and discards the body as Void. The relative
     * path "newInc" resolves against the base URL of whichever client created the proxy;
     * StatisticsHelper takes that client from PvApi.
     */
    @FormUrlEncoded
    @POST("newInc")
    Call<Void> postStatics(@Field("traceId") String traceId, @Field("traceKey") String traceKey);
}
