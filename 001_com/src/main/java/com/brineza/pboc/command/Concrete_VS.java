/*
 * Builds a security-module request that decrypts data under one stored key and re-encrypts it
 * under another, each side with its own algorithm (DES or SM4) and mode (ECB or CBC). The
 * validating constructor checks and stores both key descriptions, any CBC IVs and the hex data.
 * getCommand reads both key tokens through CommandUtil.readKeyToken and hands them to
 * getCommand66, which lays out the request bytes. getCommand66 rewrites the stored SM4 mode fields
 * in place, so the state after the first getCommand differs from what the constructor left.
 */
package com.brineza.pboc.command;

import java.nio.ByteBuffer;

/**
 * 数据加密VS
 * 
 * 
 */
public class Concrete_VS extends HSMCommandIC{

	/**
	 * Holds "1" (ECB) or "2" (CBC) after construction; for SM4, getCommand66 turns these into "3"
	 * or "4".
	 */
	private String decAlgMode;
	/**
	 * Set only when the decryption side uses CBC; it stays null for ECB, and the IV is appended
	 * only in CBC modes.
	 */
	private String decIV;
	private String encAlgMode;
	private String encIV;
	private String dataLen;
	private String data;
	private String decNodeApp;
	private String decNodeID;
	private String decKeyType;
	private String decAlgFlag;
	private String encNodeApp;
	private String encNodeID;
	private String encKeyType;
	private String encAlgFlag;
	
