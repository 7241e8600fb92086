package com.brineza.pboc.command;

/**
 * Holds a decryption-side key (dec fields) and an encryption-side key (enc fields) plus the hex
 * data. The constructor validates and normalises every field, and getCommand assembles them into
 * one "WO" frame.
 */
public class Concrete_WO extends HSMCommandIC {
	/*命令域*/
	private String decAlgMode;//解密算法模式
	private String decIV;//解密IV
	private String encAlgMode;//加密算法模式
	private String encIV;//加密IV
	private String dataLen;//数据长度
	private String data;//待加密数据
	/*认证域*/
	private String decNodeApp;//解密应用标识
	private String decNodeID;//解密模型标识
	/*令牌域*/
	private String decKeyType;//解密密钥类型
	private String decAlgFlag;//解密算法标识
	/*命令域R*/
	private String encNodeApp;//加密应用标识
	private String encNodeID;//加密模型标识
	/*令牌域R*/
	private String encKeyType;//加密密钥类型
	private String encAlgFlag;//加密算法标识
	
	/**
	 * Checks each argument in turn and throws a plain Exception on the first null or out-of-range
	 * value. Key types must be one of 7, 9, A, B, C or E, and algorithm flags and modes must be
	 * "1" or "2".
	 */
	public Concrete_WO(String decNodeApp, String decNodeID, String decKeyType,
			String decAlgFlag, String decAlgMode, String encNodeApp,
			String encNodeID, String encKeyType, String encAlgFlag,
			String encAlgMode, String decIV, String dataLen, String data,
			String encIV) throws Exception {
		super();
		if (null == decKeyType) {
			throw new Exception("decKeyType \u05b5\ufffd\ufffd\ufffd\ufffd\u03aa\ufffd\ufffd");
		} else if (!decKeyType.equals("7") && !decKeyType.equals("9") && !decKeyType.equals("A") 
				&& !decKeyType.equals("B") && !decKeyType.equals("C") && !decKeyType.equals("E")) {
			throw new Exception("decKeyType \u05b5\ufffd\ufffd\ufffd\ufffd\u0237\ufffd\ufffd"+decKeyType);
		} else {
			this.decKeyType = decKeyType;
		}
		if (null == decAlgFlag) {
			throw new Exception("decAlgFlag \u05b5\ufffd\ufffd\ufffd\ufffd\u03aa\ufffd\ufffd");
		} else if (!decAlgFlag.equals("1")&&!decAlgFlag.equals("2")) {
			throw new Exception("decAlgFlag \u05b5\ufffd\ufffd\ufffd\ufffd\u0237\ufffd\ufffd"+decAlgFlag);
		} else {
			this.decAlgFlag = decAlgFlag;
		}
		if (null == decAlgMode) {
			throw new Exception("decAlgMode \u05b5\ufffd\ufffd\ufffd\ufffd\u03aa\ufffd\ufffd");
		} else if (!decAlgMode.equals("1")&& !decAlgMode.equals("2")) {
			throw new Exception("decAlgMode \u05b5\ufffd\ufffd\ufffd\ufffd\u0237\ufffd\ufffd"+decAlgMode);			
		} else {
			//模式1对应"0"，模式2对应"1"
			this.decAlgMode = decAlgMode.equals("1")?"0":"1";
		}
		if (null == encKeyType) {
			throw new Exception("encKeyType \u05b5\ufffd\ufffd\ufffd\ufffd\u03aa\ufffd\ufffd");
		} else if (!encKeyType.equals("7")&&!encKeyType.equals("9")&&!encKeyType.equals("A")
				&&!encKeyType.equals("B")&&!encKeyType.equals("C")&&!encKeyType.equals("E")) {
			throw new Exception("encKeyType \u05b5\ufffd\ufffd\ufffd\ufffd\u0237\ufffd\ufffd"+encKeyType);	
		} else {
			this.encKeyType = encKeyType;
		}
		if (null == encAlgFlag) {
			throw new Exception("encAlgFlag \u05b5\ufffd\ufffd\ufffd\ufffd\u03aa\ufffd\ufffd");
		} else if (!encAlgFlag.equals("1")&&!encAlgFlag.equals("2")) {
			throw new Exception("encAlgFlag \u05b5\ufffd\ufffd\ufffd\ufffd\u0237\ufffd\ufffd"+encAlgFlag);
		} else {
			this.encAlgFlag = encAlgFlag;
		}
		if (null == encAlgMode) {
			throw new Exception("encAlgMode \u05b5\ufffd\ufffd\ufffd\ufffd\u03aa\ufffd\ufffd");
		} else if (!encAlgMode.equals("1") && !encAlgMode.equals("2")) {
			throw new Exception("encAlgMode \u05b5\ufffd\ufffd\ufffd\ufffd\u0237\ufffd\ufffd"+encAlgMode);
		} else {
			// Same mapping as for decAlgMode: input "1" is stored as "0" and input "2" as "1", so
			// later checks for "1" mean the caller passed mode 2.
			this.encAlgMode = encAlgMode.equals("1")?"0":"1";
		}
		CommandUtil.CheckDigit("dataLen", dataLen, 1, 4);
		CommandUtil.CheckHexStr("data", data);
		// dataLen counts bytes while data is hex, so each byte takes two characters; dataLen "8"
		// requires exactly 16 hex characters.
		if (Integer.valueOf(dataLen)*2!=data.length()) {
			throw new Exception("data \u05b5\ufffd\ufffd\ufffd\ufffd\u04e6\u03aadataLen\ufffd\ufffd\u04e6\ufffd\ufffd\u05b5\ufffd\ufffd\ufffd\ufffd\ufffd\ufffd");
		}
		// The IV length in hex characters follows the algorithm flag: flag 1 gives 16 characters
		// (8 bytes) and flag 2 gives 32 characters (16 bytes).
		int decStrLen = Integer.valueOf(decAlgFlag)*16;
		int encStrLen = Integer.valueOf(encAlgFlag)*16;
		// Only the stored mode "1" (the caller's mode 2) carries an IV; otherwise decIV stays null
		// and getCommand2 does not append it.
		if (this.decAlgMode.equals("1")) {
			CommandUtil.CheckHexStrLen("decIV", decIV, decStrLen);
			this.decIV = decIV;
		}
		if (this.encAlgMode.equals("1")) {
			CommandUtil.CheckHexStrLen("encIV", encIV, encStrLen);
			this.encIV = encIV;
		}
		this.dataLen = dataLen;
		this.data = data;
		checkNotNull("decNodeApp", decNodeApp);
		checkNotNull("decNodeID", decNodeID);
		checkNotNull("encNodeApp", encNodeApp);
		checkNotNull("encNodeID", encNodeID); 
		this.decNodeApp = decNodeApp;
		this.decNodeID = decNodeID;
		this.encNodeApp = encNodeApp;
		this.encNodeID = encNodeID;
	}
	
