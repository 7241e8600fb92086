package com.gexin.rp.sdk.base.uitls;

import java.io.PrintWriter;
import java.io.StringWriter;

public class StackTraceUtil {

	/**
	 * Returns what printStackTrace would print, causes included, as one String instead of writing
	 * it to stderr.
	 */
	public static String getStackTrace(Throwable t) {
		StringWriter writer = new StringWriter();
		t.printStackTrace(new PrintWriter(writer));
		return writer.toString();
	}
}
