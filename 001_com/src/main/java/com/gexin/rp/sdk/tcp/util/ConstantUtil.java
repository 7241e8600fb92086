/*
 * Holds SDK settings as static fields with defaults. When the class loads, appId_channels,
 * connect_timeout, read_timeout and upMessageQueueSize can each be overridden by a system property
 * of the same name; heartBeatInterval cannot. Classes that copy a value at load, such as
 * DealBusinessUPstreamHandler and ClientSession, keep their copy.
 */
package com.gexin.rp.sdk.tcp.util;

/**
 * 常量定义
 */
public class ConstantUtil {

	/**
	 * 同一个app下的通道数，默认为2
	 */
	public static int appId_channels = 2;
	/**
	 * 连接超时时间，默认为5
	 */
	public static int connect_timeout = 5;
	/**
	 * 读取超时时间: 5s
	 */
	public static int read_timeout = 5;
	/**
	 * 保活时间间隔: 30s
	 */
	public static long heartBeatInterval = 30 * 1000;
	/**
	 * 上行消息处理队列长度，默认为 20w
	 */
	public static int upMessageQueueSize = 200000;

	static {
		// 根据配置通道数
		String channels = System.getProperty("appId_channels");
		if (channels != null) {
			try {
				// A value that does not parse, e.g. -DappId_channels=abc, is ignored and the
				// default stays; zero or negative numbers are accepted as given.
				appId_channels = Integer.valueOf(channels);
			} catch (NumberFormatException e) {
			}
		}
		// 根据配置连接超时时间
		String conTimeout = System.getProperty("connect_timeout");
		if (conTimeout != null) {
			try {
				connect_timeout = Integer.valueOf(conTimeout);
			} catch (NumberFormatException e) {
			}
		}
		// 根据配置读超时时间
		String timeout = System.getProperty("read_timeout");
		if (timeout != null) {
			try {
				read_timeout = Integer.valueOf(timeout);
			} catch (NumberFormatException e) {
			}
		}

		// 上行消息处理队列长度，默认为 20w
		String taskQueueSize = System.getProperty("upMessageQueueSize");
		if (taskQueueSize != null) {
			try {
				upMessageQueueSize = Integer.valueOf(taskQueueSize);
			} catch (NumberFormatException e) {
			}
		}
	}
}
