package com.gexin.rp.sdk.base;

/**
 * A batch of pushes (GtPush.getBatch does not support it yet).
 */
public interface IBatch {
}
