/*
 * Wraps one TCP connection to the HSM using a length-prefixed request and reply. connect opens the
 * socket with connect and read timeouts. Both receive methods write the command, then read a
 * 2-byte big-endian length and that many body bytes. receiveResult closes its reader afterwards,
 * which closes the socket, so each socket serves one exchange; receiveLongLinkResult leaves the
 * socket open for further calls.
 */
package com.brineza.pboc.socket;

import java.io.BufferedInputStream;
import java.io.BufferedOutputStream;
import java.io.DataInputStream;
import java.io.IOException;
import java.net.InetSocketAddress;
import java.net.Socket;

import org.apache.log4j.Logger;

/**
 * 描述:Socket客户端类
 */
public class SecSocket {
	protected Socket sckt = null;
	private int readTimeout = 300;
	private int connTimeout = 600;
	BufferedInputStream bis = null;
	BufferedOutputStream bos = null;
	
	private boolean isFault = false;
	
	private final Logger logger  = Logger.getLogger(SecSocket.class);
	
	/**
	 * Both values are milliseconds, passed to Socket.connect and setSoTimeout; the no-argument
	 * constructor keeps 600 ms connect and 300 ms read.
	 */
	public SecSocket(int readTimeout, int connTimeout) {
		this.readTimeout = readTimeout;
		this.connTimeout = connTimeout;
	}
	
	public SecSocket() {
		
	}

	public void connect(String mainIP, int port) throws Exception {
		try {
			sckt = new Socket();
			sckt.connect(new InetSocketAddress(mainIP,port),connTimeout);
			// Any later blocking read throws SocketTimeoutException after readTimeout ms without
			// data.
			sckt.setSoTimeout(readTimeout);
			
			bis = new BufferedInputStream(sckt.getInputStream());
			bos = new BufferedOutputStream(sckt.getOutputStream());
			// Linger of 0 makes close reset the connection instead of waiting to send unsent data.
			sckt.setSoLinger(true,0);
	 		sckt.setReuseAddress(true);
		} catch (Exception e) {
			// Whatever was opened is closed before rethrowing, so the same object can be connected
			// again, as the backup fallback does.
			close();
			throw e;
		} 
	}

	public int write(byte[] bs,int pos) throws IOException {
		// Sends bs.length bytes starting at pos; both callers pass 0, so the whole command goes
		// out and is flushed at once.
		bos.write(bs, pos, bs.length);
		bos.flush();
		
		return 0;
	}

	public byte[] receiveResult(byte[] command) throws Exception
	{
		write(command, 0);
		byte[] byteLen = new byte[2];
		BufferedInputStream buffer = null;
		try {
			// Reads through a new buffered reader on the raw socket stream, not the bis field.
			buffer = new BufferedInputStream(
					sckt.getInputStream());

			
			
			// readFully blocks until both length bytes arrive, or throws EOFException if the
			// stream ends first.
			new DataInputStream(buffer).readFully(byteLen,0,2);
		} catch (IOException e) {
			logger.error("",e);
			throw e;
		} 
		// Length bytes 0x01 0x02 give 258 body bytes to read.
		int nTotalLen = toInt(byteLen);
		byte[] result = new byte[nTotalLen];
		try {
			int nCount = 0;
			//socket stream可能多次才收完，所以循环收
			for (int nRecvLen = 0; nRecvLen < nTotalLen; nRecvLen+=nCount)
			{
				// read may return fewer bytes than requested, so the loop advances by nCount until
				// nTotalLen; -1 means the peer closed before the full reply arrived.
				nCount = buffer.read(result, nRecvLen, nTotalLen-nRecvLen);
				if(nCount < 0){
					throw new IOException("");
				}
			}
		} catch (IOException e) {
			logger.error("",e);
			throw e;
		}finally {
			if (null != buffer)
			{
				// Closing this reader closes the socket's input stream and with it the socket.
				buffer.close();
			}
		}

		return result;
	}
	
	
	public byte[] receiveLongLinkResult(byte[] command) throws Exception
	{
		write(command, 0);
		byte[] byteLen = new byte[2];
		BufferedInputStream buffer = null;
		try {
			buffer = new BufferedInputStream(sckt.getInputStream());
			
			new DataInputStream(buffer).readFully(byteLen,0,2);
		} catch (IOException e) {
			logger.error("",e);
			throw e;
		} 
		int nTotalLen = toInt(byteLen);
		byte[] result = new byte[nTotalLen];
		try {
			int nCount = 0;
			//socket stream可能多次才收完，所以循环收
			for (int nRecvLen = 0; nRecvLen < nTotalLen; nRecvLen+=nCount)
			{
				nCount = buffer.read(result, nRecvLen, nTotalLen-nRecvLen);
				if(nCount < 0){
					throw new IOException("");
				}
			}
		} catch (IOException e) {
			logger.error("",e);
			throw e;
		}
		// The reader is left open here, so the socket stays usable for the next command.
		return result;
	}
	
	public boolean isFault() {
		return isFault;
	}

	public void setFault(boolean isFault) {
		this.isFault = isFault;
	}

	/**
	 * Each close sits in its own finally block, so a failure on one still attempts the rest;
	 * exceptions are swallowed.
	 */
	public void close() throws IOException {
		try {
			if (bos != null) {
				bos.close();
			}
		} catch (Exception e) {
			
		} finally {
			try {
				if (bis != null) {
					bis.close();
				}
			} catch (Exception e) {
				
			} finally {
				try {
					if (sckt != null) {
						sckt.close();
					}
				} catch (Exception e) {
					
				}
				
			}
		}
	}

	/**
	 * 功能: 将小数组转为整形数值  最多4字节
	 * @param bRefArr
	 * @return
	 */
	public static int toInt(byte[] bRefArr) {
		// Reads at most the first four bytes big-endian, last byte lowest, e.g. {0x00, 0x10} gives
		// 16; an empty array gives 0, and four bytes with the top bit set give a negative value.
		int iOutcome = 0;
		byte bLoop;
		int byteCount = bRefArr.length;
		if(byteCount > 4)
			byteCount = 4;
		int j = 0;
		for (int i = byteCount - 1; i > -1; i--) {
			bLoop = bRefArr[i];
			iOutcome += (bLoop & 0xFF) << (8 * j++);
		}
		return iOutcome;
	}
}
