/*
 * One method only; PushResult implements it by returning whatever map it was given.
 */
package com.gexin.rp.sdk.base;

import java.util.Map;

/**
 * The server's answer to a push, as a map (taskId, msgId, result, clientId, info; results for a list push).
 */
public interface IPushResult {

	Map<String, Object> getResponse();
}
