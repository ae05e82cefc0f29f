package com.sohu.kzpush.network;

/**
 * KzRequest把请求结果交给它
 */
public interface KzResponseHandlerInterface {

	// 2xx的响应体
	void sendSuccessMessage(String body);

	// 其他状态码或IO错误
	void sendFailureMessage(String error);
}
