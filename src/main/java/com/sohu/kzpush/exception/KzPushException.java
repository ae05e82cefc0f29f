/*
 * Checked exception whose message is the name of the given ExceptionCode constant.
 */
package com.sohu.kzpush.exception;

public class KzPushException extends Exception {

	public KzPushException(ExceptionCode code) {
		super(code.name());
	}
}
