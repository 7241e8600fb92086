/*
 * Builds a request that sends a PIN together with a key token read for the fixed key type 4 on the
 * given node. The constructor accepts algFlag 1 or 2 and requires the PIN length to equal pinlen.
 * getCommand joins the head, a zero byte, the token, a 0 marker and the PIN in one buffer, while
 * getCommand1, getToken and getCommand2 return the head, the token and the 0 plus PIN separately.
 */
package com.brineza.pboc.command;

import java.nio.ByteBuffer;

public class Concrete_BG extends HSMCommandIC {

	private String keyType = "4";
	private String algFlag;
	private String PIN;
	private String nodeApp;
	private String nodeID;

	public Concrete_BG(String nodeApp, String nodeID, String algFlag,
			String pinlen, String PIN, String weakPinCheckFlag)
			throws Exception {
		/* 算法标识 */
		if (null == algFlag) {
			throw new Exception("");
		}
		// Only 1 and 2 are accepted; 1 later selects the DES class id for the key lookup.
		if (algFlag.equals("1")
				|| algFlag.equals("2")) {
			this.algFlag = algFlag;
		} else {
			throw new Exception("" + algFlag);
		}

		CommandUtil.CheckDigit("pinlen", pinlen, 1, 2);

		// The PIN is checked only for a length of 6 to 20 and must then match pinlen, for example
		// pinlen 8 with an 8-character PIN.
		CommandUtil.CheckStrLen("PIN", PIN, 6, 20);
		this.PIN = PIN;
		if (Integer.valueOf(pinlen) != PIN.length()) {
			throw new Exception("");
		}
		checkNotNull("nodeApp", nodeApp);
		checkNotNull("nodeID", nodeID);
		this.nodeApp = nodeApp;
		this.nodeID = nodeID;

	}

	public Concrete_BG() {
	}

	@Override
	public byte[] getCommand() {

		// The buffer holds at most 2048 bytes; if the token and PIN need more, put throws
		// BufferOverflowException.
		ByteBuffer commandBuffer = ByteBuffer.allocate(2048);
		String classid = algFlag.equals("1") ? "DES" : "";
		byte[] keyToken = CommandUtil.readKeyToken(nodeApp, nodeID, keyType,
				classid);
		String commandHead = "";
		commandBuffer.put(commandHead.getBytes());
		commandBuffer.put((byte) 0);// 密钥类型 不可打印
		commandBuffer.put(keyToken);
		commandBuffer.put("0".getBytes());
		commandBuffer.put(this.PIN.getBytes());
		// flip sets the limit to the bytes written, so the copied array holds exactly the request.
		commandBuffer.flip();
		byte[] command = new byte[commandBuffer.limit()];
		commandBuffer.get(command);
		commandBuffer.clear();
		return command;
	}

	@Override
	public byte[] getAuth() {
		return getAuth(nodeApp, "EncryptPIN");
	}

	@Override
	public byte[] getCommand1() {
		StringBuilder sb = new StringBuilder();
		String commandHead = "";

		sb.append(commandHead);
		return sb.toString().getBytes();
	}

	@Override
	public byte[] getToken() {
		String classid = algFlag.equals("1") ? "DES"
				: "";
		byte[] keyToken = CommandUtil.readKeyToken(nodeApp, nodeID, keyType,
				classid);
		return keyToken;
	}

	@Override
	public byte[] getCommand2() {
		StringBuilder sb = new StringBuilder();
		sb.append("0");
		sb.append(PIN);
		return sb.toString().getBytes();
	}

}
