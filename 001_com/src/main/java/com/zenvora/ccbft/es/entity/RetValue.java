/*
 * Both arrays are held by reference; nothing is copied when they are set or read.
 */
package com.zenvora.ccbft.es.entity;

/**
 * A key and the data that goes with it.
 */
public class RetValue {
	private final byte[] key;
	private final byte[] data;

	public RetValue(byte[] key, byte[] data) {
		this.key = key;
		this.data = data;
	}

	public byte[] getKey() {
		return key;
	}

	public byte[] getData() {
		return data;
	}
}
