/*
 * Sends HTTP requests through one shared Apache client with a browser-style User-Agent built once
 * from the device build and locale. getJson, getResponse and getBody all go through sendRequest,
 * which retries execution and maps error statuses to ServerException. Static helpers resolve a
 * redirect with HttpURLConnection and fetch the real WebView user agent, which must be requested
 * from a background thread.
 */
package com.telveza.ads.core.net;

import android.content.Context;
import android.os.Build;
import android.os.Handler;
import android.os.Looper;

import com.telveza.ads.net.HttpClientFactory;
import com.telveza.ads.util.AdLog;
import com.telveza.ads.util.StreamUtils;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.UnsupportedEncodingException;
import java.net.HttpURLConnection;
import java.net.URL;
import java.util.List;
import java.util.Locale;
import java.util.concurrent.CountDownLatch;

import org.apache.http.Header;
import org.apache.http.HttpEntity;
import org.apache.http.HttpResponse;
import org.apache.http.client.methods.HttpDelete;
import org.apache.http.client.methods.HttpEntityEnclosingRequestBase;
import org.apache.http.client.methods.HttpGet;
import org.apache.http.client.methods.HttpPost;
import org.apache.http.client.methods.HttpPut;
import org.apache.http.client.methods.HttpUriRequest;
import org.apache.http.entity.StringEntity;
import org.apache.http.impl.client.DefaultHttpClient;
import org.json.JSONException;
import org.json.JSONObject;

public final class ServerGateway {

	/**
	 * Created on the first getInstance call under the class lock; later calls ignore their context
	 * argument.
	 */
	private static ServerGateway instance = null;

	/**
	 * Reading a header field sends the request. The Location header wins if present; otherwise the
	 * URL after any followed redirects is returned, and the connection is disconnected either way.
	 * An IOException becomes code 0.
	 */
	public static String resolveRedirect(String url, String userAgent)
			throws ServerException {
		try {
			URL myUrl = new URL(url);
			HttpURLConnection connection = (HttpURLConnection) myUrl
					.openConnection();
			connection.setRequestProperty("User-Agent", userAgent);
			connection.setInstanceFollowRedirects(true);
			try {
				String loc = connection.getHeaderField("Location");
				return loc == null ? connection.getURL().toString() : loc;
			} finally {
				connection.disconnect();
			}
		} catch (IOException e) {
			throw new ServerException(0, e);
		}
	}

	/**
	 * A missing entity gives code Integer.MAX_VALUE and a read failure gives code 0; a
	 * JSONException is left to the caller to map.
	 */
	private static JSONObject parseJson(HttpEntity entity)
			throws ServerException, JSONException {
		if (entity == null)
			throw new ServerException(Integer.MAX_VALUE);
		String json_string = null;
		try {
			json_string = entityToString(entity);
		} catch (IOException e) {
			throw new ServerException(0, e);
		}
		return new JSONObject(json_string);
	}

	/**
	 * Filled by UserAgentLoader on the main thread and cached for the process, so only the first
	 * successful call creates a WebView.
	 */
	static String userAgent = null;

	public static synchronized String getSystemUserAgent(Context c) {
		// Waiting on the main thread would deadlock, since the loader posted below also needs the
		// main thread to count the latch down.
		if (Looper.getMainLooper().getThread() == Thread.currentThread()) {
			throw new RuntimeException(
					"Cannot call from main thread");
		}

		if (userAgent == null) {
			// The WebView has to be created on the main thread; wait for it there.
			CountDownLatch latch = new CountDownLatch(1);
			Handler mainHandler = new Handler(Looper.getMainLooper());
			mainHandler.post(new UserAgentLoader(c, latch));
			try {
				latch.await();
			} catch (InterruptedException e) {
				// After an interrupt the flag is restored and the method returns, so the result
				// may still be null.
				AdLog.logDebug("ServerGateway -> getSystemUserAgent: ", e.getMessage());
				Thread.currentThread().interrupt();
			}
		}

		return userAgent;
	}

	private final DefaultHttpClient httpClient;
	private final String userAgentHeader;

	/**
	 * For release "4.4", locale en_US, model ModelA and build ABC123 this yields "Mozilla/5.0
	 * (Linux; U; Android 4.4; en-us; ModelA Build/ABC123) ..."; an empty release gives "1.0". The
	 * model is added only when the codename is "REL".
	 */
	private ServerGateway(Context context) {
		this.httpClient = HttpClientFactory.getInstance(context).defaultClient;
		Locale locale = Locale.getDefault();
		StringBuffer sb = new StringBuffer();
		String androidVersion = Build.VERSION.RELEASE;
		if (androidVersion.length() > 0) {
			sb.append(androidVersion);
		} else {
			sb.append("1.0");
		}
		sb.append("; ");
		String language = locale.getLanguage();
		if (language != null) {
			sb.append(language.toLowerCase());
			String country = locale.getCountry();
			if (country != null) {
				sb.append("-");
				sb.append(country.toLowerCase());
			}
		} else {
			sb.append("en");
		}
		if ("REL".equals(Build.VERSION.CODENAME)) {
			String model = Build.MODEL;
			if (model.length() > 0) {
				sb.append("; ");
				sb.append(model);
			}
		}
		String buildId = Build.ID;
		if (buildId.length() > 0) {
			sb.append(" Build/");
			sb.append(buildId);
		}
		this.userAgentHeader = String
				.format("Mozilla/5.0 (Linux; U; Android %s) AppleWebKit/534.30 (KHTML, like Gecko) Version/4.0 Mobile Safari/534.30",
						sb);
	}

