/*
 * Tests of the page bridge's actions and of the upload helpers. Each test calls into the app the
 * way page script or a plugin would, then checks the result: WebView loads, cookies, started
 * intents, toasts, view state and the stub server's recorded state. exec fetches the object
 * injected as _cordovaNative and invokes its exec reflectively with service KZSdk, so each action
 * goes through the same dispatch a page call uses. Login and upload tests wait with waitFor
 * because their answers come back from the stub server.
 */
package com.sohu.kuaizhan.wrapper;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.graphics.Bitmap;
import android.net.Uri;
import android.os.Bundle;
import android.os.Looper;
import android.webkit.CookieManager;
import android.webkit.WebView;

import com.sohu.kuaizhan.wrapper.widget.SwipeRefresh;
import com.sohu.kuaizhan.z5498303867.MainActivity;
import com.sohu.kuaizhan.z5498303867.wxapi.WXEntryActivity;
import com.tencent.mm.sdk.modelmsg.SendAuth;
import com.tencent.mm.sdk.openapi.WXAPIFactory;

import java.io.File;
import java.io.FileOutputStream;
import java.lang.reflect.Method;
import java.nio.file.Files;
import java.nio.file.Paths;
import java.util.List;

import org.apache.cordova.CallbackContext;
import org.apache.cordova.plugins.sdk.util.UploadUtils;
import org.json.JSONObject;
import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

public class BridgeTest extends AppTestBase {

    /** What page JS does: _cordovaNative.exec(service, action, callbackId, args). */
    static void exec(Activity activity, String action, String args) throws Exception {
        // If the app has not added this interface, the result is null and the next line throws.
        Object bridge = shadowOf(webView(activity)).getJavascriptInterface("_cordovaNative");
        // Looked up on the runtime class because its type is not referenced here. setAccessible
        // lets a non-public class be invoked.
        Method exec = bridge.getClass().getMethod("exec", String.class, String.class, String.class, String.class);
        exec.setAccessible(true);
        // The callback id cb1 is fixed. args is the JSON string the action parses.
        exec.invoke(bridge, "KZSdk", action, "cb1", args);
        // Idling runs the work the action posts to the main looper before any assertion.
        shadowOf(Looper.getMainLooper()).idle();
    }

    /** WeChat's reply to WXEntryActivity, then the page comes back. */
    private static void weChatReplies(ActivityController<MainActivity> main, int errCode, String code) {
        // Builds the SDK response and packs it into the Bundle extras that WXEntryActivity reads.
        SendAuth.Resp resp = new SendAuth.Resp();
        resp.errCode = errCode;
        resp.code = code;
        Bundle bundle = new Bundle();
        resp.toBundle(bundle);
        // Main is paused while the entry activity handles the reply, as when the app is sent to
        // the background. The entry activity must finish itself, and then main resumes as it would
        // on return.
        main.pause();
        assertTrue(Robolectric.buildActivity(WXEntryActivity.class, new Intent().putExtras(bundle))
                .setup().get().isFinishing());
        main.resume();
    }

    @Test
    public void weixinLoginSignsTheWebViewInAndOpensTheRedirect() throws Exception {
        // Builds its own controller because weChatReplies needs to pause and resume it.
        ActivityController<MainActivity> main = Robolectric.buildActivity(MainActivity.class).setup();
        pageLoads(webView(main.get()), HOME, "首页");
        // The redirect arrives percent-encoded, and the later wait expects HOME + club, so the app
        // must decode it.
        exec(main.get(), "weixin_login", "{\"appid\":\"wx42\",\"redirect\":\"http%3A%2F%2Fz5498303867.kuaizhan.com%2Fclub\"}");
        List<Bundle> sent = WXAPIFactory.SENT_REQUESTS;
        // Only the last recorded request matters; it must carry the appid the page passed.
        assertEquals("wx42", sent.get(sent.size() - 1).getString("_wx_appid"));

        weChatReplies(main, 0, "c1");
        waitFor("redirect", () -> (HOME + "club").equals(shadowOf(webView(main.get())).getLastLoadedUrl()));
        // The cookie for HOME is expected to be exactly access_token=<token>. Stripping the prefix
        // leaves the token, which the stub must map to wx-c1 after code c1 was sent.
        String token = CookieManager.getInstance().getCookie(HOME).replace("access_token=", "");
        assertEquals("wx-c1", state().getJSONObject("accessTokens").getString(token));
    }

