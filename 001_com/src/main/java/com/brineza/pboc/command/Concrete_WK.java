/*
 * Builds the WK request that stores a symmetric key and its check value under a node application
 * and node ID. The constructor validates the key type, check value, algorithm flag and key prefix,
 * then keeps the key string. getCommand and getToken both derive a key length and class id and
 * assemble the same token through CommandUtil.writeKeyToken. getCommand hex-encodes the token
 * behind "WK" and a 0x00 byte, while getToken returns it raw.
 */
package com.brineza.pboc.command;

import java.nio.ByteBuffer;

public class Concrete_WK extends HSMCommandIC{
	
	private String keytype;
	private String algFlag;
	private byte winOpt;
	private String nodeApp;
	private String nodeID;
	private String keyByLmk;
	private String checkValue;
	
	public Concrete_WK(String nodeApp,String nodeID,String keyType,String keyByZmk,String checkValue1,String algFlag1,String winOpt1) throws Exception{
			
			if (null==keyType){
				throw new Exception("keyType \u05b5\ufffd\ufffd\ufffd\ufffd\u03aa\ufffd\ufffd");
			}else if (keyType.length()==1){
				
				keytype = keyType ;
			}else{
				throw new Exception("keytype \u05b5\ufffd\ufffd\ufffd\ufffd\u0237\ufffd\ufffd"+keyType);
			}
			
			// The check value must be longer than five characters, and no upper bound is enforced.
			if (null==checkValue1){
				throw new Exception("checkValue \u05b5\ufffd\ufffd\ufffd\ufffd\u03aa\ufffd\ufffd");
			}else if (checkValue1.length()>5){
				
				checkValue = checkValue1 ;
			}else{
				throw new Exception("checkValue \u05b5\ufffd\ufffd\ufffd\ufffd\u0237\ufffd\ufffd"+checkValue1);
			}
			
			if(null==algFlag1){
				throw new Exception("algFlag \u05b5\ufffd\ufffd\ufffd\ufffd\u03aa\ufffd\ufffd");
			}else if(algFlag1.equals("1") || algFlag1.equals("2"))
			{
				algFlag = algFlag1;
			}else throw new Exception("algFlag \u05b5\ufffd\ufffd\ufffd\ufffd\u0237\ufffd\ufffd"+algFlag1);
			
			// The key prefix must match the algorithm: a DES key (flag "1") may not start with
			// "S", and an SM4 key may not start with "X". keyByZmk gets no null check, so a null
			// throws NullPointerException here.
			if (algFlag.equals("1")){
				if (keyByZmk.startsWith("S")){
					throw new Exception("keyByZmk \u05b5\ufffd\ufffd\ufffd\ufffd\u053f\ufffd\ufffd\ufffd\u0372\ufffd\u01a5\ufffd\ufffd");
				}
			}else{
				if (keyByZmk.startsWith("X")){
					throw new Exception("keyByZmk \u05b5\ufffd\ufffd\ufffd\ufffd\u053f\ufffd\ufffd\ufffd\u0372\ufffd\u01a5\ufffd\ufffd");
				}
			}
			
			// "1" gives ASCII '2' (0x32), and any other value gives '1' (0x31); a null winOpt1
			// throws NullPointerException.
			winOpt = winOpt1.equals("1") ? (byte)0x32 : (byte)0x31;
			
			checkNotNull("nodeApp",nodeApp);
			checkNotNull("nodeID",nodeID);
			
			this.nodeApp = nodeApp; 
			this.nodeID = nodeID;
			keyByLmk = keyByZmk;
	}
	
	public Concrete_WK()
	{ 
		
		
	}
	@Override
	public byte[] getCommand() {
		//保存密钥到缓存
		ByteBuffer buffer = ByteBuffer.allocate(2048);
		// Twice the token size, because hex2Str writes two characters per token byte.
		byte[] token = new byte[HSMCommandIC.getTokenSize() * 2];
		
		// Key bits come from the hex characters after one prefix character. A 33-character key
		// gives (33-1)*4 = 128, while a 16-character key is taken as unprefixed and gives 16*4 =
		// 64.
		String keylen = String.valueOf((keyByLmk.length() - 1 ) * 4);
		if (keyByLmk.length() == 16) {
			keylen = String.valueOf((keyByLmk.length()) * 4);
		}
		
		// The bit count is padded to three characters, e.g. "128" or "064" if padding is leading.
		byte[] keyLength = paddingToByteArray(keylen,3);
		byte[] classid = "SM4".getBytes();
		if (algFlag.equals("1")) {
			classid = "DES".getBytes();
		}
		byte[] keyTokenByte = CommandUtil.writeKeyToken(nodeApp.getBytes(), nodeID.getBytes(), keytype.getBytes(), classid, keyLength, keyByLmk.getBytes(), checkValue.getBytes(), winOpt);
		// Only the first getTokenSize bytes of the token are hex-encoded into the request.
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
	public byte[] getAuth() {
		return getAuth("SaveKeyToDatabase");
	}

	@Override
	public byte[] getCommand1() {
		StringBuilder keytype = new StringBuilder();
		keytype.append("WK");
		return keytype.toString().getBytes();
	}

	@Override
	public byte[] getToken() {
		String keylen = String.valueOf((keyByLmk.length() - 1 ) * 4);
		if (keyByLmk.length() == 16) {
			keylen = String.valueOf((keyByLmk.length()) * 4);
		}
		
		byte[] keyLength = paddingToByteArray(keylen,3);
		byte[] classid = "SM4".getBytes();
		if (algFlag.equals("1")) {
			classid = "DES".getBytes();
		}
		byte[] keyTokenByte = CommandUtil.writeKeyToken(nodeApp.getBytes(), nodeID.getBytes(), keytype.getBytes(), classid, keyLength, keyByLmk.getBytes(), checkValue.getBytes(), winOpt);

		return keyTokenByte;
	}

	@Override
	public byte[] getCommand2() {
		// There is no second part, so this returns an empty array rather than null.
		return new byte[0];
	}
}
