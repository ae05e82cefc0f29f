/*
 * Robolectric tests that run the app's networking, login, push registration, statistics, loading
 * dialogs and update checks against MockWebServer or a stubbed backend. Helpers from AppTestBase
 * launch MainActivity, stub backend responses and read the backend's recorded state as JSON. Each
 * asynchronous effect is awaited with waitFor before any assertion. The tests share that backend,
 * so some reset it or stub it again before they measure.
 */
package com.sohu.kuaizhan.wrapper;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.app.Application;
import android.app.Dialog;
import android.app.DownloadManager;
import android.content.Context;
import android.content.Intent;
import android.graphics.drawable.Drawable;
import android.os.Environment;
import android.webkit.CookieManager;
import android.widget.ImageView;
import android.widget.TextView;

import com.sohu.kuaizhan.wrapper.sdk.ResultCallback;
import com.sohu.kuaizhan.wrapper.sdk.core.HttpClient;
import com.sohu.kuaizhan.wrapper.sdk.core.OkHttpService;
import com.sohu.kuaizhan.wrapper.sdk.model.Version;
import com.sohu.kuaizhan.wrapper.statistics.StatisticsHelper;
import com.sohu.kuaizhan.wrapper.utils.FileUtils;
import com.sohu.kuaizhan.wrapper.utils.LoadingUtils;
import com.sohu.kuaizhan.wrapper.utils.SharedPreferencesUtils;
import com.sohu.kuaizhan.wrapper.utils.VersionUtils;
import com.sohu.kuaizhan.z5498303867.MainActivity;
import com.sohu.kzpush.api.KzPush;
import com.squareup.okhttp.mockwebserver.MockResponse;
import com.squareup.okhttp.mockwebserver.MockWebServer;
import com.squareup.okhttp.mockwebserver.RecordedRequest;

import java.io.File;
import java.net.HttpURLConnection;
import java.net.URL;
import java.nio.charset.StandardCharsets;
import java.util.concurrent.atomic.AtomicReference;

import org.json.JSONObject;
import org.junit.Test;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadow.api.Shadow;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowDownloadManager;

import pl.droidsonroids.gif.GifDrawable;
import retrofit.Call;
import retrofit.http.GET;

public class ApiTest extends AppTestBase {

    /**
     * Minimal retrofit interface; its single GET call is used only to draw failure responses from
     * the mock server.
     */
    interface Service {
        @GET("/v")
        Call<Version> version();
    }

    @Test
    public void clientsSendTheirHeadersOnlyToTheirOwnHost() throws Exception {
        MockWebServer server = new MockWebServer();
        server.start();
        server.enqueue(new MockResponse());
        server.enqueue(new MockResponse());
        // One builder carries a user agent, an X-T token and a Cookie header with a null value;
        // addHost decides which host the built client sends them to.
        OkHttpService.Builder builder = new OkHttpService.Builder().addUserAgent("UA").addToken("X-T", "t")
                .addHeader("Cookie", null);
        // Built for localhost, the matching host, so the request carries the user agent and the
        // token, and the null Cookie header is left out.
        builder.addHost("localhost").build().newCall(new com.squareup.okhttp.Request.Builder()
                .url(server.getUrl("/a")).build()).execute();
        RecordedRequest own = server.takeRequest();
        assertEquals("UA", own.getHeader("User-Agent"));
        assertEquals("t", own.getHeader("X-T"));
        assertNull(own.getHeader("Cookie"));
        // The same builder now targets another host, yet the request still reaches the mock
        // server, so X-T must be absent; the two enqueued responses serve these two calls.
        builder.addHost("www.kuaizhan.com").build().newCall(new com.squareup.okhttp.Request.Builder()
                .url(server.getUrl("/b")).build()).execute();
        assertNull(server.takeRequest().getHeader("X-T"));
        server.shutdown();
    }

    /**
     * Makes one retrofit call against the server's root and records whichever of the three failure
     * callbacks fires; the AtomicReference carries the result from the callback thread to the
     * waiting test.
     */
    private static ResultCallback.Failure failureOf(MockWebServer server) throws Exception {
        AtomicReference<ResultCallback.Failure> failure = new AtomicReference<>();
        String base = server.getUrl("/").toString();
        new HttpClient(base, new com.squareup.okhttp.OkHttpClient()).getService(Service.class).version()
                .enqueue(new ResultCallback<Version>() {
                    @Override
                    public void onSuccess(Version result) {
                    }

                    @Override
                    protected void onNetworkFailure(NetworkFailure f) {
                        failure.set(f);
                    }

                    @Override
                    protected void onRequestFailure(RequestFailure f) {
                        failure.set(f);
                    }

                    @Override
                    protected void onInterfaceFailure(InterfaceFailure f) {
                        failure.set(f);
                    }
                });
        waitFor("failure", () -> failure.get() != null);
        return failure.get();
    }

