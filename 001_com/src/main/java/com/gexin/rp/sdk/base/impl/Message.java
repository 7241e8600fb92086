/*
 * A plain holder for the settings every message type shares: the template, offline keeping,
 * priority and blacklist filtering. It checks nothing. IGtPush copies each getter into the request
 * JSON, so numbers and flags that were never set go out as 0 or false.
 */
package com.gexin.rp.sdk.base.impl;

/**
 * What all pushed messages share. offlineExpireTime is how long the server keeps the message for an offline
 * client.
 */
public class Message {

	private Template data;

	private long offlineExpireTime;

	private boolean offline;

	/**
	 * Sent as priority just as set, with no range check.
	 */
	private int priority;

	private boolean filterBlack;

	public Template getData() {
		return data;
	}

	public void setData(Template data) {
		this.data = data;
	}

	public long getOfflineExpireTime() {
		return offlineExpireTime;
	}

	public void setOfflineExpireTime(long offlineExpireTime) {
		this.offlineExpireTime = offlineExpireTime;
	}

	public boolean isOffline() {
		return offline;
	}

	public void setOffline(boolean offline) {
		this.offline = offline;
	}

	public int getPriority() {
		return priority;
	}

	public void setPriority(int priority) {
		this.priority = priority;
	}

	public boolean isFilterBlack() {
		return filterBlack;
	}

	public void setFilterBlack(boolean filterBlack) {
		this.filterBlack = filterBlack;
	}
}
