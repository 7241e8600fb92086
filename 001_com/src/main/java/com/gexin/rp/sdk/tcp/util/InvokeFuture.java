/*
 * A one-shot latch links a result set on one thread to a timed wait on another.
 */
package com.gexin.rp.sdk.tcp.util;

import java.util.concurrent.CountDownLatch;
import java.util.concurrent.TimeUnit;

/**
 * The reply a request waits for. A reply that doesn't come in time throws a RuntimeException.
 */
public class InvokeFuture<T> {

	private final CountDownLatch latch = new CountDownLatch(1);

	private volatile T result;

	public void setResult(T result) {
		this.result = result;
		latch.countDown();
	}

	public T getResult(long timeout, TimeUnit unit) throws InterruptedException {
		// A second setResult overwrites result and releases nothing new. A null result is returned
		// as null, not treated as a timeout.
		if (!latch.await(timeout, unit)) {
			throw new RuntimeException("read time out");
		}
		return result;
	}
}