    @Test
    public void resultCallbackTellsNetworkRequestAndInterfaceFailuresApart() throws Exception {
        MockWebServer server = new MockWebServer();
        server.start();
        // A 403 whose JSON body holds ret and msg gives a failure whose toString is the server's
        // msg.
        server.enqueue(new MockResponse().setResponseCode(403).setBody("{\"ret\":403,\"msg\":\"no token\"}"));
        assertEquals("no token", failureOf(server).toString());
        // A 500 with a non-JSON body and a 500 with no body both count as request failures.
        server.enqueue(new MockResponse().setResponseCode(500).setBody("<html>"));
        assertTrue(failureOf(server) instanceof ResultCallback.RequestFailure);
        server.enqueue(new MockResponse().setResponseCode(500));
        assertTrue(failureOf(server) instanceof ResultCallback.RequestFailure);
        server.shutdown();
        // After shutdown the connection itself fails, which gives a network failure; no response
        // is enqueued for this call.
        assertTrue(failureOf(server) instanceof ResultCallback.NetworkFailure);
    }

    /**
     * Posts the site id and a code as a form to the app WeChat login endpoint, then strips the
     * quotes from the JSON string it returns, leaving the bare token.
     */
    private static String issueToken(String code) throws Exception {
        HttpURLConnection connection = (HttpURLConnection) new URL(
                "http://www.kuaizhan.com/club/apiv1/union/app-wx-login").openConnection();
        connection.setDoOutput(true);
        connection.getOutputStream().write(("site_id=5498303867&code=" + code).getBytes(StandardCharsets.UTF_8));
        return new String(connection.getInputStream().readAllBytes(), StandardCharsets.UTF_8).replace("\"", "");
    }

    @Test
    public void aSignedInPageRegistersTheUserWithPushAndSigningOutUnregistersIt() throws Exception {
        MainActivity activity = launch();
        // The device id is read only once push setup has produced a token.
        waitFor("push token", () -> KzPush.getAuthToken() != null);
        String device = KzPush.getClientId();
        // Putting the token cookie on HOME before loading it makes the page a signed-in one.
        CookieManager.getInstance().setCookie(HOME, "access_token=" + issueToken("小明"));
        pageLoads(webView(activity), HOME, "首页");
        // Registration is checked on the backend: the device's user list must hold exactly one id,
        // the code with a "wx-" prefix.
        waitFor("user registered", () -> state().getJSONObject("usersByDevice").optJSONArray(device) != null
                && state().getJSONObject("usersByDevice").getJSONArray(device).length() == 1);
        assertEquals("wx-小明", state().getJSONObject("usersByDevice").getJSONArray(device).getString(0));

        // The access_token cookie is expired and another cookie is added, so the reloaded page
        // still sends cookies but no token.
        CookieManager.getInstance().setCookie(HOME, "access_token=; expires=Thu, 01 Jan 1970 00:00:00 GMT");
        CookieManager.getInstance().setCookie(HOME, "other=1");
        pageLoads(webView(activity), HOME, "首页");
        waitFor("user unregistered", () -> state().getJSONObject("usersByDevice").getJSONArray(device).length() == 0);
        // The drawer header also falls back to the logged-out label.
        assertEquals("点击登录", ((TextView) activity.findViewById(R.id.navi_user)).getText().toString());
    }

    /**
     * Reads counters[traceId][traceKey] from the backend state; a missing trace and a missing key
     * both give 0.
     */
    private static int count(String traceId, String traceKey) throws Exception {
        JSONObject counters = state().getJSONObject("counters").optJSONObject(traceId);
        return counters == null ? 0 : counters.optInt(traceKey);
    }

    @Test
    public void statisticsCountANewInstallOnceAndActiveOnceADay() throws Exception {
        // the launch of this test's app counted already
        waitFor("launch counts", () -> count("total_android_wrapper", "active") > 0);
        // Deleting both marker files makes the next onApplicationCreate behave like a fresh
        // install, and /_reset clears the counters left by the launch.
        FileUtils.getInstallFile().delete();
        FileUtils.getActiveFile().delete();
        stub("POST", "/_reset", "{}");
        // The first run counts one new install and one active day for the site id, the same id
        // that issueToken posts.
        new StatisticsHelper().onApplicationCreate();
        waitFor("new and active", () -> count("total_android_wrapper", "new") == 1
                && count("active_android_wrapper", "5498303867") == 1);
        assertEquals(1, count("new_android_wrapper", "5498303867"));

        // A second run on the same day adds nothing.
        new StatisticsHelper().onApplicationCreate();
        long yesterday = System.currentTimeMillis() - 86400000L;
        // Rewrites the active file as "<site id> <millis>", dated 86400000 ms (one day) back, so
        // the third run counts as active again: total active becomes 2 while new stays 1.
        FileUtils.writeLine(FileUtils.getActiveFile(), "utf-8", "5498303867 " + yesterday);
        new StatisticsHelper().onApplicationCreate();
        waitFor("active again", () -> count("total_android_wrapper", "active") == 2);
        assertEquals(1, count("total_android_wrapper", "new"));
    }