	/**
	 * 
	 * @param decNodeApp
	 * @param decNodeID
	 * @param decKeyType
	 * @param decAlgFlag1 "1" 标示DES算法，"2"标示SM4算法
	 * @param decAlgMode1 "1" 标示ECB模式，"2"标示CBC模式
	 * @param encNodeApp
	 * @param encNodeID
	 * @param encKeyType
	 * @param encAlgFlag1 "1" 标示DES算法，"2"标示SM4算法
	 * @param encAlgMode1 "1" 标示ECB模式，"2"标示CBC模式
	 * @param decIV1 DES对应16字节，SM4对应32字节
	 * @param dataLen1 数据字节数
	 * @param data16 十六进制数据，长度为dataLen的两倍
	 * @param encIV1 DES对应16字节，SM4对应32字节
	 * @throws Exception
	 */
	public Concrete_VS(String decNodeApp, String decNodeID, String decKeyType, String decAlgFlag1, String decAlgMode1,String encNodeApp, String encNodeID, String encKeyType, String encAlgFlag1, String encAlgMode1, String decIV1,
			String dataLen1, String data16,String encIV1) throws Exception 
	{
	
		// Both key types accept only the single codes 7, 9, A, B, C and E; any other value,
		// including a lowercase letter, is rejected.
		if (null==decKeyType){
			throw new Exception("decKeyType \u05b5\ufffd\ufffd\ufffd\ufffd\u03aa\ufffd\ufffd");
		}else if (!(decKeyType.equals("7") || decKeyType.equals("9") || decKeyType.equals("A") || decKeyType.equals("B") || decKeyType.equals("C") || decKeyType.equals("E"))){
			throw new Exception("decKeyType \u05b5\ufffd\ufffd\ufffd\ufffd\u0237\ufffd\ufffd"+decKeyType);
		} else {
			this.decKeyType = decKeyType;
		}
		
		// Besides choosing DES or SM4, this flag sets the IV length below, because the flag is
		// multiplied by 16.
		if (null==decAlgFlag1){
			throw new Exception("decAlgFlag \u05b5\ufffd\ufffd\ufffd\ufffd\u03aa\ufffd\ufffd");
		}else if (!(decAlgFlag1.equals("1") || decAlgFlag1.equals("2"))){
			throw new Exception("decAlgFlag \u05b5\ufffd\ufffd\ufffd\ufffd\u0237\ufffd\ufffd"+decAlgFlag1);
		} else {
			this.decAlgFlag = decAlgFlag1;
		}
		
		if (null==decAlgMode1){
			throw new Exception("decAlgMode \u05b5\ufffd\ufffd\ufffd\ufffd\u03aa\ufffd\ufffd");
		}else if (!(decAlgMode1.equals("1") || decAlgMode1.equals("2"))){
			throw new Exception("decAlgMode \u05b5\ufffd\ufffd\ufffd\ufffd\u0237\ufffd\ufffd"+decAlgMode1);
		} else {
			this.decAlgMode = decAlgMode1;
		}
		
		if (null==encKeyType){
			throw new Exception("encKeyType \u05b5\ufffd\ufffd\ufffd\ufffd\u03aa\ufffd\ufffd");
		}else if (!(encKeyType.equals("7") || encKeyType.equals("9") || encKeyType.equals("A") || encKeyType.equals("B") || encKeyType.equals("C") || encKeyType.equals("E"))){
			throw new Exception("encKeyType \u05b5\ufffd\ufffd\ufffd\ufffd\u0237\ufffd\ufffd"+encKeyType);
		} else {
			this.encKeyType = encKeyType;
		}
		
		if (null==encAlgFlag1){
			throw new Exception("encAlgFlag \u05b5\ufffd\ufffd\ufffd\ufffd\u03aa\ufffd\ufffd");
		}else if (!(encAlgFlag1.equals("1") || encAlgFlag1.equals("2"))){
			throw new Exception("encAlgFlag \u05b5\ufffd\ufffd\ufffd\ufffd\u0237\ufffd\ufffd"+encAlgFlag1);
		} else {
			this.encAlgFlag = encAlgFlag1;
		}
		
		if (null==encAlgMode1){
			throw new Exception("encAlgMode \u05b5\ufffd\ufffd\ufffd\ufffd\u03aa\ufffd\ufffd");
		}else if (!(encAlgMode1.equals("1") || encAlgMode1.equals("2"))){
			throw new Exception("encAlgMode \u05b5\ufffd\ufffd\ufffd\ufffd\u0237\ufffd\ufffd"+encAlgMode1);
		} else {
			this.encAlgMode = encAlgMode1;
		}
		
		// dataLen and data pass CommandUtil's checks before Integer.valueOf parses dataLen.
		CommandUtil.CheckDigit("dataLen", dataLen1, 1, 4);
		CommandUtil.CheckHexStr("data", data16);
		
		// Each data byte is two hex characters, so dataLen "8" requires a 16-character data
		// string.
		if ((Integer.valueOf(dataLen1) * 2) != data16.length()) {
			throw new Exception("data \u05b5\ufffd\ufffd\ufffd\ufffd\u04e6\u03aadataLen\ufffd\ufffd\u04e6\ufffd\ufffd\u05b5\ufffd\ufffd\ufffd\ufffd\ufffd\ufffd");
		}
		
		// IV length in hex characters comes from the algorithm flag: DES "1" gives 16 and SM4 "2"
		// gives 32.
		int algMode1Len = Integer.valueOf(decAlgFlag1) * 16;
		int algMode2Len = Integer.valueOf(encAlgFlag1) * 16;
		
		// ECB needs no IV, so decIV1 is neither checked nor stored and may be null.
		if (decAlgMode1.equals("2")) { // CBC模式
			CommandUtil.CheckHexStrLen("decIV", decIV1, algMode1Len);
			this.decIV = decIV1;
		}
		
		if (encAlgMode1.equals("2")) { // CBC模式
			CommandUtil.CheckHexStrLen("encIV", encIV1, algMode2Len);
			this.encIV = encIV1;
		}
		
		this.dataLen = dataLen1;
		this.data = data16;
		
		// The node fields are checked last, so a bad key type or data length is reported before a
		// missing node.
		checkNotNull("decNodeApp",decNodeApp);
		checkNotNull("decNodeID",decNodeID);
		checkNotNull("encNodeApp",encNodeApp);
		checkNotNull("encNodeID",encNodeID);
		this.decNodeApp = decNodeApp;
		this.decNodeID = decNodeID;
		this.encNodeApp = encNodeApp;
		this.encNodeID = encNodeID;
	}
	
	/**
	 * Leaves every field null, so getCommand and getAuth depend on the validating constructor
	 * having run.
	 */
	public Concrete_VS() {
		
	}
	
	@Override
	public byte[] getCommand() {
		// Each key lookup gets a class id. Flag "1" selects DES, and any other stored flag selects
		// SM4; only "2" passes the constructor.
		String decClassid = "DES";
		String encClassid = "DES";
		if (decAlgFlag.equals("1")) {
			decClassid = "DES";
		} else {
			decClassid = "SM4";
		}
		
		if (encAlgFlag.equals("1")) {
			encClassid = "DES";
		} else {
			encClassid = "SM4";
		}
		// Each token is looked up from node application, node ID, key type and class id, with the
		// decryption key first.
		byte[] decKeyToken = CommandUtil.readKeyToken(decNodeApp, decNodeID, decKeyType, decClassid);
		byte[] encKeyToken = CommandUtil.readKeyToken(encNodeApp, encNodeID, encKeyType, encClassid);
		return getCommand66(decKeyToken, encKeyToken);
	}
	
