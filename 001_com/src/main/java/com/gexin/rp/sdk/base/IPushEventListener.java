/*
 * A single-method interface, so a lambda can handle each page's result.
 */
package com.gexin.rp.sdk.base;

/**
 * Gets the result of each page of a list push.
 */
public interface IPushEventListener {

	void process(IPushResult result);
}
