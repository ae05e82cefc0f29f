/*
 * Holds a push message's text and target url, exposed only through getters.
 */
package com.sohu.kzpush.data;

/**
 * 推送消息的数据：payload为 "<pushId>|{"message":"...","url":"..."}" 中的json部分
 */
public class ReceivedData {
	private String message;
	private String url;

	public String getMessage() {
		return message;
	}

	public String getUrl() {
		return url;
	}
}
