/*
 * Starts the push service as a chain of steps: access id and key are kept in shared preferences,
 * then register, auth and connect run in order through postEventController. Register posts signed
 * parameters to get a device token, which is stored under "device_token" and used as the MQTT
 * client id. Auth posts for a token that is held only in memory. Connect then opens the MQTT
 * connection with the access id as user name and the token as password. Each HTTP step moves on
 * only from its success callback, failures are only logged, and all state lives in static fields
 * shared by every public entry point.
 */
package com.sohu.kzpush.api;

import android.content.Context;
import android.util.Log;

import com.sohu.kzpush.MqttActionListener;
import com.sohu.kzpush.ReceiverCallback;
import com.sohu.kzpush.config.PushBuildConfig;
import com.sohu.kzpush.exception.ExceptionCode;
import com.sohu.kzpush.exception.KzPushException;
import com.sohu.kzpush.internal.MqttAndroidClient;
import com.sohu.kzpush.network.KzHttpClient;
import com.sohu.kzpush.network.KzResonpseHandler;
import com.sohu.kzpush.utils.KeyUtil;
import com.sohu.kzpush.utils.SharedPreferencesUtils;
import com.sohu.kzpush.utils.StringUtil;

import java.util.HashMap;
import java.util.Map;

import org.eclipse.paho.client.mqttv3.IMqttActionListener;
import org.eclipse.paho.client.mqttv3.MqttCallback;
import org.eclipse.paho.client.mqttv3.MqttConnectOptions;
import org.eclipse.paho.client.mqttv3.MqttException;
import org.json.JSONObject;

/**
 * KzPush是主要的接口类，一般只需要调用initialize()就可以启动KzPush服务。
 */
public class KzPush {

	private final static String TAG = "KzPush";
	private static Context mContext;
	public static MqttAndroidClient client;
	private static MqttActionListener listener;
	private static MqttCallback callback;
	private static String clientId;
	private static long accessId;
	private static String accessKey;

	private static final String EVENT_AUTH = "event_auth";
	private static final String EVENT_REGISTER = "event_register";
	private static final String EVENT_CONNECT = "event_connect";

	private static String authToken;

	/**
	 * Debug开关，默认为false。
	 *
	 * @param debug
	 */
	public static void enableDebug(boolean debug) {
		PushBuildConfig.enableDebug(debug);
	}

	/**
	 * 不带参数的Kzpush初始化，请保证你已经在客户端存储并传递了Acess Id和Access Key
	 *
	 * @param context
	 * @throws KzPushException
     */
	public synchronized static void initialize(Context context) throws KzPushException {
		// Logs the hosts in use at this moment, so enableDebug has to run before initialize for
		// the debug hosts to show here and to be used below.
		Log.d(TAG, PushBuildConfig.MQTT_HOST + "----" + PushBuildConfig.PUSH_HOST);

		mContext = context;

		// Starts only when a nonzero access id and a non-null key are already stored; otherwise
		// the call does nothing and throws nothing.
		if (getFromSP(mContext)) {
			// 启动之前有成功注册的
			startPush(mContext);
		}
	}

	/**
	 * 初始化KzPush的方法，应该在onCreate或者其他地方调用。
	 * 
	 * @param context
	 * @param acessId
	 * @param accessKey
	 * @throws KzPushException
	 */
	public synchronized static void initialize(final Context context, final long acessId,
			final String accessKey) throws KzPushException {
		Log.d(TAG, PushBuildConfig.MQTT_HOST + "----" + PushBuildConfig.PUSH_HOST);
		// 传入accessId、accessKey

		KzPush.accessId = acessId;
		KzPush.accessKey = accessKey;

		// Saved first because registerEvent reads the id and key back from preferences rather than
		// from these fields.
		saveToSP(context, acessId, accessKey);

		startPush(context);
	}

	/**
	 * 开始推送的方法，在initialize()调用后调用。
	 * 
	 * @param context
	 * @throws KzPushException
	 */
	public synchronized static void startPush(final Context context) throws KzPushException {
		// 注册事件
		mContext = context;
		// Registration is always the first step, even when a device token is stored; registerEvent
		// then goes straight on to auth.
		postEventController(EVENT_REGISTER);
	}

	/**
	 * 推送事件控制器
	 * 
	 * @param eventName
	 * @throws KzPushException
	 */
	private static void postEventController(final String eventName) throws KzPushException {
		// Unknown event names fall through to default and are ignored.
		switch (eventName) {
		case EVENT_REGISTER:
			registerEvent();
			break;
		case EVENT_AUTH:
			authEvent();
			break;
		case EVENT_CONNECT:
			connectEvent();
			break;
		default:
			break;
		}
	}