    @Test
    public void weixinReplyWithAnErrorSignsNothingIn() throws Exception {
        ActivityController<MainActivity> main = Robolectric.buildActivity(MainActivity.class).setup();
        pageLoads(webView(main.get()), HOME, "首页");
        exec(main.get(), "weixin_login", "{\"appid\":\"wx42\",\"redirect\":\"http%3A%2F%2Fz5498303867.kuaizhan.com%2Fclub\"}");
        weChatReplies(main, SendAuth.Resp.ErrCode.ERR_AUTH_DENIED, "c2");
        // With no positive event to wait for, the test sleeps and idles once. It then checks that
        // no redirect loaded and that the stub holds no token.
        Thread.sleep(300);
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals(HOME, shadowOf(webView(main.get())).getLastLoadedUrl());
        assertEquals(0, state().getJSONObject("accessTokens").length());
    }

    @Test
    public void logoutClearsTheSignInAndOpensTheRedirect() throws Exception {
        MainActivity activity = launch();
        // Setting a sign-in cookie first gives the logout something to clear.
        CookieManager.getInstance().setCookie(HOME, "access_token=t1");
        exec(activity, "logout", "{\"redirect\":\"" + HOME + "club\"}");
        // String.valueOf tolerates getCookie returning null once no cookies remain.
        assertFalse(String.valueOf(CookieManager.getInstance().getCookie(HOME)).contains("t1"));
        assertEquals(HOME + "club", shadowOf(webView(activity)).getLastLoadedUrl());
    }

    private static String sharedText(Activity activity) {
        // Expects the next started activity to be a chooser whose EXTRA_INTENT holds the shared
        // text. Each call consumes one started intent.
        Intent chooser = shadowOf(activity).getNextStartedActivity();
        return ((Intent) chooser.getParcelableExtra(Intent.EXTRA_INTENT)).getStringExtra(Intent.EXTRA_TEXT);
    }

    @Test
    public void shareShowsTheSheetWithThePagesContentOrThePageItself() throws Exception {
        MainActivity activity = launch();
        activity.loadUrl(HOME + "club");
        pageLoads(webView(activity), HOME + "club", "社区");
        // With only a title, the shared text falls back to the current page URL.
        exec(activity, "share", "{\"title\":\"T\"}");
        assertEquals(HOME + "club", sharedText(activity));
        exec(activity, "share", "{\"title\":\"T\",\"content\":\"D\",\"link\":\"http://x.kuaizhan.com/a\","
                + "\"logo\":\"\",\"trigger\":true}");
        assertEquals("D http://x.kuaizhan.com/a", sharedText(activity));
    }

    @Test
    public void exitFinishesTheApp() throws Exception {
        MainActivity activity = launch();
        exec(activity, "exit", "{}");
        assertTrue(activity.isFinishing());
    }

    @Test
    public void disableRefreshEndsAndTurnsOffPullToRefresh() throws Exception {
        MainActivity activity = launch();
        SwipeRefresh swipe = activity.findViewById(R.id.swipe);
        // Both flags are turned on first, so the two assertions show that the action changed them.
        swipe.setEnabled(true);
        swipe.setRefreshing(true);
        exec(activity, "disable_refresh", "{}");
        assertFalse(swipe.isRefreshing());
        assertFalse(swipe.isEnabled());
    }

    /**
     * Writes a 40x30 PNG into the cache folder. Each call overwrites pic.png.
     */
    private static File picture(Activity activity) throws Exception {
        File file = new File(activity.getCacheDir(), "pic.png");
        try (FileOutputStream out = new FileOutputStream(file)) {
            Bitmap.createBitmap(40, 30, Bitmap.Config.ARGB_8888).compress(Bitmap.CompressFormat.PNG, 100, out);
        }
        return file;
    }

    private static void pick(MainActivity activity, File file) throws Exception {
        exec(activity, "choose_pic", "{}");
        // choose_pic must start a GET_CONTENT picker for a result. The reply then returns a file
        // Uri, as if the user had picked the file.
        Intent picker = shadowOf(activity).getNextStartedActivityForResult().intent;
        assertEquals(Intent.ACTION_GET_CONTENT, picker.getAction());
        shadowOf(activity).receiveResult(picker, Activity.RESULT_OK, new Intent().setData(Uri.fromFile(file)));
    }

