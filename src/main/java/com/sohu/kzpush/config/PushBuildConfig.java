/*
 * Holds the server addresses and connection constants for the SDK as static fields. The endpoint
 * URLs are built from PUSH_HOST during class initialization in declaration order, and enableDebug
 * rebuilds them from the test host. Because the fields are mutable, code reads whichever values
 * are set when it runs.
 */
package com.sohu.kzpush.config;

/**
 * 配置文件类，SDK的一些配置。<br/>
 */
public class PushBuildConfig {
	// 正式环境的地址
	public static String PUSH_HOST = "https://push.service.example:1818/";
	public static String MQTT_HOST = "ssl://push.service.example:8883";

	/**
	 * 开启调试时切换到测试环境的地址
	 */
	public static void enableDebug(boolean debug) {
		// Passing false leaves every value as it is; nothing here switches back to the production
		// hosts.
		if (debug) {
			PUSH_HOST = "http://192.168.44.196:1818/";
			MQTT_HOST = "tcp://192.168.44.196:1883";
			// 接口地址随之切换
			PUSH_REGISTER_URL = PUSH_HOST + "api/v1/devices/device";
			// The URL fields were built once from the old host when the class loaded, so they must
			// be rebuilt here or requests would still go to it.
			PUSH_AUTH_URL = PUSH_HOST + "api/v1/tokens/token";
			PUSH_ACK_URL = PUSH_HOST + "api/v1/stats/inc";
			PUSH_REGISTER_USERID_URL = PUSH_HOST + "api/v1/devices/user";
		}
	}

	// 注册接口
	public static String PUSH_REGISTER_URL = PUSH_HOST + "api/v1/devices/device";
	// 授权接口
	public static String PUSH_AUTH_URL = PUSH_HOST + "api/v1/tokens/token";
	// 回执接口
	public static String PUSH_ACK_URL = PUSH_HOST + "api/v1/stats/inc";
	// 注册userid接口
	public static String PUSH_REGISTER_USERID_URL = PUSH_HOST + "api/v1/devices/user";

	// sp的KEY名字
	public static final String KZ_PUSH = "com.sohu.kzpush";

	// MQTT访问的服务质量
	public static final int QOS = 2;

	// 时间重连的间隔，单位毫秒
	public static final long RETRY_DELAY = 300000L;

	// MQTT访问的心跳时间
	public static final int HEART_BEAT = 240;

	// MQTT访问的TCP超时时间
	public static final int CONNECT_TIME_OUT = 60;

	// token的有效期
	public static final int ACCESS_TOKEN_TTL = 1440;

	public static final String CALLBACK_TO_APPS = "com.sohu.kzpush.action.NOTIFICATION_RECEIVED";
	public static final String CALLBACK_TO_APPS_CHANNEL = "com.sohu.kzpush.Channel";
	public static final String CALLBACK_TO_APPS_URL = "com.sohu.kzpush.Url";
	public static final String CALLBACK_TO_APPS_DATA = "com.sohu.kzpush.Data";

	public static final int RECEIVE_ACK = 1;
}
