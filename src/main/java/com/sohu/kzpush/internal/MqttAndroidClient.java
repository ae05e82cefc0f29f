/*
 * Thin wrapper over a Paho asynchronous MQTT client that keeps its in-flight state in memory only,
 * so nothing pending survives a process restart. connect, subscribe and setCallback pass straight
 * through, while unregisterResources disconnects and waits for it to finish.
 */
package com.sohu.kzpush.internal;

import android.content.Context;
import android.util.Log;

import org.eclipse.paho.client.mqttv3.IMqttActionListener;
import org.eclipse.paho.client.mqttv3.IMqttToken;
import org.eclipse.paho.client.mqttv3.MqttAsyncClient;
import org.eclipse.paho.client.mqttv3.MqttCallback;
import org.eclipse.paho.client.mqttv3.MqttConnectOptions;
import org.eclipse.paho.client.mqttv3.MqttException;
import org.eclipse.paho.client.mqttv3.persist.MemoryPersistence;

/**
 * 基于paho MqttAsyncClient的MQTT客户端，回调在paho自己的线程上执行。
 */
public class MqttAndroidClient {
	private static final String TAG = "KzMqttClient";
	private final MqttAsyncClient client;

	public MqttAndroidClient(Context context, String serverUri, String clientId) {
		try {
			// A malformed server URI or client id surfaces as an unchecked
			// IllegalArgumentException wrapping the MqttException.
			client = new MqttAsyncClient(serverUri, clientId, new MemoryPersistence());
		} catch (MqttException e) {
			throw new IllegalArgumentException(e);
		}
	}

	public boolean isConnected() {
		return client.isConnected();
	}

	public void setCallback(MqttCallback callback) {
		client.setCallback(callback);
	}

	public IMqttToken connect(MqttConnectOptions options, Object userContext,
			IMqttActionListener callback) throws MqttException {
		return client.connect(options, userContext, callback);
	}

	public IMqttToken subscribe(String topic, int qos) throws MqttException {
		// Returns a token at once; the subscription completes asynchronously.
		return client.subscribe(topic, qos);
	}

	/**
	 * 断开连接；同一个客户端之后还可以再连接
	 */
	public void unregisterResources() {
		try {
			if (client.isConnected()) {
				// waitForCompletion blocks the calling thread until the disconnect finishes.
				client.disconnect().waitForCompletion();
			}
		} catch (MqttException e) {
			Log.e(TAG, "release mqtt client error", e);
		}
	}
}
