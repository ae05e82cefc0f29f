package com.sohu.kzpush.utils;

import java.nio.charset.StandardCharsets;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;

/**
 * 签名工具
 */
public class KeyUtil {

	/**
	 * 请求签名：md5(accessId + accessKey + timestamp)，三者按十进制字符串直接拼接，
	 * 结果为小写的32位十六进制串。服务端按同样方式校验，不符时返回HTTP 403。
	 *
	 * @param accessId
	 * @param accessKey
	 * @param timestamp 秒
	 * @return 小写十六进制的MD5
	 * @throws NoSuchAlgorithmException
	 */
	public static String generateSign(long accessId, String accessKey, long timestamp)
			throws NoSuchAlgorithmException {
		String src = accessId + accessKey + timestamp;
		byte[] digest = MessageDigest.getInstance("MD5").digest(src.getBytes(StandardCharsets.UTF_8));
		StringBuilder sb = new StringBuilder();
		for (byte b : digest) {
			sb.append(String.format("%02x", b & 0xff));
		}
		return sb.toString();
	}
}
