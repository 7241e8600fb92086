/*
 * Builds the ObjectName from the two parts and hands the registration to MBeanRegistration.
 */
package com.gexin.rp.sdk.tcp.util;

import javax.management.ObjectName;

import org.softee.management.helper.MBeanRegistration;

/**
 * Registers an annotated object in the platform MBean server as "pkg:type=name".
 */
public class MBeanUtils {

	public static void registerMBean(Object mbean, String pkg, String name) throws Exception {
		// A pkg or name that breaks ObjectName syntax throws MalformedObjectNameException before
		// anything is registered.
		new MBeanRegistration(mbean, new ObjectName(pkg + ":type=" + name)).register();
	}
}
