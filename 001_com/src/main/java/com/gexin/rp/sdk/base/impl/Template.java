/*
 * Carries an app id and the transmission content, and builds the GtReq.Transparent header for a
 * message from them.
 */
package com.gexin.rp.sdk.base.impl;

import com.gexin.rp.sdk.dto.GtReq;

import java.util.UUID;

/**
 * The content a message carries: the transmission content for the app and the app it is meant for.
 */
public class Template {

	private String appId;

	private String transmissionContent;

	public String getAppId() {
		return appId;
	}

	public void setAppId(String appId) {
		this.appId = appId;
	}

	public String getTransmissionContent() {
		return transmissionContent;
	}

	public void setTransmissionContent(String transmissionContent) {
		this.transmissionContent = transmissionContent;
	}

	/**
	 * A fresh id each call, so every message built from this template is told apart by the server.
	 */
	public GtReq.Transparent getTransparent() {
		// A null appId is set as an empty string. The random UUID string becomes the id.
		return GtReq.Transparent.newBuilder().setId(UUID.randomUUID().toString()).setAppId(appId == null ? "" : appId).build();
	}
}
