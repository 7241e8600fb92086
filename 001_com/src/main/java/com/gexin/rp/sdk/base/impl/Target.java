/*
 * A plain holder with no checks. Nothing stops both clientId and alias, or neither, from being
 * set, so whoever builds a Target decides which one applies.
 */
package com.gexin.rp.sdk.base.impl;

/**
 * One receiver of a push: the app and either its client id or its alias.
 */
public class Target {

	private String appId;

	private String clientId;

	private String alias;

	public String getAppId() {
		return appId;
	}

	public void setAppId(String appId) {
		this.appId = appId;
	}

	public String getClientId() {
		return clientId;
	}

	public void setClientId(String clientId) {
		this.clientId = clientId;
	}

	public String getAlias() {
		return alias;
	}

	public void setAlias(String alias) {
		this.alias = alias;
	}
}
