/*
 * Validates the parameters of a data encryption or decryption request and turns them into command
 * bytes, either in one piece through getCommand or in parts that a caller joins with a key token.
 * The nine-argument constructor checks each value in a fixed order and throws on the first bad
 * one, while the six-argument form maps the two flags and stores the rest unchecked. In the split
 * form, getCommand1 gives the head and key type code, getToken reads the key token for nodeApp,
 * nodeID, keyType and a class id chosen from algFlag, and getCommand2 gives the flags, the
 * optional IV, the padded length and the data.
 */
package com.brineza.pboc.command;

import java.nio.ByteBuffer;

public class Concrete_B4 extends HSMCommandIC {
	private String flag;
	private String algMode;
	private String IV;
	private String dataLen;
	private String data;

	private String nodeApp;
	private String nodeID;
	private String keyType;
	private String algFlag;
	private String key;

	/**
	 * Takes the key string directly instead of a node lookup; keyType and algFlag get fixed values
	 * and nodeApp and nodeID stay null, and the key field that getCommand reads is set only here.
	 */
	public Concrete_B4(String encDecFlag, String algMode, String IV,
			String dataLen, String data, String key) {
		this.keyType = "";
		this.algFlag = "";
		this.flag = encDecFlag.equals("") ? ""
				: "";
		this.dataLen = dataLen;
		this.algMode = algMode.equals("") ? ""
				: "";
		this.IV = IV;
		this.data = data;
		this.key = key;
	}

	public Concrete_B4(String keyType, String encDecFlag, String nodeApp,
			String nodeID, String algFlag, String algMode, String IV,
			String dataLen, String data) throws Exception {
		/* 密钥方案 */
		if (null == keyType) {
			throw new Exception("");
		}
		if (keyType.equals("")
				|| keyType.equals("")) {
			this.keyType = keyType;
		} else {
			throw new Exception("keyType \u05b5\ufffd\ufffd\ufffd\ufffd\u0237\ufffd\ufffd" + keyType);
		}
		/* 算法 */
		if (null == algFlag) {
			throw new Exception("");
		}
		if (algFlag.equals("")
				|| algFlag.equals("")) {
			this.algFlag = algFlag;
		} else {
			throw new Exception("" + algFlag);
		}
		/* 加密标志 */
		if (null == encDecFlag) {
			throw new Exception("");
		}
		if (encDecFlag.equals("")
				|| encDecFlag.equals("")) {

			this.flag = encDecFlag.equals("") ? ""
					: "";
		} else {
			throw new Exception("encDecFlag \u05b5\ufffd\ufffd\ufffd\ufffd\u0237\ufffd\ufffd" + encDecFlag);
		}
		/* 算法类型 */
		// algMode
		if (null == algMode) {
			throw new Exception("");
		}
		if (algMode.equals("") || algMode.equals("")) {

			this.algMode = algMode.equals("") ? ""
					: "";
		} else {
			throw new Exception("" + algMode);
		}

		// IV
		if (algMode.equals("")) {
			// The IV must be algFlag times 16 hex characters, so algFlag 1 needs 16 and algFlag 2
			// needs 32; algFlag must be numeric here or Integer.valueOf throws
			// NumberFormatException.
			int strLen = Integer.valueOf(algFlag) * 16;
			CommandUtil.CheckHexStrLen("", IV, strLen);
			this.IV = IV;
		}
		// datablock is the byte count that dataLen must divide by: algFlag 1 gives 8, so dataLen
		// 24 passes and 20 is rejected.
		int datablock = Integer.valueOf(algFlag) * 8;
		// dataLen
		CommandUtil.CheckDigit("dataLen", dataLen, 1, 4);
		if ((Integer.valueOf(dataLen) % datablock) != 0) {
			throw new Exception("" + datablock + "");
		}
		// data
		CommandUtil.CheckHexStr("data", data);
		// dataLen counts bytes while data is hex text, so 16 bytes need exactly 32 hex characters.
		if (Integer.valueOf(dataLen) * 2 != data.length()) {
			throw new Exception("");
		}
		this.dataLen = dataLen;
		this.data = data;
		// nodeApp and nodeID are needed later by getAuth and getToken to find the key.
		checkNotNull("nodeApp", nodeApp);
		checkNotNull("nodeID", nodeID);
		this.nodeApp = nodeApp;
		this.nodeID = nodeID;
	}

