/*
 * Unchecked, so methods can throw it without declaring it.
 */
package com.gexin.rp.sdk.exceptions;

/**
 * A failed push to one client (unchecked).
 */
public class PushSingleException extends RuntimeException {

	private static final long serialVersionUID = 1L;
}
