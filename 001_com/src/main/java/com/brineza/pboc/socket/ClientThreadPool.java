/*
 * Pools HSM socket connections in one static map keyed by primary server IP. getClient fills a
 * list of connections for that IP on first use, each falling back to the backup IP. It then takes
 * the head of the list, waiting on the map's monitor while the list is empty. release puts a
 * connection back and wakes one waiter. Every list access synchronizes on the shared map, so each
 * connection taken must be released under the same svrIp, or getClient will eventually block
 * forever.
 */
package com.brineza.pboc.socket;

import com.brineza.pboc.command.HSMCommandIC;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.apache.log4j.Logger;

/**
 * Description:密码机客户端线程连接池
 */
public class ClientThreadPool {
	
	private final static Logger logger  = Logger.getLogger(ClientThreadPool.class);
	
	
	private String[] ips;
	private int port;
	private int currIpNum = 0;
	private int hsmNum = 0;
	/**
	 * 密码机读超时时间
	 */
	private int sockTimeout = 60;
	
	/**
	 * 密码机连接超时时间
	 */
	private int maxWaitTime = 60;
	
	/**
	 * 每个地址的连接数
	 */
	private int maxSize = 1;
	
	/**
	 * Static, so it is shared by the single instance; the key stays the primary IP even when a
	 * connection went to the backup.
	 */
	private static volatile Map<String,List> pool = new HashMap<String,List>();
	private static ClientThreadPool instance = null;
	
	/**
	 * The arguments only count on the first call; later calls return the existing instance
	 * unchanged.
	 */
	public synchronized static ClientThreadPool getInstance(int sockTimeout,int maxWaitTime,int maxSize) {
		if (instance == null) {
			instance = new ClientThreadPool(sockTimeout, maxWaitTime, maxSize);
		}
		return instance;
	}
	
	private ClientThreadPool(int sockTimeout,int maxWaitTime,int maxSize) {
		this.sockTimeout = sockTimeout;
		this.maxWaitTime = maxWaitTime;
		this.maxSize = maxSize;
	}
	
	/**
	 * Without arguments the instance keeps the field defaults: 60 read timeout, 60 connect timeout
	 * and one connection per address.
	 */
	public synchronized static ClientThreadPool getInstance() {
		if (instance == null) {
			instance = new ClientThreadPool();
		}
		return instance;
	}
	
	private ClientThreadPool() {
	}
	
	private void initThreadPool(String svrIp, String bakIp, int svrPort) throws Exception{
		synchronized (pool) {
			List<SecSocket> clientList = pool.get(svrIp);
			if (clientList == null) {
				List<SecSocket> list = new ArrayList<SecSocket>();
				try {
					// A maxSize of zero or less still gives one connection; if any connection
					// fails, nothing is stored, so the next call starts over for that IP.
					int count = maxSize>0?maxSize:1;
					for (int i = 0; i < count; i++) {
						SecSocket client = createConnect(svrIp,bakIp,svrPort);
						list.add(client);
					}
					pool.put(svrIp, list);
				} catch (Exception e) {
					logger.info("" + svrIp + "" + svrPort + "");
					System.err.println("" + svrIp + "" + svrPort + "" + e.getMessage());
					throw new Exception("" + svrIp + "" + svrPort + "");
				}
			}
		}
	}
	
	public SecSocket getClient(String svrIp, String bakIp, int svrPort) throws Exception {
		initThreadPool(svrIp, bakIp, svrPort);
		synchronized (pool) {
			for(;;)
			{ 
				List<SecSocket> list = pool.get(svrIp);
				if (list.size() > 0) {
					SecSocket handle = list.remove(0);
					try {
						// A null entry taken from the list is replaced by a fresh connection.
						if (handle == null) {
							System.err.println("");
							logger.error("");
							handle = createConnect(svrIp, bakIp, svrPort);
						}
						return handle;
					} catch (Exception e) {
						e.printStackTrace();
						list.add(handle);
						logger.error("" + e.getMessage());
						throw new Exception("" + e.getMessage());
					}
				} else {
					// wait releases the map lock so release can return a connection; after waking,
					// the loop reads the list again because another waiter may have taken it
					// first.
					pool.wait();
				}
			}
		}
	}
	
	
	/**
	 * Tries the main IP first; on failure it connects to the backup on the same port and calls
	 * HSMCommandIC.switchUCSSIP with both addresses, and only a backup failure propagates.
	 */
	private SecSocket createConnect(String mainIP,String bakIP,int svrPort) throws Exception {
		SecSocket client = new SecSocket(sockTimeout, maxWaitTime);
		try {
			client.connect(mainIP,svrPort);
		} catch (Exception e) {
			logger.error(""+mainIP+"", e);
			try {
				client.connect(bakIP, svrPort);
				HSMCommandIC.switchUCSSIP(mainIP,bakIP);
			} catch (Exception ee) {
				logger.error(""+bakIP+"", ee);
				throw ee;
			}
		}
		return client;
	}
	
	private synchronized String getRandomIp() {
		String ip = "";
		// Round-robin over ips, wrapping to index 0 once currIpNum reaches hsmNum.
		if (currIpNum >= hsmNum) {
			currIpNum = 0;
		}
		
		ip = ips[currIpNum++];
		return ip;
	}
	
	/**
	 * 描述:释放连接
	 * @param iHandle 
	 */
	public void release(String svrIp, SecSocket iHandle) {
		if (iHandle == null){
			return;
		}
		synchronized (pool)
		{
			List<SecSocket> list = pool.get(svrIp);
			list.add(iHandle);
			// notify wakes a single waiter, matching the single connection just returned.
			pool.notify(); //线程可能在等待
		}
	}
	
	/**
	 * 描述:关闭客户端
	 */
	public void closeClient() {
		
	}
	
	public static void main(String[] arg0) {
		getInstance();
		System.out.println("" + pool.size());
		System.out.println("" + pool.get("").size());
		System.out.println("" + pool.get("").size());
	}
}
