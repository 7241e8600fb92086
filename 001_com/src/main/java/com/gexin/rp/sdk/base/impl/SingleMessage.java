/*
 * Adds one boolean, sync, which defaults to false, to the Message settings.
 */
package com.gexin.rp.sdk.base.impl;

public class SingleMessage extends Message {

	private boolean sync;

	public boolean isSync() {
		return sync;
	}

	public void setSync(boolean sync) {
		this.sync = sync;
	}
}
