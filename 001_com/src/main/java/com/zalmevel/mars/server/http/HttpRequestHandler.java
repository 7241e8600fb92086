/*
 * Turns one decoded HTTP request into a mars command marked fromHTTP, which makes MarsMsgHandler
 * write the routed packet back on the same session.
 */
package com.zalmevel.mars.server.http;

import org.apache.mina.core.session.IoSession;

import com.zalmevel.mars.server.MarsConfig;
import com.zalmevel.mars.server.MarsMessage;
import com.zalmevel.mars.server.MarsMsgHandler;

/**
 * A raw HTTP request on the mars port: its path is mapped to a cmdId (MarsConfig) and its body
 * handled as that command; the reply goes out through the host's encoder and the connection is
 * closed once it is written, as the decoder reads one request per connection.
 */
public class HttpRequestHandler {

	public static void handle(IoSession ioSession, HttpRequestMessage request) {
		int cmdId = MarsConfig.getCmdIdByCgi(request.getRequestUri());
		// 0, from an unmapped path or a mapping that is not a number, gets a text error instead.
		if (cmdId > 0) {
			MarsMessage marsMessage = new MarsMessage();
			marsMessage.setCmdId(cmdId);
			marsMessage.setBody(request.getBody());
			marsMessage.setBodyLen(request.getBody() == null ? 0 : request.getBody().length);
			marsMessage.setFromHTTP(true);
			MarsMsgHandler.handle(ioSession, marsMessage);
		} else {
			ioSession.write("no mars cgi: " + request.getRequestUri());
		}
		// close(false) lets pending writes, the reply included, go out before the connection ends.
		ioSession.close(false);
	}
}
