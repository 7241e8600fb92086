/*
 * Validates an account number, a service code and the four-character vldTime and builds a request
 * that carries them after a key token read from the node. getCommand builds the whole request in
 * one buffer, and the split form gives the head from getCommand1, the token from getToken and the
 * fields from getCommand2 in the same order. Both the head and the key class id depend on algFlag.
 */
package com.brineza.pboc.command;

import java.nio.ByteBuffer;

public class Concrete_CW extends HSMCommandIC {

	private String accNo;
	private String vldTime;
	private String srvCode;

	private String nodeApp;
	private String nodeID;
	private final String keyType = "";
	private String algFlag;

	public Concrete_CW(String nodeApp, String nodeID, String algFlag,
			String accNo, String srvCode, String vldTime) throws Exception {
		super();
		/* 算法标识 */
		if (null == algFlag) {
			throw new Exception("");
		}
		if (algFlag.equals("")
				|| algFlag.equals("")) {
			this.algFlag = algFlag;
		} else {
			throw new Exception("" + algFlag);
		}
		this.accNo = accNo;
		if (null == accNo) {
			throw new Exception("");
		}
		// Accepts 13 to 19 characters by length alone: a 16-character accNo passes and a
		// 12-character one is rejected.
		if (accNo.length() > 12 && accNo.length() < 20) {
			this.accNo = accNo;
		} else {
			throw new Exception("" + accNo);
		}
		if (null == srvCode) {
			throw new Exception("");
		}
		// The length is tested first, so the digit check always sees exactly three characters.
		if (srvCode.length() == 3) {
			CheckDigit("", srvCode, 3);
			this.srvCode = srvCode;
		} else {
			throw new Exception("" + srvCode);
		}
		// vldTime is checked only by CommandUtil.CheckDigit with a length of 4.
		CommandUtil.CheckDigit("", vldTime, 4);
		this.vldTime = vldTime;
		checkNotNull("", nodeApp);
		checkNotNull("", nodeID);
		this.nodeApp = nodeApp;
		this.nodeID = nodeID;
	}

	public Concrete_CW() {
	}

	@Override
	public byte[] getCommand() {

		ByteBuffer commandBuffer = ByteBuffer.allocate(2048);
		// The key token is read again on each getCommand call, with the class id chosen from
		// algFlag.
		String classid = algFlag.equals("") ? "DES" : "";
		byte[] keyToken = CommandUtil.readKeyToken(nodeApp, nodeID, keyType,
				classid);
		String commandHead = algFlag.equals("") ? ""
				: "";
		commandBuffer.put(commandHead.getBytes());
		// A zero byte separates the head from the token, as in the getCommand of Concrete_BG.
		commandBuffer.put((byte) 0);
		commandBuffer.put(keyToken);
		commandBuffer.put(accNo.getBytes());
		commandBuffer.put("".getBytes());
		commandBuffer.put(vldTime.getBytes());
		commandBuffer.put(srvCode.getBytes());
		commandBuffer.flip();
		byte[] command = new byte[commandBuffer.limit()];
		commandBuffer.get(command);
		commandBuffer.clear();
		return command;

	}

	@Override
	public byte[] getAuth() {
		return getAuth(nodeApp, "");
	}

	@Override
	public byte[] getCommand1() {
		StringBuilder sb = new StringBuilder();
		String commandHead = algFlag.equals("") ? ""
				: "";

		sb.append(commandHead);
		return sb.toString().getBytes();
	}

	@Override
	public byte[] getToken() {
		String classid = algFlag.equals("") ? "DES"
				: "";
		byte[] keyToken = CommandUtil.readKeyToken(nodeApp, nodeID, keyType,
				classid);
		return keyToken;
	}

	@Override
	public byte[] getCommand2() {
		// Fields follow the same order as in getCommand after the token, so getCommand1, the token
		// and this part carry the same fields without the zero byte.
		StringBuilder sb = new StringBuilder();
		sb.append(accNo);
		sb.append("");
		sb.append(vldTime);
		sb.append(srvCode);
		return sb.toString().getBytes();
	}
}