	/**
	 * 注册事件 <br/>
	 * devicetoken从服务端获取
	 * 
	 * @throws KzPushException
	 */
	private static void registerEvent() throws KzPushException {
		// 先获取数据
		accessId = SharedPreferencesUtils.getLong(mContext, "access_id");
		// These reads overwrite whatever initialize put in the fields, so the stored values are
		// the ones used.
		accessKey = SharedPreferencesUtils.getString(mContext, "access_key");

		clientId = SharedPreferencesUtils.getString(mContext, "device_token");

		// Stops silently when the id is not positive or the key is empty, so an unset id of 0
		// never reaches the server.
		if (accessId <= 0 || StringUtil.isEmpty(accessKey)) {
			return;
		}

		// Only null counts as missing; a stored token is reused as is, and it also becomes the
		// MQTT client id.
		if (clientId == null) {
			// sp没有保存就去注册
			try {
				Map<String, Object> params = kzParams();

				KzHttpClient.post(PushBuildConfig.PUSH_REGISTER_URL, params, new KzResonpseHandler<String>() {
					@Override
					public void onSuccess(String t) {
						Log.d(TAG, t);
						try {
							// Expects a body shaped like {"data":{"deviceToken":...}}; on any
							// parse error the trace is printed, nothing is stored and the chain
							// stops here.
							clientId = new JSONObject(t).getJSONObject("data").getString(
									"deviceToken");
							// Stored before auth so that the next start skips the register
							// request.
							SharedPreferencesUtils.putString(mContext, "device_token", clientId);
							postEventController(EVENT_AUTH);

						} catch (Exception e) {
							e.printStackTrace();
						}
					}

					@Override
					public void onFailure(String errorStr) {
						Log.d(TAG, errorStr);
					}
				});
			} catch (Exception e) {
				Log.e(TAG, "KzPush Register error");
				// This catch covers building the signed parameters and handing the request over;
				// server errors arrive later in onFailure and are only logged.
				throw new KzPushException(ExceptionCode.REGISTER_ERROR);
			}
		} else {
			// 有clientId就直接调用授权了
			postEventController(EVENT_AUTH);
		}
	}

	/**
	 * 授权事件
	 * 
	 * @throws KzPushException
	 */
	private static void authEvent() throws KzPushException {
		// The token is kept only in memory, so after a process restart auth always runs again even
		// when the device token is stored.
		if (getAuthToken() == null) {
			try {
				Map<String, Object> params = kzParams();
				params.put("clientId", clientId);
				params.put("ttl", PushBuildConfig.ACCESS_TOKEN_TTL);

				KzHttpClient.post(PushBuildConfig.PUSH_AUTH_URL, params, new KzResonpseHandler<String>() {
					@Override
					public void onSuccess(String t) {
						Log.d(TAG, t);

						try {
							JSONObject json = new JSONObject(t);
							// Expects {"data":{"token":...}}; the token must be set before
							// EVENT_CONNECT because connectEvent uses it as the password.
							String token = json.getJSONObject("data").getString("token");
							setAuthToken(token);
							postEventController(EVENT_CONNECT);
						} catch (Exception e) {
							e.printStackTrace();
						}
					}

					@Override
					public void onFailure(String errorStr) {
						Log.d(TAG, errorStr);
					}
				});

			} catch (Exception e) {
				// Unlike registerEvent, a failure while building this request is printed and
				// swallowed, not rethrown as KzPushException.
				e.printStackTrace();
			}
		} else {
			// 有apptoken就直接调用连接了
			postEventController(EVENT_CONNECT);
		}

	}

	/**
	 * 链接事件
	 * 
	 * @throws KzPushException
	 */
	private static void connectEvent() throws KzPushException {
		// The client is built only once, with the clientId at that moment, so a later change of
		// clientId does not reach an existing client.
		getMqttClient(mContext);// 创建了MQTTClient的客户端实例

		if (client.isConnected()) {
			Log.d(TAG, "Already connected");
		} else {
			IMqttActionListener conListener = getListener();
			MqttCallback callback = getCallback();

			MqttConnectOptions conOpt = new MqttConnectOptions();
			// A persistent session keeps the client's subscriptions on the server across
			// reconnects.
			conOpt.setCleanSession(false);// 保存客户端的subscription
			// Paho takes both values in seconds, so HEART_BEAT 240 means a ping after 240 s
			// without traffic and a 60 s connect timeout.
			conOpt.setKeepAliveInterval(PushBuildConfig.HEART_BEAT);
			conOpt.setConnectionTimeout(PushBuildConfig.CONNECT_TIME_OUT);
			conOpt.setUserName(String.valueOf(accessId));
			conOpt.setPassword(getAuthToken().toCharArray());

			client.setCallback(callback);
			try {
				// The connect result is reported to conListener later; only errors thrown at once
				// by connect are caught here.
				client.connect(conOpt, null, conListener);
			} catch (MqttException e) {
				Log.e(TAG, "MqttException Occurred", e);
			}

		}
	}

	/**
	 * 取消注册 <br/>
	 */
	public static void unconnectToService() {
		client.unregisterResources();
	}

