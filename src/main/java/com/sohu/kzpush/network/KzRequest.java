/*
 * Runnable that makes one blocking Apache HttpClient call and reports the outcome to a response
 * handler: a 2xx status sends the body to sendSuccessMessage, any other status sends the status
 * line and body to sendFailureMessage, and I/O errors are sent as their string form.
 */
package com.sohu.kzpush.network;

import java.io.IOException;

import org.apache.http.HttpEntity;
import org.apache.http.HttpResponse;
import org.apache.http.client.HttpClient;
import org.apache.http.client.methods.HttpUriRequest;
import org.apache.http.util.EntityUtils;

/**
 * 在线程池中执行一个请求，把响应体或错误交给responseHandler
 */
public class KzRequest implements Runnable {
	private final HttpClient client;
	private final HttpUriRequest request;
	private final KzResponseHandlerInterface responseHandler;

	public KzRequest(HttpClient client, HttpUriRequest request,
			KzResponseHandlerInterface responseHandler) {
		this.client = client;
		this.request = request;
		this.responseHandler = responseHandler;
	}

	@Override
	public void run() {
		try {
			HttpResponse response = client.execute(request);
			int status = response.getStatusLine().getStatusCode();
			HttpEntity entity = response.getEntity();
			// A missing entity counts as an empty body; text is decoded as UTF-8.
			String body = entity == null ? "" : EntityUtils.toString(entity, "UTF-8");
			// Example: 204 counts as success, while 302 and 404 count as failure.
			if (status >= 200 && status < 300) {
				responseHandler.sendSuccessMessage(body);
			} else {
				responseHandler.sendFailureMessage(response.getStatusLine() + " " + body);
			}
		} catch (IOException e) {
			responseHandler.sendFailureMessage(e.toString());
		} finally {
			// 每个请求一个client，用完关闭连接
			client.getConnectionManager().shutdown();
		}
	}
}
