/*
 * Assembles a raw HTTP/1.x request from a MINA buffer into an HttpRequestMessage. doDecode first
 * checks without consuming that the whole request has arrived, using mark and reset, then parses
 * the request line, headers and body and writes the result to the decoder output. ISO-8859-1 maps
 * each byte to one char, so byte counts and string lengths agree throughout.
 */
package com.zalmevel.mars.server.http;

import com.zalmevel.mars.server.util.MarsUtil;

import java.nio.charset.Charset;
import java.nio.charset.StandardCharsets;
import java.util.Locale;

import org.apache.mina.core.buffer.IoBuffer;
import org.apache.mina.core.session.IoSession;
import org.apache.mina.filter.codec.ProtocolDecoderOutput;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class HttpRequestDecoder {
	private static final Logger Log = LoggerFactory.getLogger(HttpRequestDecoder.class);
	private static final Charset charset = StandardCharsets.ISO_8859_1;
	/**
	 * Returns false while the request is incomplete or unparsable, leaving the bytes unread;
	 * returns true only when parsing has consumed the whole buffer.
	 */
	public boolean doDecode(IoSession session, IoBuffer in,
			ProtocolDecoderOutput out) throws Exception{
		in.mark();
		boolean isComplete = isComplete(in);
		in.reset();
		if (!isComplete) {
			return false;
		}
		HttpRequestMessage m = decodeBody(in);
		if (m == null) {
			return false;
		}

        out.write(m);
        // input end
        return !in.hasRemaining();
	}

	/**
	 * Reads limit() bytes from the current position. GET is complete only once the text ends with
	 * a blank line; POST needs a Content-Length header whose value exactly equals the body's byte
	 * count. Other methods never complete.
	 */
	private boolean isComplete(IoBuffer in) {
		byte[] messages = new byte[in.limit()];
		in.get(messages);
		String message = MarsUtil.getString(messages, charset);
		String lowerMessage = message.toLowerCase(Locale.ROOT);
		if (message.startsWith("GET")) {
			return message.endsWith("\r\n\r\n");
		} else if (message.startsWith("POST") && lowerMessage.contains("content-length:")) {
			// 15 is the length of "Content-Length:". The match here is case-insensitive.
			String msgLenFlag = message.substring(lowerMessage.indexOf("content-length:")+15);
			if (msgLenFlag.contains("\r\n")) {
				// A non-numeric value throws NumberFormatException, which doDecode passes on to
				// its caller.
				int contentLength = Integer.parseInt(msgLenFlag.substring(0, msgLenFlag.indexOf("\r\n")).trim());
				if (contentLength == 0) {
					return true;
				}
				if (contentLength > 0) {
					// For "POST / HTTP/1.1\r\nContent-Length: 5\r\n\r\nhello", the value " 5"
					// trims to 5 and the body "hello" has 5 bytes, so the request is complete. A
					// 3-byte or 6-byte body gives false.
					String[] parts = message.split("\r\n\r\n", 2);
					if (parts.length < 2) {
						// body not received yet
						return false;
					}
					String messageBody = parts[1];
					if (contentLength == MarsUtil.getBytes(messageBody, charset).length) {
						return true;
					}
				}
			}
		}
		return false;
	}

	/**
	 * Parses the buffered raw HTTP request (request line, headers and body) into a request message.
	 * @param in buffer holding the complete request
	 * @return the parsed request, or null if the request line is malformed
	 * @throws Exception
	 */
	private HttpRequestMessage decodeBody(IoBuffer in) throws Exception {
		// Any exception after this point is printed and the partly filled request is still
		// returned, so null comes only from a request line with fewer than three space-separated
		// parts.
		HttpRequestMessage request = new HttpRequestMessage();
		try {
			byte[] message = new byte[in.limit()];
			in.get(message);
			String fullMessage = MarsUtil.getString(message, charset);
			String[] reqBody = fullMessage.split("\r\n\r\n", 2);

			String headStr = reqBody[0];
			String[] headerLines = headStr.split("\r\n");
			String firstLine = headerLines[0];
			String[] url = firstLine.split(" ");
			if (url.length < 3) {
				return null;
			}
			String method = url[0].toUpperCase();
			String urlStr = url[1];
			String protocol = url[2];

			String requestUri = "";
			String contentType = "";
			// For "/api?x=1", requestUri is "/api"; a URL starting with "?" gives an empty URI.
			int indexOfQueryStr = urlStr.indexOf("?");
			if (indexOfQueryStr < 0) {
				requestUri = urlStr;
			} else if (indexOfQueryStr == 0) {
				requestUri = "";
			} else {
				requestUri = urlStr.substring(0, indexOfQueryStr);
			}
			for (int i=1, len=headerLines.length; i<len; i++) {
				// Each header line is split at the first colon; spaces after it are skipped.
				String[] head = headerLines[i].split(":\\s*", 2);
				String key = MarsUtil.getStringValue(head[0]);
				if ("Content-Length".equalsIgnoreCase(key)) {
					request.setContentLenth(MarsUtil.getIntValue(head[1], 0));
				} else if ("Content-Type".equalsIgnoreCase(key)) {
					contentType = MarsUtil.getStringValue(head[1], "");
					request.setContentType(contentType);
				}
				// Every header, including Content-Length and Content-Type, is also stored in the
				// general header set; a line without a colon throws here and ends the parse.
				request.addHeader(key, MarsUtil.getStringValue(head[1]));
			}
			String bodyStr = "";
			// A GET body is the query string including its "?", e.g. "?x=1". Methods other than
			// GET and POST get an empty body.
			if ("GET".equals(method) && indexOfQueryStr > -1) {
				bodyStr = urlStr.substring(indexOfQueryStr);
			} else if ("POST".equals(method)) {
				bodyStr = reqBody.length > 1 ? reqBody[1] : "";
			}

			byte[] body = MarsUtil.getBytes(bodyStr, charset);
			Log.info("headLine:" + firstLine + ",protocol:" + protocol + ",method:" + method
					+ ",requestUri:" + requestUri + ",contentType:" + contentType + ",bodyLen:" + body.length);
			request.setProtocol(protocol);
			request.setRequestUri(requestUri);
			request.setBody(body);
		} catch (Exception e) {
			e.printStackTrace();
		}
		return request;
	}
}
