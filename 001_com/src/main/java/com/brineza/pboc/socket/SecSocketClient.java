/*
 * Creates SecSocket connections with its own read and connect timeouts, trying the main HSM
 * address first and the backup on failure. getSocket builds the socket and hands it to tryConnect,
 * logging both addresses and rethrowing if neither connects.
 */
package com.brineza.pboc.socket;

import com.brineza.pboc.command.HSMCommandIC;

import java.io.BufferedInputStream;
import java.io.BufferedOutputStream;
import java.net.Socket;

import org.apache.log4j.Logger;

/**
 * 描述：密码机Socket连接
 */
public class SecSocketClient {
	private final static Logger logger  = Logger.getLogger(SecSocketClient.class);
	
	/**
	 * Defaults of 3000 and 6000 ms apply only until the constructor replaces them; the only
	 * constructor shown always does.
	 */
	private int readTimeout = 3000;
	private int connTimeout = 6000;
	
	protected Socket bi = null;
	
	String strServerAddress = null;
	
	BufferedInputStream bis = null;
	BufferedOutputStream bos = null;

	public SecSocketClient(int sockTimeout, int maxWaitTime) {
		this.readTimeout = sockTimeout;
		this.connTimeout = maxWaitTime;
	}
	
	/**
	 * 获取密码机连接
	 * @param mainIP 主机
	 * @param backIP 备机 并切换主备的IP
	 * @param port 密码机端口
	 * @return
	 * @throws Exception
	 */
	public SecSocket getSocket(String mainIP,String backIP, int port) throws Exception
	{
		SecSocket sckt = new SecSocket(readTimeout, connTimeout);
		try {
			tryConnect(sckt,mainIP,backIP,port);
		} catch (Exception e) {
			logger.error("" + mainIP + "" + backIP + "");
			throw e;
		}
		return sckt;
	}
	
	/**
	 * 描述:绑定密码机
	 * @param secSckt
	 * @param mainIP
	 * @param backIP
	 * @param port
	 * @return
	 * @throws Exception
	 */
	public boolean tryConnect(SecSocket secSckt,String mainIP,String backIP,int port) throws Exception {
		try {
			secSckt.connect(mainIP, port);
		} catch (Exception e) {
			logger.error(""+mainIP+"", e);
			try {
				secSckt.connect(backIP, port);
				HSMCommandIC.switchUCSSIP(mainIP,backIP);
			} catch (Exception ee) {
				logger.error(""+backIP+"", ee);
				throw ee;
			}
		}
		
		// Only returns true; failure is signalled by the exception from the backup attempt.
		return true;
	}
}
