/*
 * Validates a PIN and an account number and builds a request that carries both as plain text, with
 * no key token. The constructor accepts a single algFlag value, checks the PIN format, the PIN
 * length, the account number and the weak-PIN flag, and stores only PIN and accnum. getCommand and
 * getCommand1 produce the same layout, one through a ByteBuffer and one through a string, while
 * getToken and getCommand2 return empty arrays.
 */
package com.brineza.pboc.command;

import java.nio.ByteBuffer;

public class Concrete_BA extends HSMCommandIC {

	private String PIN;
	private String accnum;

	public Concrete_BA(String nodeApp, String nodeID, String algFlag,
			String pinfmt, String pinlen, String PIN, String accnum,
			String weakPinCheckFlag) throws Exception {
		/* 算法标识 */
		if (null == algFlag) {
			throw new Exception("");
		}
		if (algFlag.equals("")) {
			/* pin格式 */
			if (pinfmt == null) {
				throw new Exception("");
			}
			if (pinfmt.equals("")
					|| pinfmt.equals("")) {
			} else {
				throw new Exception("" + pinfmt);
			}
			/* pin长度 */
			CommandUtil.CheckDigit("", pinlen, 1, 2);
			// For one format the given account number is replaced by a padded 13-character value;
			// for the other it goes through CheckDigit with bounds 13 and 19.
			if (pinfmt.equals("")) {
				accnum = new String(paddingToByteArray("", 13));
			} else if (pinfmt.equals("")) {
				CommandUtil.CheckDigit("", accnum, 13, 19);
			}
			this.accnum = accnum;

			CommandUtil.CheckDigit("PIN", PIN, 4, 12);
			this.PIN = PIN;
			// pinlen must equal the real PIN length, for example pinlen 6 with a six-digit PIN.
			if (Integer.valueOf(pinlen) != PIN.length()) {
				throw new Exception("");
			}
			if (null == weakPinCheckFlag) {
				throw new Exception("");
			}
			if (weakPinCheckFlag.equals("")
					|| weakPinCheckFlag.equals("")) {

			} else {
				throw new Exception("" + weakPinCheckFlag);
			}

		} else {
			throw new Exception("" + algFlag);
		}
	}

	public Concrete_BA() {
	}

	@Override
	public byte[] getCommand() {
		ByteBuffer commandBuffer = ByteBuffer.allocate(2048);
		byte[] PAN = new byte[12];
		// Copies the 12 characters before the last one: for a 16-character account the offset is
		// 16 - 13 = 3, taking indexes 3 to 14. An account shorter than 13 characters makes
		// arraycopy throw IndexOutOfBoundsException.
		System.arraycopy(accnum.getBytes(), accnum.length() - 12 - 1, PAN, 0,
				12);
		commandBuffer.put("".getBytes());//命令代码
		commandBuffer.put(PIN.getBytes());
		commandBuffer.put("".getBytes());
		commandBuffer.put(PAN);
		commandBuffer.flip();
		byte[] command = new byte[commandBuffer.limit()];
		commandBuffer.get(command);
		commandBuffer.clear();
		return command;
	}

	@Override
	public byte[] getAuth() {
		// No nodeApp is passed, in line with this command reading no node key.
		return getAuth("");
	}

	@Override
	public byte[] getCommand1() {
		StringBuilder sb = new StringBuilder();
		byte[] PAN = new byte[12];
		System.arraycopy(accnum.getBytes(), accnum.length() - 12 - 1, PAN, 0,
				12);
		sb.append("");
		sb.append(PIN);
		sb.append("");
		sb.append(new String(PAN));
		return sb.toString().getBytes();
	}

	@Override
	public byte[] getToken() {
		// The whole request is carried by getCommand1, so the token and the second part are empty.
		return new byte[0];
	}

	@Override
	public byte[] getCommand2() {
		return new byte[0];
	}

}
