/*
 * Sends HTTP requests in the background. GET puts the parameters in a query string; POST and
 * DELETE send them as a JSON body made by Gson. Each request is wrapped with a new
 * DefaultHttpClient in a KzRequest and submitted to one shared fixed pool of THREAD_NUM threads,
 * so every method returns before the response and the result reaches the caller only through its
 * handler. The class lock only serializes building and submitting requests.
 */
package com.sohu.kzpush.network;

import com.google.gson.Gson;
import com.sohu.kzpush.utils.StringUtil;

import java.io.UnsupportedEncodingException;
import java.net.URI;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

import org.apache.http.HttpEntity;
import org.apache.http.NameValuePair;
import org.apache.http.client.HttpClient;
import org.apache.http.client.methods.HttpEntityEnclosingRequestBase;
import org.apache.http.client.methods.HttpGet;
import org.apache.http.client.methods.HttpPost;
import org.apache.http.client.methods.HttpUriRequest;
import org.apache.http.client.utils.URLEncodedUtils;
import org.apache.http.entity.StringEntity;
import org.apache.http.impl.client.DefaultHttpClient;
import org.apache.http.message.BasicNameValuePair;

/**
 * KzHttpClient
 */
public class KzHttpClient {
	public static final String LOG_TAG = "KzHttpClient";

	public static final String CONTENT_TYPE = "Content-Type";
	private static final String UTF8_ENC = "UTF-8";

	// 线程池维护的线程数量
	public static int THREAD_NUM = 10;

	// 线程池
	private static ExecutorService threadPool = Executors.newFixedThreadPool(THREAD_NUM);

	// GET
	public synchronized static void get(String url, KzResponseHandlerInterface responseHandler) {
		get(url, null, responseHandler);
	}

	// GET
	public synchronized static void get(String url, Map<String, String> params,
			KzResponseHandlerInterface responseHandler) {
		StringBuilder uri = new StringBuilder(url);

		// Null params give an empty list and an empty string, so no '?' is added; {"a":"b c"}
		// gives "a=b+c".
		String qs = buildUrlQueryString(params);

		if (!StringUtil.isEmpty(qs)) {
			uri.append('?').append(qs);
		}

		sendRequest(new HttpGet(uri.toString()), null, responseHandler);
	}

	// POST
	public synchronized static void post(String url, Map<String, Object> params,
			KzResponseHandlerInterface responseHandler) {
		HttpPost post = new HttpPost(url);
		post.setHeader(CONTENT_TYPE, "application/json");

		// A null or empty map sends an empty body, not "{}".
		String body = "";
		try {
			if (params != null && params.size() != 0) {
				// Values are written as given; KzPush passes strings, so a body looks like
				// {"timestamp":"12345","accessId":"7","sign":"..."}, with key order following the
				// HashMap.
				body = new Gson().toJson(params);
			}
			StringEntity entity = new StringEntity(body, "application/json", UTF8_ENC);
			entity.setContentType("application/json");
			post.setEntity(entity);
			sendRequest(post, entity, responseHandler);
		} catch (UnsupportedEncodingException e) {
			// If the encoding fails the request is never sent and the handler is never called.
			e.printStackTrace();
		}
	}

	// Delete
	public synchronized static void delete(String url, Map<String, Object> params,
			KzResponseHandlerInterface responseHandler) {
		HttpDelete del = new HttpDelete(url);
		del.setHeader(CONTENT_TYPE, "application/json");

		String body = "";
		if (params != null && params.size() != 0) {
			body = new Gson().toJson(params);
		}
		try {
			StringEntity entity = new StringEntity(body, "application/json", UTF8_ENC);
			entity.setContentType("application/json");
			del.setEntity(entity);
			sendRequest(del, entity, responseHandler);
		} catch (UnsupportedEncodingException e) {
			e.printStackTrace();
		}
	}

	protected synchronized static void sendRequest(HttpUriRequest uriRequest, HttpEntity entity,
			KzResponseHandlerInterface responseHandler) {
		// A new client is made for each request and not shared between them.
		HttpClient client = new DefaultHttpClient();

		KzRequest request = new KzRequest(client, uriRequest, responseHandler);
		threadPool.submit(request);
	}

	private static String buildUrlQueryString(Map<String, String> params) {
		List<NameValuePair> kvpairs = new ArrayList<NameValuePair>();
		if (params != null) {
			for (String key : params.keySet()) {
				kvpairs.add(new BasicNameValuePair(key, params.get(key)));
			}
		}
		return URLEncodedUtils.format(kvpairs, UTF8_ENC);
	}

	/**
	 * HTTP to Delete
	 */
	private static class HttpDelete extends HttpEntityEnclosingRequestBase {

		/**
		 * Apache's own DELETE request cannot carry a body, so this subclass builds on the
		 * entity-enclosing base to send the JSON body with DELETE.
		 */
		public final static String METHOD_NAME = "DELETE";

		public String getMethod() {
			return METHOD_NAME;
		}

		public HttpDelete(final String uri) {
			super();
			// URI.create throws an unchecked IllegalArgumentException for a malformed URL, and it
			// reaches the caller of delete.
			setURI(URI.create(uri));
		}
	}
}
