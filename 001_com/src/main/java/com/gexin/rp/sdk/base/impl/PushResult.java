/*
 * Holds the parsed answer that IGtPush stores. getResponse returns that same map, not a copy, so
 * changes to it are seen by every holder.
 */
package com.gexin.rp.sdk.base.impl;

import com.gexin.rp.sdk.base.IPushResult;

import java.util.Map;

public class PushResult implements IPushResult {

	private Map<String, Object> response;

	public Map<String, Object> getResponse() {
		return response;
	}

	public void setResponse(Map<String, Object> response) {
		this.response = response;
	}
}
