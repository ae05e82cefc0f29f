/*
 * Keeps long and string values in one private SharedPreferences file that every caller shares.
 * Each call looks the file up again through sp. Writes use apply, so a read that comes right after
 * already sees the new value.
 */
package com.sohu.kzpush.utils;

import android.content.Context;
import android.content.SharedPreferences;

import com.sohu.kzpush.config.PushBuildConfig;

/**
 * KzPush的SharedPreferences（文件名PushBuildConfig.KZ_PUSH）
 */
public class SharedPreferencesUtils {

	private static SharedPreferences sp(Context context) {
		return context.getSharedPreferences(PushBuildConfig.KZ_PUSH, Context.MODE_PRIVATE);
	}

	// 没有时返回0
	public static long getLong(Context context, String key) {
		return sp(context).getLong(key, 0L);
	}

	// 没有时返回null
	public static String getString(Context context, String key) {
		return sp(context).getString(key, null);
	}

	/**
	 * apply returns before the disk write finishes, so a crash soon after can lose the value.
	 */
	public static void putLong(Context context, String key, long value) {
		sp(context).edit().putLong(key, value).apply();
	}

	public static void putString(Context context, String key, String value) {
		sp(context).edit().putString(key, value).apply();
	}
}