	/* VS 加密转加密 算法标识 0代表ECB，1代表CBC
	 * 用于数据加密
	 * */
	private byte[] getCommandVS(byte[] decKeyToken, byte[] encKeyToken) {
		if (decAlgMode.equals("1")){
			decAlgMode = "0";
		}else{
			decAlgMode = "1";
		}
		if (encAlgMode.equals("1")){
			encAlgMode = "0";
		}else{
			encAlgMode = "1";
		}
		
		ByteBuffer buffer = ByteBuffer.allocate(9704);
		buffer.put("VS".getBytes());
		buffer.put(CommandUtil.getKeyTypeCode(decKeyType));
		buffer.put((byte)0x00);
		buffer.put(decKeyToken);
		buffer.put(decAlgMode.getBytes());
		if (decAlgMode.equals("1")) {
			buffer.put(decIV.getBytes());
		}
		buffer.put(CommandUtil.getKeyTypeCode(encKeyType));
		buffer.put((byte)0x00);
		buffer.put(encKeyToken);
		buffer.put(encAlgMode.getBytes());
		if (encAlgMode.equals("1")) {
			buffer.put(encIV.getBytes());
		}
		buffer.put(paddingToByteArray(dataLen,4));
		buffer.put(data.getBytes());
		
		buffer.flip();
		byte[] cmd = new byte[buffer.limit()];
		buffer.get(cmd);
		buffer.clear();
		
		return cmd;
	}
	
	/* 数据加密转加密
	 * 用于加密数据的模式转换，SM4时模式3代表ECB，4代表CBC */
	private byte[] getCommand66(byte[] decKeyToken, byte[] encKeyToken) {
		// Only SM4 modes change: ECB becomes "3" and CBC becomes "4", while DES keeps "1" or "2".
		// Accepting "3" as input makes a second call give the same result: "3" stays "3", and "4"
		// is neither "1" nor "3", so it stays "4".
		if (decAlgFlag.equals("2")) {
			if (decAlgMode.equals("1") || decAlgMode.equals("3")){
				decAlgMode = "3";
			}else{
				decAlgMode = "4";
			}
		}
		if (encAlgFlag.equals("2")) {
			if (encAlgMode.equals("1") || encAlgMode.equals("3")){
				encAlgMode = "3";
			}else{
				encAlgMode = "4";
			}
		}
		
		// The layout is "66", the key type code, a 0x00 byte, the token, the mode and the IV if
		// CBC. The same fields follow for the encryption key, then the 4-wide length and the ASCII
		// hex data. put throws BufferOverflowException beyond 9704 bytes.
		ByteBuffer buffer = ByteBuffer.allocate(9704);
		buffer.put("66".getBytes());
		buffer.put(CommandUtil.getKeyTypeCode(decKeyType));
		buffer.put((byte)0x00);
		buffer.put(decKeyToken);
		buffer.put(decAlgMode.getBytes());
		// Modes "2" (DES CBC) and "4" (SM4 CBC) carry the IV that the constructor checked.
		if (decAlgMode.equals("2") || decAlgMode.equals("4")) {
			buffer.put(decIV.getBytes());
		}
		buffer.put(CommandUtil.getKeyTypeCode(encKeyType));
		buffer.put((byte)0x00);
		buffer.put(encKeyToken);
		buffer.put(encAlgMode.getBytes());
		if (encAlgMode.equals("2") || encAlgMode.equals("4")) {
			buffer.put(encIV.getBytes());
		}
		// paddingToByteArray pads the length field to four characters, and the field goes ahead of
		// the data.
		buffer.put(paddingToByteArray(dataLen,4));
		buffer.put(data.getBytes());
		
		// flip sets the limit to the bytes written, so cmd receives exactly the request and none
		// of the unused capacity.
		buffer.flip();
		byte[] cmd = new byte[buffer.limit()];
		buffer.get(cmd);
		buffer.clear();
		
		return cmd;
	}

	@Override
	public byte[] getAuth() {
		
		// The authorization names both node applications together with the operation name
		// EncryptConvertData.
		return getAuth(decNodeApp,encNodeApp,"EncryptConvertData");
	}

	@Override
	public byte[] getCommand1() {
		// This command has no secondary parts; these three methods return null rather than an
		// empty array.
		return null;
	}

	@Override
	public byte[] getToken() {
		return null;
	}

	@Override
	public byte[] getCommand2() {
		return null;
	}

}
