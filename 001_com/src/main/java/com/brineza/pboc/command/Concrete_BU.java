/*
 * Validates a key string of 16, 33 or 49 characters together with its type, length and algorithm
 * flags, and builds a request that has authorisation placed ahead of a length-prefixed frame, with
 * no key token. The constructor chooses a length flag from the size of keyByLMK and cross-checks
 * algFlag against keyLen. getCommand1 holds the request fields, and getCommand wraps them with
 * HEAD, END and a two-byte length and then puts getAuth in front.
 */
package com.brineza.pboc.command;

public class Concrete_BU extends HSMCommandIC {

	/**
	 * 构建BU命令
	 * 
	 * @param keyByLMK
	 * @param keyType
	 *            密钥方案
	 * @param keyLen
	 *            密钥长度
	 * @param algFlag
	 *            密钥算法类型
	 * @throws Exception
	 */
	public Concrete_BU(String keyByLMK, String keyType, String keyLen,
			String algFlag) throws Exception {
		if (null == keyType) {
			throw new Exception("");
		}
		if (keyType.length() == 1) {
			this.keyType = keyType;
		} else {
			throw new Exception("keytype \u05b5\ufffd\ufffd\ufffd\ufffd\u0237\ufffd\ufffd" + keyType);
		}

		if (null == keyByLMK) {
			throw new Exception("");
		}
		// The three accepted lengths each choose the flag and any other length throws, so flag is
		// set whenever this constructor returns.
		if (keyByLMK.length() == 16) {// 单长度
			flag = "";
		} else if (keyByLMK.length() == 33) {// 双长度
			flag = "";
		} else if (keyByLMK.length() == 49) {// 三长度
			flag = "";
		} else {
			throw new Exception("" + keyByLMK);
		}
		this.keyByLMK = keyByLMK;
		if (null == algFlag) {
			throw new Exception("");
		}
		if (algFlag.equals("")
				|| algFlag.equals("")) {
			this.algFlag = algFlag;
		} else {
			throw new Exception("" + algFlag);
		}
		if (null == keyLen) {
			throw new Exception("");
		}
		if (keyLen.equals("")
				|| keyLen.equals("")
				|| keyLen.equals("")) {
			this.keyLen = keyLen;
		} else {
			throw new Exception("keyLen \u05b5\ufffd\ufffd\ufffd\ufffd\u0237\ufffd\ufffd" + keyLen);
		}
		// Cross-check: one algFlag value is allowed only together with one keyLen value.
		if (algFlag.equals("")
				&& !keyLen.equals("")) {
			throw new Exception("algFlag \u03aa2\u02b1\ufffd\ufffdkeyLen \ufffd\ufffd\ufffd\ufffd\u03aa2");
		}
	}

	public Concrete_BU() {

	}

	private String keyByLMK;
	private String flag;
	private String keyLen;
	private String keyType;
	private String algFlag;

	@Override
	public byte[] getCommand() {
		byte[] command = getCommand1();
		byte[] auth = getAuth();
		int length = auth.length;
		byte[] commandlength = new byte[2];
		// The length covers HEAD and the command only, not the two length bytes or END; a
		// 4-character HEAD and a 30-byte command give 34.
		commandlength = getCommandLength(HEAD.length() + command.length);
		byte[] commandPart1 = new byte[HEAD.length() + 2
				+ command.length + END.length()];

		System.arraycopy(commandlength, 0, commandPart1, 0,
				2);
		System.arraycopy(HEAD.getBytes(), 0, commandPart1,
				2, HEAD.length());
		System.arraycopy(command, 0, commandPart1, 2
				+ HEAD.length(), command.length);

		// END is copied only when it is not empty, and its space is already counted in the array
		// size.
		if (END.length() != 0) {
			System.arraycopy(END.getBytes(), 0, commandPart1,
					HEAD.length() + 2 + command.length,
					END.length());
		}

		// auth first, then the length-prefixed command part
		byte[] command1 = new byte[length + commandPart1.length];
		System.arraycopy(auth, 0, command1, 0, length);
		System.arraycopy(commandPart1, 0, command1, auth.length,
				commandPart1.length);
		return command1;
	}

	@Override
	public byte[] getAuth() {
		return getAuth("GenSymKey");
	}

	@Override
	public byte[] getCommand1() {
		String commandHead = algFlag.equals("") ? ""
				: "";
		String generateAlgFlag = keyLen.equals("") ? ""
				: (keyLen.equals("") ? ""
						: "");
		// For one algFlag value this overrides the choice made from keyLen.
		if (algFlag.equals("")) {
			generateAlgFlag = "";
		}
		String checkValueType = algFlag.equals("") ? ""
				: "";
		byte[] keyTypeCode = CommandUtil.getKeyTypeCode(keyType);
		// Only bytes 1 and 2 of the key type code are sent, so getKeyTypeCode must return at least
		// three bytes or this throws ArrayIndexOutOfBoundsException.
		byte[] shortType = { keyTypeCode[1], keyTypeCode[2] };
		StringBuilder sb = new StringBuilder();
		sb.append(commandHead);
		sb.append(new String(shortType));
		sb.append(flag);
		sb.append(keyByLMK);
		sb.append("");
		// The same value fills two consecutive fields.
		sb.append(generateAlgFlag);
		sb.append(generateAlgFlag);
		sb.append(checkValueType);
		return sb.toString().getBytes();
	}

	@Override
	public byte[] getToken() {
		return new byte[0];
	}

	@Override
	public byte[] getCommand2() {
		return new byte[0];
	}

}