	public Concrete_WO() {
		super();
	}

	@Override
	public byte[] getCommand(){
		// Class ids are read from the flags before getCommand1 and getCommand2 rewrite flag "2" to
		// "7". Because "7" also maps to SM4, repeated calls pick the same class.
		String decClassid = decAlgFlag.equals("1")? "DES" : "SM4";
		String encClassid = encAlgFlag.equals("1")? "DES" : "SM4";
		byte[] token = CommandUtil.readKeyToken(decNodeApp, decNodeID, decKeyType, decClassid);
		byte[] R_token = CommandUtil.readKeyToken(encNodeApp, encNodeID, encKeyType, encClassid);
		byte[] auth = getAuth();
		byte[] command1 = getCommand1();
		byte[] command2 = getCommand2();
		byte[] command3 = getCommand3();
		// Six extra bytes hold the three 2-byte length prefixes, one per segment, so the total
		// equals auth plus inside, R_inside and outside.
		byte[] result = new byte[HEAD.length()+auth.length+command1.length+token.length+command2.length+R_token.length+command3.length+END.length()+6];
		byte[] gram = new byte[2];
		// The first prefix counts HEAD and command1 only, not the key token appended after them.
		gram = getCommandLength(HEAD.length()+command1.length);
		byte[] inside = new byte[HEAD.length()+2+command1.length+token.length];
		System.arraycopy(gram, 0, inside, 0, 2);
		System.arraycopy(HEAD.getBytes(), 0, inside, 2, HEAD.length());
		System.arraycopy(command1, 0, inside, 2+HEAD.length(), command1.length);
		System.arraycopy(token, 0, inside, 2+HEAD.length()+command1.length, token.length);
		gram = new byte[2];
		// The second segment's prefix likewise counts command2 but not R_token.
		gram = getCommandLength(command2.length);
		byte[] R_inside = new byte[2+command2.length+R_token.length];
		System.arraycopy(gram, 0, R_inside, 0, 2);
		System.arraycopy(command2, 0, R_inside, 2, command2.length);
		System.arraycopy(R_token, 0, R_inside, 2+command2.length, R_token.length);
		gram = new byte[2];
		// The last prefix counts command3 and END together.
		gram = getCommandLength(END.length()+command3.length);
		byte[] outside = new byte[END.length()+2+command3.length];
		System.arraycopy(gram, 0, outside, 0, 2);
		System.arraycopy(command3, 0, outside, 2, command3.length);
		if (END.length()!=0) {
			System.arraycopy(END.getBytes(), 0, outside, command3.length+2, END.length());
		}
		// Final layout is auth, then the decryption segment, the encryption segment and the data
		// segment, copied back to back at running offsets.
		System.arraycopy(auth, 0, result, 0, auth.length);
		System.arraycopy(inside, 0, result, auth.length, inside.length);
		System.arraycopy(R_inside, 0, result, auth.length+inside.length, R_inside.length);
		System.arraycopy(outside, 0, result, auth.length+inside.length+R_inside.length, outside.length);
		return result;
	}
	
