/*
 * Builds the WK request that stores an asymmetric key pair under a node application and node ID.
 * The constructor keeps its arguments unchecked, so a null node application, node ID or type
 * throws NullPointerException only when getCommand or getToken runs. Both methods build the token
 * through CommandUtil.writeAsymKeyToken; getCommand hex-encodes it behind "WK" and a 0x00 byte,
 * and getToken returns it raw.
 */
package com.brineza.pboc.command;

import java.nio.ByteBuffer;

public class Concrete_WK_Write_Asym_key extends HSMCommandIC{
	//保存非对称密钥到缓存
	
	private String nodeApp;
	private String nodeId;
	private byte[] publicKey;
	private byte[] privateKey;
	private String type;
	
	public Concrete_WK_Write_Asym_key(String nodeApp, String nodeId, byte[] publicKey, byte[] privateKey,String type ){
		
		this.nodeApp = nodeApp;
		this.nodeId = nodeId;
		this.publicKey = publicKey;
		this.privateKey = privateKey;
		this.type = type;
		
	}
	
	@Override
	public byte[] getCommand() {
		ByteBuffer buffer = ByteBuffer.allocate(4096);
		byte[] token = new byte[HSMCommandIC.getTokenSize() * 2];
		byte[] keyTokenByte = CommandUtil.writeAsymKeyToken(nodeApp.getBytes(), nodeId.getBytes(), type.getBytes(), publicKey, privateKey);
		DataConvert.hex2Str(keyTokenByte, HSMCommandIC.getTokenSize(), token);
		buffer.put("WK".getBytes());
		buffer.put((byte)0x00);
		buffer.put(token);
		
		buffer.flip();
		byte[] cmd = new byte[buffer.limit()];
		buffer.get(cmd);
		buffer.clear();
		
		return cmd;
	}

	@Override
	public byte[] getCommand1() {
		StringBuilder keytype = new StringBuilder();
		keytype.append("WK");
		return keytype.toString().getBytes();
	}

	@Override
	public byte[] getToken() {
		return CommandUtil.writeAsymKeyToken(nodeApp.getBytes(), nodeId.getBytes(), type.getBytes(), publicKey, privateKey);
	}

	@Override
	public byte[] getCommand2() {
		return new byte[0];
	}
	
	@Override
	public byte[] getAuth() {
		// The authorization uses the operation name SM2writeDB_Asy.
		return getAuth("SM2writeDB_Asy");
	}

}
