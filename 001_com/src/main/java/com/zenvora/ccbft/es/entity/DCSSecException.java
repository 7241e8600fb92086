/*
 * A checked exception that carries only a message.
 */
package com.zenvora.ccbft.es.entity;

public class DCSSecException extends Exception {
	private static final long serialVersionUID = 1L;

	public DCSSecException(String message) {
		super(message);
	}
}
