/*
 * Abstract callback that routes request results to onSuccess or onFailure through deliver, on the
 * thread chosen at construction.
 */
package com.sohu.kzpush.network;

import android.os.Handler;
import android.os.Looper;

/**
 * 请求结果回调。创建它的线程有Looper（如主线程）时在该线程回调，否则在请求线程直接回调。
 *
 * @param <T> 响应体类型，目前为String
 */
public abstract class KzResonpseHandler<T> implements KzResponseHandlerInterface {
	private final Handler handler;

	public KzResonpseHandler() {
		// Captured at construction, so the handler must be created on the thread that should
		// receive the callbacks.
		Looper looper = Looper.myLooper();
		handler = looper == null ? null : new Handler(looper);
	}

	public abstract void onSuccess(T t);

	public abstract void onFailure(String errorStr);

	@Override
	public void sendSuccessMessage(final String body) {
		deliver(new Runnable() {
			@SuppressWarnings("unchecked")
			@Override
			public void run() {
				// Unchecked cast of the String body; with any T other than String it fails with
				// ClassCastException where onSuccess uses the value.
				onSuccess((T) body);
			}
		});
	}

	@Override
	public void sendFailureMessage(final String error) {
		deliver(new Runnable() {
			@Override
			public void run() {
				onFailure(error);
			}
		});
	}

	private void deliver(Runnable r) {
		if (handler == null) {
			r.run();
		} else {
			handler.post(r);
		}
	}
}
