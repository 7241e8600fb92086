package com.gexin.rp.sdk.base;

/**
 * The push service as GtPush offers it.
 */
public interface IIGtPush {
}