	public static synchronized ServerGateway getInstance(Context context) {
		if (instance == null) {
			instance = new ServerGateway(context);
		}
		return instance;
	}

	/**
	 * Buffers the whole entity in memory and consumes it even if writing fails; bytes are decoded
	 * with the platform default charset.
	 */
	private static String entityToString(HttpEntity entity) throws IOException {
		ByteArrayOutputStream entityBytes = new ByteArrayOutputStream();
		try {
			entity.writeTo(entityBytes);
		} finally {
			consumeEntity(entity);
		}
		return entityBytes.toString();
	}

	private HttpResponse sendRequest(String url, String body,
			HttpMethod method, List<? extends Header> headers)
			throws ServerException {

		HttpUriRequest request = null;
		try {
			switch (method) {
			case GET:
				request = new HttpGet(url);
				break;
			case POST:
				request = new HttpPost(url);
				break;
			case DELETE:
				request = new HttpDelete(url);
				break;
			case PUT:
				request = new HttpPut(url);
				break;
			}
			// Set before the caller's headers, so a caller's own User-Agent header replaces it.
			request.setHeader("User-Agent", this.userAgentHeader);
			if (headers != null) {
				for (Header header : headers) {
					request.setHeader(header);
				}
			}
			// An empty body counts as no body. A body is attached only to POST and PUT, the types
			// that can enclose an entity, and is dropped for GET and DELETE.
			if ((body != null) && (!body.equals(""))) {
				StringEntity postEntity = new StringEntity(body);
				postEntity
						.setContentType("application/x-www-form-urlencoded");
				if ((request instanceof HttpEntityEnclosingRequestBase)) {
					HttpEntityEnclosingRequestBase enclosingRequest = (HttpEntityEnclosingRequestBase) request;
					enclosingRequest.setEntity(postEntity);
				}
			}
		} catch (UnsupportedEncodingException e) {
			throw new ServerException(1, e);
		}

		HttpResponse response = null;
		// The post-decrement runs the loop at most five times, with no pause between tries; if
		// every try throws, response stays null and code 0 is raised.
		int requestAttempts = 5;

		while (requestAttempts-- > 0) {
			try {
				response = this.httpClient.execute(request);
				break;
			} catch (Exception e) {
				AdLog.logDebug("ServerGateway -> sendRequest: ",
						e.getMessage());
				continue;
			}
		}

		if (response == null) {
			throw new ServerException(0);
		}
		int code = response.getStatusLine().getStatusCode();
		// 4xx and 5xx responses map to code 2, with the HTTP status as the sub-code. A 204 is also
		// an error because callers expect a body. Their connection goes back to the pool first.
		if ((code / 100 == 4) || (code / 100 == 5) || (code == 204))
			consumeEntity(response.getEntity());
		if ((code / 100 == 4) || (code / 100 == 5))
			throw new ServerException(2, code);
		if (code == 204)
			throw new ServerException(204);
		// The caller owns this response and must consume its entity to free the connection.
		return response;
	}

	/**
	 * Tolerates null and logs read errors instead of throwing, so it can run in finally blocks
	 * without masking the original exception.
	 */
	private static void consumeEntity(HttpEntity entity) {
		if (entity != null)
			try {
				entity.consumeContent();
			} catch (IOException e) {
				AdLog.logDebug("ServerGateway -> consumeEntity: ", e.getMessage());
			}
	}

	/**
	 * A JSON parse failure becomes code 4 with sub-code 0; the entity is consumed afterwards
	 * whatever the outcome.
	 */
	private JSONObject requestJson(String url, String body, HttpMethod method,
			List<? extends Header> headers) throws ServerException {
		HttpEntity entity = sendRequest(url, null, method, null).getEntity();
		try {
			return parseJson(entity);
		} catch (JSONException e) {
			throw new ServerException(4, 0, e);
		} finally {
			consumeEntity(entity);
		}
	}

	public final JSONObject getJson(String url) throws ServerException {
		return requestJson(url, null, HttpMethod.GET, null);
	}

	public final HttpResponse getResponse(String url) throws ServerException {
		return sendRequest(url, null, HttpMethod.GET, null);
	}

	/**
	 * A read failure becomes code 0 without a cause; the entity is closed quietly in all cases.
	 */
	public final String getBody(String documentUrl) throws ServerException {
		HttpEntity entity = null;
		HttpResponse httpResponse = getResponse(documentUrl);
		try {
			entity = httpResponse.getEntity();
			return entityToString(entity);
		} catch (IOException e) {
			throw new ServerException(0);
		} finally {
			StreamUtils.closeQuietly(entity);
		}

	}
}
