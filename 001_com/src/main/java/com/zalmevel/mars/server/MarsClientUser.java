/*
 * Plain mutable holder of one client's login settings. It is bound to a session and read whenever
 * that session's bodies are decoded or encoded.
 */
package com.zalmevel.mars.server;

/**
 * What a mars client sent at login (MarsXmppTool.loginReq2MarsClientUser); it sets how the
 * bodies of its session are compressed and encrypted.
 */
public class MarsClientUser {
	private int clientType;
	private int loginType;
	/**
	 * 1 selects gzip, per GzipUtil.
	 */
	private int compressType;
	/**
	 * Passed to EncryptTool as its type: 2 selects SM4, and any other value selects AES.
	 */
	private int encryptType;
	/**
	 * The key strings that EncryptTool hashes into cipher keys.
	 */
	private String encryptKey;
	private String decryptKey;
	private String langTag;
	/**
	 * MarsMsgHandler.route sets this as the from address of every packet it routes. While it is
	 * null the user counts as not logged in, and routing is refused.
	 */
	private String loginId;
	private String password;

	public int getClientType() {
		return clientType;
	}

	public void setClientType(int clientType) {
		this.clientType = clientType;
	}

	public int getLoginType() {
		return loginType;
	}

	public void setLoginType(int loginType) {
		this.loginType = loginType;
	}

	public int getCompressType() {
		return compressType;
	}

	public void setCompressType(int compressType) {
		this.compressType = compressType;
	}

	public int getEncryptType() {
		return encryptType;
	}

	public void setEncryptType(int encryptType) {
		this.encryptType = encryptType;
	}

	public String getEncryptKey() {
		return encryptKey;
	}

	public void setEncryptKey(String encryptKey) {
		this.encryptKey = encryptKey;
	}

	public String getDecryptKey() {
		return decryptKey;
	}

	public void setDecryptKey(String decryptKey) {
		this.decryptKey = decryptKey;
	}

	public String getLangTag() {
		return langTag;
	}

	public void setLangTag(String langTag) {
		this.langTag = langTag;
	}

	public String getLoginId() {
		return loginId;
	}

	public void setLoginId(String loginId) {
		this.loginId = loginId;
	}

	public String getPassword() {
		return password;
	}

	public void setPassword(String password) {
		this.password = password;
	}
}
