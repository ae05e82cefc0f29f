package com.sohu.kzpush;

import static com.sohu.kuaizhan.wrapper.AppTestBase.HOME;
import static com.sohu.kuaizhan.wrapper.AppTestBase.state;
import static com.sohu.kuaizhan.wrapper.AppTestBase.waitFor;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertThrows;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.app.Notification;
import android.app.NotificationManager;
import android.content.Context;
import android.content.Intent;

import com.sohu.kuaizhan.wrapper.AppTestBase;
import com.sohu.kuaizhan.z5498303867.MainActivity;
import com.sohu.kzpush.api.KzPush;
import com.sohu.kzpush.config.PushBuildConfig;

import java.nio.charset.StandardCharsets;
import java.util.List;

import org.eclipse.paho.client.mqttv3.MqttClient;
import org.eclipse.paho.client.mqttv3.MqttMessage;
import org.eclipse.paho.client.mqttv3.persist.MemoryPersistence;
import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowLog;

/**
 * No test here launches the app for push. Push is already starting when each test body begins.
 */
public class PushTest extends AppTestBase {

    private static void connected() throws Exception {
        // Null is checked first, since client is set only once push has started.
        waitFor("push connected", () -> KzPush.client != null && KzPush.client.isConnected());
    }

    @Test
    public void theAppRegistersTheDeviceGetsATokenAndConnects() throws Exception {
        connected();
        // Devices are keyed by client id. Each push token maps an auth token to a device.
        assertTrue(state().getJSONObject("devices").has(KzPush.getClientId()));
        assertEquals(KzPush.getClientId(), state().getJSONObject("pushTokens")
                .getJSONObject(KzPush.getAuthToken()).getString("deviceToken"));
    }

    @Test
    public void aPublishedMessageIsBroadcastAckedNotifiedAndOpensItsPage() throws Exception {
        connected();
        // A second MQTT client publishes to the same broker the app listens on.
        MqttClient publisher = new MqttClient(PushBuildConfig.MQTT_HOST, "test-publisher", new MemoryPersistence());
        publisher.connect();
        // The payload is the push id, a bar, then JSON. p1 is the id the ack must carry.
        String payload = "p1|{\"message\":\"新帖子\",\"url\":\"" + HOME + "club\"}";
        // QoS 1 and not retained, so the message is not replayed to clients that connect later.
        publisher.publish("kzapp/10001/news", payload.getBytes(StandardCharsets.UTF_8), 1, false);
        publisher.disconnect();
        publisher.close();

        Application app = RuntimeEnvironment.getApplication();
        NotificationManager manager = (NotificationManager) app.getSystemService(Context.NOTIFICATION_SERVICE);
        waitFor("notification", () -> shadowOf(manager).getAllNotifications().size() == 1);
        Intent broadcast = shadowOf(app).getBroadcastIntents().get(0);
        assertEquals("kzapp/10001/news", broadcast.getStringExtra(PushBuildConfig.CALLBACK_TO_APPS_CHANNEL));
        assertEquals("新帖子", broadcast.getStringExtra(PushBuildConfig.CALLBACK_TO_APPS_DATA));
        // The ack reaches the server asynchronously, so it is polled.
        waitFor("ack", () -> state().getJSONArray("acks").length() == 1);
        assertEquals("p1", state().getJSONArray("acks").getJSONObject(0).getString("pushId"));

        Notification notification = shadowOf(manager).getAllNotifications().get(0);
        // The notification's tap intent is started as the activity a push opens.
        Intent open = shadowOf(notification.contentIntent).getSavedIntent();
        MainActivity activity = Robolectric.buildActivity(MainActivity.class, open).setup().get();
        assertEquals(HOME + "club", shadowOf(webView(activity)).getLastLoadedUrl());
    }

    @Test
    public void retryConnectAuthorisesAgainAlsoAfterUnconnect() throws Exception {
        connected();
        String old = KzPush.getAuthToken();
        KzPush.retryConnect();
        // Each retry must bring a new auth token, and it must work after unconnectToService too.
        waitFor("new token", () -> KzPush.getAuthToken() != null && !old.equals(KzPush.getAuthToken()));
        assertTrue(state().getJSONObject("pushTokens").has(KzPush.getAuthToken()));
        assertTrue(KzPush.client.isConnected());
        KzPush.unconnectToService();
        assertFalse(KzPush.client.isConnected());
        KzPush.retryConnect();
        waitFor("connected again", () -> KzPush.client.isConnected());
    }

    private static void refused(String what) throws Exception {
        waitFor(what + " refused", () -> {
            List<ShadowLog.LogItem> logs = ShadowLog.getLogsForTag("KzPush");
            return logs.get(logs.size() - 1).msg.contains("403");
        });
    }

    @Test
    public void refusedRegistrationOrTokenStartsNothingAndNoCredentialsStartNothing() throws Exception {
        connected();
        Context context = RuntimeEnvironment.getApplication();
        // Without a stored device token, initialize registers again. The wrong key is refused with
        // 403, and no token is stored.
        context.getSharedPreferences(PushBuildConfig.KZ_PUSH, 0).edit().remove("device_token").commit();
        KzPush.initialize(context, 10001, "wrong-key");
        refused("registration");
        assertNull(context.getSharedPreferences(PushBuildConfig.KZ_PUSH, 0).getString("device_token", null));

        KzPush.initialize(context, 10001, "kz-push-access-key");
        waitFor("device token", () -> context.getSharedPreferences(PushBuildConfig.KZ_PUSH, 0)
                .getString("device_token", null) != null);
        // A bogus device token makes the token request fail with 403, so the auth token stays
        // null.
        context.getSharedPreferences(PushBuildConfig.KZ_PUSH, 0).edit().putString("device_token", "bogus").commit();
        KzPush.setAuthToken(null);
        KzPush.initialize(context);
        refused("token");
        assertNull(KzPush.getAuthToken());

        // With all credentials cleared, initialize must start no client. The client is nulled by
        // hand so the check can see it stays null.
        context.getSharedPreferences(PushBuildConfig.KZ_PUSH, 0).edit().clear().commit();
        KzPush.unconnectToService();
        KzPush.client = null;
        KzPush.initialize(context);
        // A fixed pause, since nothing is expected to happen.
        Thread.sleep(300);
        assertNull(KzPush.client);
    }

    @Test
    public void aMalformedMessageIsNeitherBroadcastNorAcked() throws Exception {
        Application app = RuntimeEnvironment.getApplication();
        ReceiverCallback callback = new ReceiverCallback(app);
        // A message without the bar separator throws, and so does a body that is not a JSON
        // object. Neither is broadcast or acked.
        assertThrows(Exception.class, () -> callback.messageArrived("kzapp/10001/x", new MqttMessage("p2".getBytes())));
        assertThrows(Exception.class, () -> callback.messageArrived("kzapp/10001/x", new MqttMessage("p3|[1]".getBytes())));
        assertTrue(shadowOf(app).getBroadcastIntents().isEmpty());
        Thread.sleep(300);
        assertEquals(0, state().getJSONArray("acks").length());
    }
}