	public Concrete_B4() {

	}

	@Override
	public byte[] getCommand() {
		// Builds the whole request as text with the key string inline and hands the bytes to
		// getCommandNotToken, so no key token lookup happens on this path.
		StringBuilder sb = new StringBuilder();
		sb.append("");
		sb.append("");
		sb.append(key);
		sb.append("");
		sb.append(flag);
		sb.append(algMode);
		// IV is added only in this mode; in other modes the nine-argument constructor leaves the
		// IV field null.
		if (algMode.equals("")) {
			sb.append(IV);
		}

		sb.append(new String(paddingToByteArray(dataLen, 4)));
		sb.append(data);
		byte[] command = sb.toString().getBytes();
		return getCommandNotToken(command);

	}

	private byte[] getCommandB8(byte[] keyToken) {
		ByteBuffer commandBuffer = ByteBuffer.allocate(2048 + 360);
		commandBuffer.put("".getBytes());// 命令代码
		// keytype
		commandBuffer.put(CommandUtil.getKeyTypeCode(this.keyType));
		commandBuffer.put((byte) 0);
		// keytoken
		commandBuffer.put(keyToken);
		// 加解密标识
		commandBuffer.put(flag.getBytes());
		// 算法类型
		commandBuffer.put(algMode.getBytes());
		if (algMode.equals("")) {
			// IV
			commandBuffer.put(IV.getBytes());
		}
		// 数据长度
		commandBuffer.put(paddingToByteArray(dataLen, 4));
		// 数据
		commandBuffer.put(data.getBytes());
		commandBuffer.flip();
		byte[] command = new byte[commandBuffer.limit()];
		commandBuffer.get(command);
		commandBuffer.clear();
		return command;
	}

	private byte[] getCommand36(byte[] keyToken) {
		if (algFlag.equals("")) {
			algMode = algMode.equals("") ? ""
					: "";
		}
		ByteBuffer commandBuffer = ByteBuffer.allocate(2048 + 360);
		commandBuffer.put("".getBytes());// 命令代码
		// keytype
		commandBuffer.put(CommandUtil.getKeyTypeCode(this.keyType));
		commandBuffer.put((byte) 0);
		// keytoken
		commandBuffer.put(keyToken);
		// 加解密标识
		commandBuffer.put(flag.getBytes());
		// 算法类型
		commandBuffer.put(algMode.getBytes());
		if (algMode.equals("")
				|| algMode.equals("")) {
			// IV
			commandBuffer.put(IV.getBytes());
		}
		// 数据长度
		commandBuffer.put(paddingToByteArray(dataLen, 4));
		// 数据
		commandBuffer.put(data.getBytes());
		commandBuffer.flip();
		byte[] command = new byte[commandBuffer.limit()];
		commandBuffer.get(command);
		commandBuffer.clear();
		return command;
	}

	@Override
	public byte[] getAuth() {
		// Requests authorisation for nodeApp under the operation name EncryptDecryptData.
		return getAuth(nodeApp, "EncryptDecryptData");
	}

	@Override
	public byte[] getCommand1() {
		StringBuilder sb = new StringBuilder();
		sb.append("");
		sb.append(new String(CommandUtil.getKeyTypeCode(keyType)));
		return sb.toString().getBytes();
	}

	@Override
	public byte[] getToken() {
		// The class id for the key lookup depends on algFlag, with DES for one of its values.
		String classid = algFlag.equals("") ? "DES"
				: "";
		byte[] keyToken = CommandUtil.readKeyToken(nodeApp, nodeID, keyType,
				classid);
		return keyToken;
	}

	@Override
	public byte[] getCommand2() {
		StringBuilder sb = new StringBuilder();
		// This rewrites the algFlag field itself, so a getToken call made after getCommand2
		// chooses its class id from the rewritten value, and the order of calls matters.
		if (algFlag.equals("")) {
			algFlag = "";
		}
		sb.append(algFlag);
		sb.append(flag);
		sb.append(algMode);
		if (algMode.equals("")) {
			sb.append(IV);
		}
		// The four-wide padded dataLen comes before the hex data that it counts.
		sb.append(new String(paddingToByteArray(dataLen, 4)));
		sb.append(data);
		return sb.toString().getBytes();
	}
}
