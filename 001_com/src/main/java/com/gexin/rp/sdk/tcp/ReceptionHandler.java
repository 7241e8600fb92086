/*
 * Callback for server notifications arriving on a GtPush connection, passed as a name-to-value
 * map.
 */
package com.gexin.rp.sdk.tcp;

import com.gexin.rp.sdk.tcp.client.GtPush;

import java.util.Map;

/**
 * Gets the notifications the server sends unasked: "info" (String) and "extradata" (byte[]).
 */
public interface ReceptionHandler {

	void receive(GtPush push, Map<String, Object> message);
}
