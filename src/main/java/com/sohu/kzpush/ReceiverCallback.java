/*
 * Handles incoming MQTT messages. Each payload is split into a push id and a JSON body, and the
 * body is parsed into ReceivedData and rebroadcast within the app's own package. The push is then
 * acknowledged to the server with a signed HTTP post. The push id is kept in a field between
 * messageArrived and ackServer, so it must be set before sendIntent runs.
 */
package com.sohu.kzpush;

import android.content.Context;
import android.content.Intent;
import android.util.Log;

import com.google.gson.Gson;
import com.sohu.kzpush.api.KzPush;
import com.sohu.kzpush.config.PushBuildConfig;
import com.sohu.kzpush.data.ReceivedData;
import com.sohu.kzpush.network.KzHttpClient;
import com.sohu.kzpush.network.KzResonpseHandler;
import com.sohu.kzpush.utils.KeyUtil;

import java.util.HashMap;
import java.util.Map;

import org.eclipse.paho.client.mqttv3.IMqttDeliveryToken;
import org.eclipse.paho.client.mqttv3.MqttCallback;
import org.eclipse.paho.client.mqttv3.MqttMessage;

public class ReceiverCallback implements MqttCallback {
  private static final String TAG = "KzAction";
  Context context;
  String currentPushId;

  public ReceiverCallback(Context context) {
    this.context = context;
  }

  @Override
  public void connectionLost(Throwable cause) {
    Log.d(TAG, "Connection lost");
  }

  @Override
  public void messageArrived(String topic, MqttMessage message) throws Exception {
    Log.d(TAG, String.format("callback receiving %s and %s", topic, new String(message.getPayload())));
    // payload is "<pushId>|<json data>"
    String[] msg = new String(message.getPayload()).split("\\|", 2);
    currentPushId = msg[0];
    String data = msg[1];
    ReceivedData receivedData = new Gson().fromJson(data, ReceivedData.class);
    sendIntent(topic, receivedData);
  }

  @Override
  public void deliveryComplete(IMqttDeliveryToken token) {
  }

  private void sendIntent(String channel, ReceivedData data) {
    Intent callbackIntent = new Intent(PushBuildConfig.CALLBACK_TO_APPS);
    // Setting the package limits delivery to receivers in this app.
    callbackIntent.setPackage(context.getPackageName());
    callbackIntent.putExtra(PushBuildConfig.CALLBACK_TO_APPS_CHANNEL, channel);
    callbackIntent.putExtra(PushBuildConfig.CALLBACK_TO_APPS_DATA, data.getMessage());
    callbackIntent.putExtra(PushBuildConfig.CALLBACK_TO_APPS_URL, data.getUrl());
    context.sendBroadcast(callbackIntent);
    ackServer();
  }

  private void ackServer() {
    // With no push id nothing is posted, but the closing log still runs.
    if (currentPushId != null) {
      Map<String, Object> ack = new HashMap<>();
      ack.put("pushId", currentPushId);
      ack.put("deviceToken", KzPush.getClientId());
      ack.put("receive", PushBuildConfig.RECEIVE_ACK);
      try {
        // The timestamp is in whole seconds, not milliseconds; for example, 12345678 ms becomes
        // 12345.
        long timestamp = System.currentTimeMillis() / 1000;
        String sign = KeyUtil.generateSign(KzPush.getAccessId(), KzPush.getAccessKey(), timestamp);
        ack.put("sign", sign);
        ack.put("timestamp", timestamp);
        ack.put("accessId", KzPush.getAccessId());
      } catch (Exception e) {
        Log.d(TAG, "delivery complete error");
        return;
      }
      // The post result is only logged, so a failed ack is not retried here.
      KzHttpClient.post(PushBuildConfig.PUSH_ACK_URL, ack, new KzResonpseHandler<String>() {
        @Override
        public void onSuccess(String responseBody) {
          Log.d(TAG, "delivery complete" + responseBody);
        }

        @Override
        public void onFailure(String errorStr) {
          Log.d(TAG, "delivery complete" + errorStr);
        }
      });
    }
    Log.d(TAG, "Delivery complete");
  }
}