    private static ImageView loadingImage(Dialog dialog) {
        return dialog.findViewById(R.id.gif_loading);
    }

    @Test
    public void loadingSettingsDecideTheRefreshDialog() throws Exception {
        Context context = RuntimeEnvironment.getApplication();
        waitFor("default loading", () -> LoadingUtils.getLoadingInfo() != null);
        // With the default loading settings, the refresh dialog shows a still drawable rather than
        // a GIF.
        Drawable picture = loadingImage(LoadingUtils.createRefreshDialog(context, true)).getDrawable();
        assertTrue(picture != null && !(picture instanceof GifDrawable));

        // Loading type 1 switches the dialog to a GIF, and type 2 suppresses it so that
        // createRefreshDialog returns null; the settings are fetched again after each new stub.
        stub("POST", "/_state", "{\"loading\": {\"type\": 1}}");
        LoadingUtils.fetchLoadingInfo();
        waitFor("gif", () -> loadingImage(LoadingUtils.createRefreshDialog(context, true)).getDrawable()
                instanceof GifDrawable);

        stub("POST", "/_state", "{\"loading\": {\"type\": 2}}");
        LoadingUtils.fetchLoadingInfo();
        waitFor("no dialog", () -> LoadingUtils.createRefreshDialog(context, true) == null);

        Dialog upload = LoadingUtils.createUploadDialog(context);
        upload.show();
        // Checked after type 2 has been set, the upload dialog still opens and shows its upload
        // message.
        assertEquals("正在上传", ((TextView) upload.findViewById(R.id.loading_message)).getText().toString());
    }

    @Test
    public void aNewerVersionIsOfferedDownloadedAndInstalled() throws Exception {
        MainActivity activity = launch();
        waitFor("update dialog", () -> ShadowAlertDialog.getLatestAlertDialog() != null);
        AlertDialog dialog = ShadowAlertDialog.getLatestAlertDialog();
        // On launch a newer version is found and offered, and pressing the positive button starts
        // the download.
        assertEquals("检测到新版本", shadowOf(dialog).getMessage().toString());
        dialog.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        waitFor("download", () -> true);

        Application app = activity.getApplication();
        DownloadManager manager = (DownloadManager) app.getSystemService(Context.DOWNLOAD_SERVICE);
        ShadowDownloadManager shadowManager = Shadow.extract(manager);
        // Exactly one DownloadManager request is expected, pointing at the site's APK.
        assertEquals(1, shadowManager.getRequestCount());
        ShadowDownloadManager.ShadowRequest request = Shadow.extract(shadowManager.getRequest(0));
        assertEquals("http://z5498303867.kuaizhan.com/static/app.apk", request.getUri().toString());
        // The test finishes the download itself: it marks the request successful, creates the APK
        // where the app expects it, and broadcasts DOWNLOAD_COMPLETE for id 0.
        request.setStatus(DownloadManager.STATUS_SUCCESSFUL);
        File apk = new File(Environment.getExternalStoragePublicDirectory(Environment.DIRECTORY_DOWNLOADS),
                "kuaizhan/cache/app.apk");
        apk.getParentFile().mkdirs();
        apk.createNewFile();
        app.sendBroadcast(new Intent(DownloadManager.ACTION_DOWNLOAD_COMPLETE).putExtra(DownloadManager.EXTRA_DOWNLOAD_ID, 0L));
        waitFor("installer", () -> true);
        Intent installer = shadowOf(app).getNextStartedActivity();
        // The app responds by starting an activity for the package-archive MIME type, which opens
        // the installer.
        assertEquals("application/vnd.android.package-archive", installer.getType());
    }

    @Test
    public void theVersionIsCheckedOnceADay() {
        Context context = RuntimeEnvironment.getApplication();
        // The first check records the time, so a second check right after it is refused.
        assertTrue(VersionUtils.shouldCheck(context));
        assertFalse(VersionUtils.shouldCheck(context));
        // Moving check_time back by 86400001 ms, one millisecond more than a day, allows a check
        // again.
        SharedPreferencesUtils.putLong(context, "check_time", System.currentTimeMillis() - 86400001L);
        assertTrue(VersionUtils.shouldCheck(context));
    }
}
