package com.sohu.kzpush.exception;

/**
 * KzPush的错误码
 */
public enum ExceptionCode {
	// 注册失败
	REGISTER_ERROR
}