	/**
	 * 重新连接服务。<br/>
	 * 如果当前有token，会清除它并重新授权、连接。<br/>
	 * 
	 * @throws KzPushException
	 */
	public synchronized static void retryConnect() throws KzPushException {
		// Acts only after an earlier auth succeeded; clearing the token makes authEvent fetch a
		// new one, then connectEvent reuses the existing client.
		if (mContext != null && getAuthToken() != null) {
			// 清除旧的token，重新授权后再连接
			Log.d(TAG, "retry it");

			setAuthToken(null);
			postEventController(EVENT_AUTH);
		}
	}

	/**
	 * 得到一个实例化好的MqttAndroidClient
	 * 
	 * @param context
	 * @return
	 */
	public synchronized static MqttAndroidClient getMqttClient(Context context) {
		// Lazy single instance: the context and client id are read only on the first call, later
		// arguments are ignored.
		if (client == null) {
			client = new MqttAndroidClient(context, PushBuildConfig.MQTT_HOST, getClientId());
			Log.d(TAG, "Kzpush create mqtt client");
		}
		return client;
	}

	/**
	 * 得到一个实例化好的Callback
	 * 
	 * @return
	 */
	private synchronized static MqttCallback getCallback() {
		if (callback == null) {
			callback = new ReceiverCallback(mContext);
		}
		return callback;
	}

	/**
	 * 得到一个实例化好的Listener
	 * 
	 * @return
	 */
	private synchronized static MqttActionListener getListener() {
		if (listener == null) {
			// The listener is bound to the client that exists at its first creation.
			listener = new MqttActionListener(client);
		}
		return listener;
	}

	
	public static String getClientId() {
		return clientId;
	}

	public static long getAccessId() {
		return accessId;
	}

	public static String getAccessKey() {
		return accessKey;
	}

	public static void setAuthToken(String authToken) {
		KzPush.authToken = authToken;
	}

	public static String getAuthToken() {
		return authToken;
	}

	/**
	 * 存储accessid和accesskey到SharedPreference <br/>
	 * 
	 * @param mContext
	 * @param acessId
	 * @param accessKey
	 */
	private static void saveToSP(Context mContext, long acessId, String accessKey) {
		SharedPreferencesUtils.putLong(mContext, "access_id", acessId);
		SharedPreferencesUtils.putString(mContext, "access_key", accessKey);
	}

	/**
	 * 从SharedPreference中获取accessid和accesskey <br/>
	 * 
	 * @param mContext
	 * @return
	 */
	private static boolean getFromSP(Context mContext) {
		boolean hasValue = false;
		long tempaccessid = SharedPreferencesUtils.getLong(mContext, "access_id");
		String tempaccesskey = SharedPreferencesUtils.getString(mContext, "access_key");

		// Only 0 and null count as absent here, so a negative id or an empty key still returns
		// true, and registerEvent then stops on them.
		if (tempaccessid != 0 && tempaccesskey != null) {
			hasValue = true;
			accessId = tempaccessid;
			accessKey = tempaccesskey;
		}
		return hasValue;
	}

	/**
	 * 
	 * @return kzParams
	 * @throws Exception
	 */
	public static Map<String, Object> kzParams() throws Exception {
		Map<String, Object> params = new HashMap<String, Object>();

		// Seconds, not milliseconds: 12345678 ms becomes 12345, and that same value goes into the
		// sign and into "timestamp" so both agree.
		long time = System.currentTimeMillis() / 1000L;
		String sign = KeyUtil.generateSign(accessId, accessKey, time);
		params.put("timestamp", String.valueOf(time));
		params.put("accessId", String.valueOf(accessId));
		params.put("sign", sign);

		return params;
	}

	/**
	 * 用户注册到accessid
	 * 
	 * @param userId
	 * @throws Exception
	 */
	public static void registerUser(String userId) throws Exception {
		// Without a token this does nothing and reports nothing; the same holds for
		// unregisterUser.
		if (getAuthToken() != null) {
			Map<String, Object> params = kzParams();

			params.put("userId", userId);
			params.put("deviceToken", clientId);

			KzHttpClient.post(PushBuildConfig.PUSH_REGISTER_USERID_URL, params, new KzResonpseHandler<String>() {
				@Override
				public void onSuccess(String t) {
					Log.d(TAG, String.format("Register from server: %s", t));
				}

				@Override
				public void onFailure(String errorStr) {
					Log.d(TAG, String.format("Error Register from server: %s", errorStr));
				}
			});
		}
	}

	/**
	 * 用户注销到accessid
	 * 
	 * @param userId
	 * @throws Exception
	 */
	public static void unregisterUser(String userId) throws Exception {
		if (getAuthToken() != null) {
			Map<String, Object> params = kzParams();

			params.put("userId", userId);
			params.put("deviceToken", clientId);

			// Same parameters as registerUser, sent to the same URL as a DELETE with a JSON body.
			KzHttpClient.delete(PushBuildConfig.PUSH_REGISTER_USERID_URL, params, new KzResonpseHandler<String>() {
				@Override
				public void onSuccess(String t) {
					Log.d(TAG, String.format("Unregister from server: %s", t));
				}

				@Override
				public void onFailure(String errorStr) {
					Log.d(TAG, String.format("Error Unregister from server: %s", errorStr));
				}
			});
		}
	}

}
