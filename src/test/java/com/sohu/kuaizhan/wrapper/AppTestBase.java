/*
 * Shared base for the app's Robolectric tests. Subclasses launch MainActivity, replay the
 * WebView's client callbacks by hand through pageLoads, and pump the main looper with waitFor
 * until asynchronous network answers land. The stub server on localhost serves what the app
 * requests and also records what the app did; stub and state read and write that record. After
 * each test, the hook resets the stub and clears the push client's static fields so no test sees
 * another's data or connection. Tests run through AppTestRunner.
 */
package com.sohu.kuaizhan.wrapper;

import static org.junit.Assert.fail;
import static org.robolectric.Shadows.shadowOf;

import android.os.Looper;
import android.webkit.WebView;

import com.sohu.kuaizhan.z5498303867.MainActivity;
import com.sohu.kzpush.api.KzPush;

import java.io.ByteArrayOutputStream;
import java.io.InputStream;
import java.io.OutputStream;
import java.lang.reflect.Field;
import java.net.HttpURLConnection;
import java.net.URL;
import java.nio.charset.StandardCharsets;
import java.util.concurrent.Callable;

import org.json.JSONObject;
import org.junit.After;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.android.controller.ActivityController;

/**
 * Runs the app under Robolectric against the stub server (bash stubs/run.sh).
 */
@RunWith(AppTestRunner.class)
public abstract class AppTestBase {
    /**
     * Base URL the launcher is expected to load first. Tests build subpage URLs by appending paths
     * such as club, so the trailing slash matters.
     */
    public static final String HOME = "http://z5498303867.kuaizhan.com/";

    /**
     * JUnit runs this after every test, failing ones included, so the next test starts from a
     * fresh stub state.
     */
    @After
    public void resetStubServerAndPush() throws Exception {
        stub("POST", "/_reset", "{}");
        // push keeps its client in static fields: each test's app starts it anew
        if (KzPush.client != null) {
            // Disconnects only when a client exists. The reflective clearing below runs either
            // way.
            KzPush.unconnectToService();
        }
        // Each named static is nulled through reflection, which works whether or not the field is
        // private. A name that does not exist throws NoSuchFieldException and fails the teardown.
        for (String name : new String[]{"client", "listener", "callback", "clientId", "authToken"}) {
            Field field = KzPush.class.getDeclaredField(name);
            field.setAccessible(true);
            field.set(null, null);
        }
    }

    /** Calls the stub server's state paths: GET /_state, POST /_state (site data), POST /_reset. */
    public static JSONObject stub(String method, String path, String body) throws Exception {
        // Always targets localhost on the default HTTP port. The path selects the stub's state
        // route.
        HttpURLConnection connection = (HttpURLConnection) new URL("http://localhost" + path).openConnection();
        connection.setRequestMethod(method);
        // A null body sends no request body, as for GET /_state.
        if (body != null) {
            connection.setDoOutput(true);
            try (OutputStream out = connection.getOutputStream()) {
                out.write(body.getBytes(StandardCharsets.UTF_8));
            }
        }
        // getInputStream throws on an HTTP error status, so a failing stub call fails the test.
        // The reply must be a JSON object, or the JSONObject constructor throws.
        try (InputStream in = connection.getInputStream()) {
            ByteArrayOutputStream bytes = new ByteArrayOutputStream();
            in.transferTo(bytes);
            return new JSONObject(bytes.toString("UTF-8"));
        }
    }

    /**
     * Tests read keys such as accessTokens and uploads from this snapshot.
     */
    public static JSONObject state() throws Exception {
        return stub("GET", "/_state", null);
    }

    /** Runs the main looper until the condition holds (network answers arrive on it). */
    public static void waitFor(String what, Callable<Boolean> condition) throws Exception {
        // Uses a 15-second deadline. Each pass first runs pending main-looper tasks and then
        // checks the condition, so a condition that is already true after one idle returns without
        // sleeping.
        long end = System.currentTimeMillis() + 15000;
        while (System.currentTimeMillis() < end) {
            shadowOf(Looper.getMainLooper()).idle();
            if (condition.call()) {
                return;
            }
            // The short sleep lets background network threads progress before the next idle.
            Thread.sleep(20);
        }
        fail("timed out waiting for " + what);
    }

    public static MainActivity launch() {
        // setup() drives the activity to resumed and visible. The controller is dropped here, so
        // tests that must pause and resume build their own.
        ActivityController<MainActivity> controller = Robolectric.buildActivity(MainActivity.class).setup();
        return controller.get();
    }

    public static WebView webView(android.app.Activity activity) {
        return activity.findViewById(R.id.cordova_id);
    }

    /** The web engine's part: the page at url starts, gets its title and finishes. */
    public static void pageLoads(WebView webView, String url, String title) {
        // Replays a successful load in engine order: start, progress 100, title, finish. The final
        // idle runs whatever the app posted in response.
        shadowOf(webView).getWebViewClient().onPageStarted(webView, url, null);
        shadowOf(webView).getWebChromeClient().onProgressChanged(webView, 100);
        shadowOf(webView).getWebChromeClient().onReceivedTitle(webView, title);
        shadowOf(webView).getWebViewClient().onPageFinished(webView, url);
        shadowOf(Looper.getMainLooper()).idle();
    }
}
