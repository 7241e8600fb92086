/*
 * Reads the mars settings lazily. Every getter goes through get, which reloads the file whenever
 * its path or modification time differs from the last load and then answers from the cached
 * Properties. get is synchronized, so a reload and the update of the three static fields happen
 * together. A missing or unreadable file gives empty properties, and every getter then falls back
 * to its default.
 */
package com.zalmevel.mars.server;

import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.util.Properties;

import org.jivesoftware.util.JiveGlobals;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

import com.zalmevel.mars.server.util.MarsUtil;

/**
 * Settings of the mars bridge, read from conf/mars.properties under the Jive home directory and
 * read again when the file changes. Without the file mars is off.
 * <ul>
 * <li>mars.enabled: true turns the bridge on;</li>
 * <li>mars.headLen: the length of the coding head in front of each body (4 or more turns it on);</li>
 * <li>mars.cgi.NAME=cmdId: the cmdId of the HTTP API path /mars/api/NAME.</li>
 * </ul>
 */
public class MarsConfig {
	private static final Logger Log = LoggerFactory.getLogger(MarsConfig.class);

	private static final String CONFIG_FILENAME = "conf" + File.separator + "mars.properties";
	private static final String CGI_PREFIX = "/mars/api/";

	/**
	 * Replaced as a whole on each reload, so keys removed from the file disappear too.
	 */
	private static Properties properties = new Properties();
	private static String loadedPath;
	/**
	 * A missing file reports 0 here; that value is recorded, so the file is not reloaded on every
	 * call until it appears.
	 */
	private static long lastModified;

	public static boolean getMarsEnabled() {
		// Any value other than "true", ignoring case, counts as off.
		return Boolean.parseBoolean(get("mars.enabled", "false"));
	}

	public static int getMyHeadLen() {
		// A value that is not a number falls back to 0.
		return MarsUtil.getIntValue(get("mars.headLen", "0"), 0);
	}

	/** The cmdId mapped to a path under /mars/api, or 0 when none is. */
	public static int getCmdIdByCgi(String uri) {
		String cgi = MarsUtil.getStringValue(uri);
		// The uri is trimmed first: " /mars/api/send " looks up mars.cgi.send. A path without the
		// prefix is looked up as it stands.
		if (cgi.startsWith(CGI_PREFIX)) {
			cgi = cgi.substring(CGI_PREFIX.length());
		}
		// The bare prefix leaves no name and maps to 0 without a lookup.
		return cgi.isEmpty() ? 0 : MarsUtil.getIntValue(get("mars.cgi." + cgi, "0"), 0);
	}

	private static synchronized String get(String key, String dflt) {
		File file = new File(JiveGlobals.getHomeDirectory(), CONFIG_FILENAME);
		// Comparing the path as well catches a change of the home directory.
		if (!file.getPath().equals(loadedPath) || file.lastModified() != lastModified) {
			Properties loaded = new Properties();
			if (file.exists()) {
				try (InputStream in = new FileInputStream(file)) {
					loaded.load(in);
				} catch (IOException e) {
					Log.error("mars config not read: " + file, e);
				}
			} else {
				Log.warn("mars config not exist, mars is off: " + file);
			}
			properties = loaded;
			loadedPath = file.getPath();
			lastModified = file.lastModified();
		}
		return properties.getProperty(key, dflt);
	}
}
