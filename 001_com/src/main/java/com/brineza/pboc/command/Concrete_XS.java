package com.brineza.pboc.command;

public class Concrete_XS extends HSMCommandIC {
	/*命令域*/
	private String ranLen;//随机数长度
	
	/**
	 * ranLen must be 1 to 3 digits and its numeric value 1 to 256; the range check rejects values
	 * such as 0 or 999 that fit in three digits.
	 */
	public Concrete_XS(String ranLen) throws Exception {
		super();
		CommandUtil.CheckDigit("ranLen", ranLen, 1, 3);
		if (Integer.valueOf(ranLen)<1||Integer.valueOf(ranLen)>256) {
			throw new Exception("ranLen \u0221\u05b5\ufffd\ufffd\u03a7\u04e6\u03aa1~256");
		} else {
			this.ranLen = ranLen;
		}
	}

	public Concrete_XS() {
		super();
	}

	@Override
	public byte[] getCommand() {
		// Five bytes: "XS" followed by ranLen padded to three characters by paddingToByteArray.
		byte[] command = new byte[5];
		System.arraycopy("XS".getBytes(), 0, command, 0, 2);
		System.arraycopy(paddingToByteArray(ranLen, 3), 0, command, 2, 3);
		byte[] auth = getAuth();
		byte[] gram = new byte[2];
		// The prefix counts HEAD and the command but not END, although END is appended after them
		// when it is not empty.
		gram = getCommandLength(HEAD.length() + command.length);
		byte[] result = new byte[HEAD.length() + 2 + command.length + END.length()];
		System.arraycopy(gram, 0, result, 0, 2);
		System.arraycopy(HEAD.getBytes(), 0, result, 2, HEAD.length());
		System.arraycopy(command, 0, result, 2 + HEAD.length(), command.length);
		if (END.length() != 0) {
			System.arraycopy(END.getBytes(), 0, result, HEAD.length() + 2 + command.length, END.length());
		}
		// The auth block goes first, followed by the length-prefixed frame.
		byte[] resultEnd = new byte[auth.length + result.length];
		System.arraycopy(auth, 0, resultEnd, 0, auth.length);
		System.arraycopy(result, 0, resultEnd, auth.length, result.length);
		return resultEnd;
	}
	
	@Override
	public byte[] getAuth() {
		return getAuth("GenRandomData");
	}

	@Override
	public byte[] getCommand1() {
		// Builds the same five-character body as getCommand, but as a separate string; getCommand
		// does not call this method.
		StringBuilder sb = new StringBuilder();
		sb.append("XS");
		sb.append(new String(paddingToByteArray(ranLen, 3)));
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
