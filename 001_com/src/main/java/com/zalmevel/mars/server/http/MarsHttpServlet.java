package com.zalmevel.mars.server.http;

import java.io.IOException;

import javax.servlet.ServletException;
import javax.servlet.http.HttpServlet;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

import com.zalmevel.mars.server.MarsService;

/** The /mars/api/* servlet that MarsService.createMarsHttpHandler mounts on the host's Jetty. */
public class MarsHttpServlet extends HttpServlet {
	private static final long serialVersionUID = 1L;

	@Override
	protected void service(HttpServletRequest req, HttpServletResponse resp) throws ServletException, IOException {
		// Overriding service instead of doPost means that GET and every other method take this
		// same path.
		if (!MarsService.messageReceivedHandler(req, resp)) {
			resp.sendError(HttpServletResponse.SC_SERVICE_UNAVAILABLE);
		}
	}
}
