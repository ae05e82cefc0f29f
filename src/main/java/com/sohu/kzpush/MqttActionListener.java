/*
 * Listens for the result of an MQTT action. On success it subscribes to wildcard topics for both
 * the access id and the client id. On failure it waits a configured delay on a Timer thread, then
 * posts a message to a Handler that asks KzPush to reconnect. The Handler hop moves the retry off
 * the Timer thread and onto the looper thread that built the listener.
 */
package com.sohu.kzpush;

import android.os.Handler;
import android.os.Message;
import android.util.Log;

import com.sohu.kzpush.api.KzPush;
import com.sohu.kzpush.config.PushBuildConfig;
import com.sohu.kzpush.exception.KzPushException;
import com.sohu.kzpush.internal.MqttAndroidClient;

import java.util.Timer;
import java.util.TimerTask;

import org.eclipse.paho.client.mqttv3.IMqttActionListener;
import org.eclipse.paho.client.mqttv3.IMqttToken;
import org.eclipse.paho.client.mqttv3.MqttException;

public class MqttActionListener implements IMqttActionListener {
    private static final String TAG = "KzAction";
    /**
     * The field is static, so every instance shares one client and each new listener replaces it.
     */
    static MqttAndroidClient client = null;
    private Timer timer;
    private Handler handler;
    private static int RETRY = 1;

    public MqttActionListener(MqttAndroidClient client) {
        this.client = client;
        this.timer = new Timer();
        handler = new RetryHandler();
    }

    @Override
    public void onSuccess(IMqttToken asyncActionToken) {
        Log.d(TAG, "Listen success");
        try {
            // The trailing # is the MQTT multi-level wildcard, so every subtopic under the id is
            // matched, such as kzapp/abc/news.
            client.subscribe(String.format("kzapp/%s/#", KzPush.getAccessId()), PushBuildConfig.QOS);
            client.subscribe(String.format("kzapp/%s/#", KzPush.getClientId()), PushBuildConfig.QOS);
        } catch (MqttException e) {
            e.printStackTrace();
        }
    }

    @Override
    public void onFailure(IMqttToken asyncActionToken, Throwable exception) {
        Log.d(TAG, String.format("Listen error %s", exception));
        delayConnect();
    }

    private void delayConnect() {
        TimerTask task = new TimerTask() {
            @Override
            public void run() {
                handler.sendEmptyMessage(RETRY);
            }
        };

        // retry after five minutes
        timer.schedule(task, PushBuildConfig.RETRY_DELAY);
    }

    private static class RetryHandler extends Handler {

        @Override
        public void handleMessage(Message msg) {
            try {
                KzPush.retryConnect();
            } catch (KzPushException e) {
                e.printStackTrace();
            }
        }
    }
}