    @Test
    public void choosePicUploadsThePictureAndHandsItsUrlToThePage() throws Exception {
        MainActivity activity = launch();
        WebView webView = webView(activity);
        pageLoads(webView, HOME, "首页");
        pick(activity, picture(activity));
        // Waits until evaluated JavaScript mentions uploads. The URL the stub recorded must then
        // appear in that script once backslash escapes are removed.
        waitFor("upload", () -> String.valueOf(shadowOf(webView).getLastEvaluatedJavascript()).contains("uploads"));
        String url = state().getJSONArray("uploads").getJSONObject(0).getString("url");
        assertTrue(shadowOf(webView).getLastEvaluatedJavascript().replace("\\", "").contains(url));
    }

    @Test
    public void aFailedUploadSaysSo() throws Exception {
        MainActivity activity = launch();
        // With the page on a host under .invalid, which cannot resolve, the upload must fail. The
        // failure toast text must appear and the stub must record nothing.
        activity.loadUrl("http://nosuchhost.kuaizhan.invalid/");
        pick(activity, picture(activity));
        waitFor("toast", () -> "图片上传失败!".equals(ShadowToast.getTextOfLatestToast()));
        assertEquals(0, state().getJSONArray("uploads").length());

        // In the second case, with about:blank loaded, the failure toast appears without any
        // waiting. The latest dialog must not be left showing.
        ShadowToast.reset();
        activity.loadUrl("about:blank");
        pick(activity, picture(activity));
        assertEquals("图片上传失败!", ShadowToast.getTextOfLatestToast());
        assertFalse(ShadowDialog.getLatestDialog().isShowing());
    }

    @Test
    public void withoutItsCompressFolderAPictureIsUploadedAsItIs() throws Exception {
        MainActivity activity = launch();
        pageLoads(webView(activity), HOME, "首页");
        // A symlink to a missing path sits where the compress folder would be, so nothing can be
        // written there. The upload must then send the original bytes, and the picture file must
        // stay unchanged.
        Files.createSymbolicLink(new File(activity.getCacheDir(), "compress").toPath(), Paths.get("/nonexistent/compress"));
        File picture = picture(activity);
        byte[] original = Files.readAllBytes(picture.toPath());
        pick(activity, picture);
        waitFor("upload", () -> state().getJSONArray("uploads").length() == 1);
        assertArrayEquals(original, Files.readAllBytes(picture.toPath()));
        assertEquals(original.length, state().getJSONArray("uploads").getJSONObject(0).getInt("size"));
    }

    /** A callback that keeps what the upload hands it. */
    static class Result extends CallbackContext {
        /**
         * Set by success. It stays null until the upload reports.
         */
        String url;

        Result() {
            // Uses callback id cb and a null web view, so this callback never talks to a page.
            super("cb", null);
        }

        @Override
        public void success(String message) {
            url = message;
        }
    }

    @Test
    public void uploadAudioHandsTheStoredUrlToItsCallback() throws Exception {
        MainActivity activity = launch();
        pageLoads(webView(activity), HOME, "首页");
        File audio = new File(activity.getCacheDir(), "voice.amr");
        Files.write(audio.toPath(), new byte[]{1, 2, 3});
        Result result = new Result();
        // Called directly rather than through exec. waitFor pumps the looper until success sets
        // url.
        UploadUtils.uploadAudio(activity, result, audio.getPath());
        waitFor("audio url", () -> result.url != null);
        JSONObject upload = state().getJSONArray("uploads").getJSONObject(0);
        assertEquals(upload.getString("url"), result.url);
        assertEquals("voice.amr", upload.getString("filename"));
    }

    @Test
    public void compressAndUploadVideoTranscodesWithFfmpegThenUploads() throws Exception {
        MainActivity activity = launch();
        pageLoads(webView(activity), HOME, "首页");
        File video = new File(activity.getCacheDir(), "clip.mp4");
        // Generates a one-second 64x48 test clip with the system ffmpeg. The test needs ffmpeg on
        // the PATH and fails if it exits nonzero.
        Process ffmpeg = new ProcessBuilder("ffmpeg", "-y", "-loglevel", "error", "-f", "lavfi",
                "-i", "testsrc=duration=1:size=64x48:rate=10", "-pix_fmt", "yuv420p", video.getPath())
                .inheritIO().start();
        assertEquals(0, ffmpeg.waitFor());
        Result result = new Result();
        // The stored filename must start with VID_, not clip.mp4, and no toast may have appeared.
        UploadUtils.compressAndUploadVideo(activity, result, video.getPath());
        waitFor("video url", () -> result.url != null);
        JSONObject upload = state().getJSONArray("uploads").getJSONObject(0);
        assertTrue(upload.getString("filename").startsWith("VID_"));
        assertTrue(upload.getInt("size") > 0);
        assertNull(ShadowToast.getTextOfLatestToast());
    }
}
