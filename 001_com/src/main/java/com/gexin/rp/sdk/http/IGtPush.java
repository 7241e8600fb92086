/*
 * pushMessageToApp copies the message settings and a fresh sign into a JSON object, and post sends
 * that object and parses the body. The instance keeps only the final endpoint and credentials, so
 * calls share no other state.
 */
package com.gexin.rp.sdk.http;

import com.alibaba.fastjson.JSON;
import com.alibaba.fastjson.JSONObject;
import com.gexin.rp.sdk.base.IPushResult;
import com.gexin.rp.sdk.base.impl.AppMessage;
import com.gexin.rp.sdk.base.impl.PushResult;
import com.gexin.rp.sdk.base.uitls.SignUtil;
import com.gexin.rp.sdk.tcp.util.ConstantUtil;

import java.io.ByteArrayOutputStream;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.nio.charset.StandardCharsets;

/**
 * The HTTP client of the push server, for pushes to every client of an app. It posts the message as JSON,
 * signed like the TCP login (SignUtil), to httpUrl and hands the JSON answer back as the result.
 */
public class IGtPush {

	private final String httpUrl;

	private final String appKey;

	private final String masterSecret;

	public IGtPush(String httpUrl, String appKey, String masterSecret) {
		this.httpUrl = httpUrl;
		this.appKey = appKey;
		this.masterSecret = masterSecret;
	}

	public IPushResult pushMessageToApp(AppMessage message) {
		// The same push with a null taskGroupName.
		return pushMessageToApp(message, null);
	}

	public IPushResult pushMessageToApp(AppMessage message, String taskGroupName) {
		// One timestamp feeds both the timestamp field and the sign, so the two always match.
		long timestamp = System.currentTimeMillis();
		JSONObject request = new JSONObject();
		request.put("appkey", appKey);
		request.put("timestamp", timestamp);
		request.put("sign", SignUtil.getSign(appKey, masterSecret, timestamp));
		// The message's data must be set; its app id and content fill appId and extraData.
		request.put("appId", message.getData().getAppId());
		request.put("extraData", message.getData().getTransmissionContent());
		request.put("offlineExpireTime", message.getOfflineExpireTime());
		request.put("isOffline", message.isOffline());
		request.put("priority", message.getPriority());
		request.put("filterBlack", message.isFilterBlack());
		// Put even when null; by default fastjson leaves null values out of toJSONString.
		request.put("taskGroupName", taskGroupName);
		PushResult result = new PushResult();
		result.setResponse(post(request.toJSONString()));
		return result;
	}

	/**
	 * Any status other than 200, even another 2xx, throws. Checked exceptions are wrapped with the
	 * URL, while RuntimeExceptions, JSON parse errors included, pass through unwrapped.
	 */
	private JSONObject post(String json) {
		try {
			HttpURLConnection conn = (HttpURLConnection) new URL(httpUrl).openConnection();
			// ConstantUtil gives seconds, turned into the milliseconds these setters take.
			conn.setConnectTimeout(ConstantUtil.connect_timeout * 1000);
			conn.setReadTimeout(ConstantUtil.read_timeout * 1000);
			conn.setRequestMethod("POST");
			conn.setDoOutput(true);
			conn.setRequestProperty("Content-Type", "application/json; charset=UTF-8");
			// Closing the stream finishes the request body before getResponseCode waits for the
			// answer.
			try (OutputStream out = conn.getOutputStream()) {
				out.write(json.getBytes(StandardCharsets.UTF_8));
			}
			int status = conn.getResponseCode();
			if (status != HttpURLConnection.HTTP_OK) {
				throw new RuntimeException("push server answered HTTP " + status);
			}
			ByteArrayOutputStream body = new ByteArrayOutputStream();
			try (InputStream in = conn.getInputStream()) {
				in.transferTo(body);
			}
			return JSON.parseObject(body.toString(StandardCharsets.UTF_8));
		} catch (RuntimeException e) {
			throw e;
		} catch (Exception e) {
			throw new RuntimeException("pushMessageToApp to " + httpUrl + " failed", e);
		}
	}
}
