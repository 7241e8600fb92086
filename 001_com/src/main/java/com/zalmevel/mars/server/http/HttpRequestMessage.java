/*
 * A plain holder filled by the decoder. Only the request URI and the body have getters; the other
 * fields are stored and never read back here.
 */
package com.zalmevel.mars.server.http;

import java.util.LinkedHashMap;
import java.util.Map;

/** A raw HTTP request as HttpRequestDecoder reads it off a MINA session. */
public class HttpRequestMessage {
	/**
	 * The Content-Length value as the decoder parsed it.
	 */
	private int contentLenth;
	private String contentType;
	private String protocol;
	private String requestUri;
	private byte[] body;
	/**
	 * Keeps headers in arrival order; a repeated name keeps only its last value.
	 */
	private final Map<String, String> headers = new LinkedHashMap<String, String>();

	public void setContentLenth(int contentLenth) {
		this.contentLenth = contentLenth;
	}

	public void setContentType(String contentType) {
		this.contentType = contentType;
	}

	public void setProtocol(String protocol) {
		this.protocol = protocol;
	}

	public String getRequestUri() {
		return requestUri;
	}

	public void setRequestUri(String requestUri) {
		this.requestUri = requestUri;
	}

	public byte[] getBody() {
		return body;
	}

	public void setBody(byte[] body) {
		this.body = body;
	}

	public void addHeader(String key, String value) {
		headers.put(key, value);
	}
}