	@Override
	public byte[] getAuth() {
		return getAuth(decNodeApp, encNodeApp, "EncryptConvertData");
	}

	@Override
	public byte[] getCommand1() {
		// Six bytes: "WO", one algorithm character, then the first three bytes from getKeyTypeCode
		// for the decryption key type.
		byte[] result = new byte[6];
		System.arraycopy("WO".getBytes(), 0, result, 0, 2);
		// Flag 2 is sent as the character "7". The field itself is overwritten, so the change
		// persists for any later call.
		if (decAlgFlag.equals("2")) {
			decAlgFlag="7";
		}
		System.arraycopy(decAlgFlag.getBytes(), 0, result, 2, 1);
		System.arraycopy(CommandUtil.getKeyTypeCode(decKeyType), 0, result, 3, 3);
		return result;
	}

	@Override
	public byte[] getToken() {
		return new byte[0];
	}

	@Override
	public byte[] getCommand2() {
		// Produces the decryption mode, its IV when the mode is "1", the encryption algorithm
		// character ("1" or "7") and the encryption key type code, in that order.
		StringBuilder sb = new StringBuilder();
		sb.append(decAlgMode);
		if (decAlgMode.equals("1")) {
			sb.append(decIV);
		}
		if (encAlgFlag.equals("2")) {
			encAlgFlag="7";
		}
		sb.append(encAlgFlag);
		sb.append(new String(CommandUtil.getKeyTypeCode(encKeyType)));
		return sb.toString().getBytes();
	}

	public byte[] getCommand3() {
		// Produces the encryption mode, its IV when needed, dataLen padded to four characters, and
		// the hex data. For example, mode "0", dataLen "8" and 16 hex characters give 21 bytes.
		StringBuilder sb = new StringBuilder();
		sb.append(encAlgMode);
		if (encAlgMode.equals("1")) {
			sb.append(encIV);
		}
		sb.append(new String(paddingToByteArray(dataLen, 4)));
		sb.append(data);
		return sb.toString().getBytes();
	}
	
}
