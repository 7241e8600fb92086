package com.brineza.pboc.command;

public class Concrete_XA extends HSMCommandIC {
	/*命令域*/
	private String algFlag;//算法标识
	private String pinlen;//PIN长度
	private String accnum;//主账号
	/*认证域*/
	private String nodeApp;//模型标识
	private String nodeID;//虚拟机标识
	/*令牌域*/
	private String pinfmt;//PIN格式
	/*固定属性*/
	private byte[] pin;//补F后的PIN
	private final String keyType="4";
	
	/**
	 * Validates algFlag ("1" or "2"), a PIN of 4 to 12 characters and an account number of 13 to
	 * 19 digits. It then stores the PIN padded with F to 13 bytes.
	 */
	public Concrete_XA(String algFlag, String accnum,String pin) throws Exception {
		super();
		if (null==algFlag) {
			throw new Exception("algFlag \u05b5\ufffd\ufffd\ufffd\ufffd\u03aa\ufffd\ufffd");
		} else if(!algFlag.equals("1")&&!algFlag.equals("2")) {
			throw new Exception("algFlag \ufffd\ufffd\ufffd\u0372\ufffd\ufffd\ufffd\u0237\ufffd\ufffd"+algFlag);
		} else {
			this.algFlag = algFlag;
		}
		CommandUtil.CheckStrLen("pin", pin, 4, 12);
		CommandUtil.CheckDigit("accnum", accnum, 13, 19);
		this.accnum = accnum;
		this.pin = paddingToByteArray(pin, 13, "F");
	}

	@Override
	public byte[] getCommand() {
		// Flag "1" selects command code "XA", and flag "2" selects "3M".
		String commandHead = algFlag.equals("1") ? "XA": "3M";
		// 27 bytes: the 2-byte code, the 13-byte padded PIN and 12 account digits.
		byte[] command = new byte[13 + 14];
		// 解析数据存入byte[]
		System.arraycopy(commandHead.getBytes(), 0, command, 0, 2); // 命令头
		System.arraycopy(pin, 0, command, 2, 13);
		// 取主账号去掉最后一位后的最右12位
		System.arraycopy(accnum.getBytes(), accnum.length() - 13, command, 15, 12);
		byte[] auth = getAuth();
		byte[] gram = new byte[2];
		// Unlike Concrete_XS, the length prefix here also counts END.
		gram = getCommandLength(HEAD.length() + command.length + END.length());
		byte[] result = new byte[HEAD.length() + 2 + command.length	+ END.length()];
		System.arraycopy(gram, 0, result, 0, 2);
		System.arraycopy(HEAD.getBytes(), 0, result, 2, HEAD.length());
		System.arraycopy(command, 0, result, 2 + HEAD.length(), command.length);
		if (END.length()!=0) {
			System.arraycopy(END.getBytes(), 0, result, HEAD.length()	+ 2	+ command.length, END.length());
		}
		// The auth block is placed in front of the length-prefixed frame.
		byte[] resultEnd = new byte[auth.length + result.length];
		System.arraycopy(auth, 0, resultEnd, 0, auth.length);
		System.arraycopy(result, 0, resultEnd, auth.length, result.length);
		return resultEnd;
	}
	
	@Override
	public byte[] getCommand1() {
		return new byte[0];
	}

	@Override
	public byte[] getToken() {
		return new byte[0];
	}

	@Override
	public byte[] getCommand2() {
		return new byte[0];
	}

	@Override
	public byte[] getAuth() {
		return getAuth(nodeApp, "EncryptPIN");
	}

}
