/*
 * Decrypts a Base64-wrapped JSON envelope in two stages. First, the SM2 private key held by the
 * instance decrypts the symmetric key and the optional IV. Those values are stored in the shared
 * cInfo record. Then decryptDataWithSM4 runs a stack-machine interpreter that reads the key and IV
 * back from cInfo and performs the SM4 step. Failures come back as a null result with lastErrCode
 * and errMsg set, not as exceptions, and both fields are reset at the start of each decryptData
 * call. A private key must be present, from a constructor, setPrivateKey or generateKeyPair,
 * before decryptData can succeed; concurrent calls on one instance share cInfo and both error
 * fields.
 */
package com.symetor.esafe.crypto;

import com.alibaba.fastjson.JSON;
import com.alibaba.fastjson.JSONObject;
import com.symetor.esafe.crypto.gm.SM2Util;
import com.symetor.esafe.crypto.util.Base64;
import com.symetor.esafe.crypto.util.StringUtils;
import com.symetor.esafe.crypto.util.Utils;

import java.util.Map;
import com.symetor.esafe.crypto.gm.SM4;
import com.symetor.esafe.crypto.gm.SM4Context;
import vot4java.runtime.Exp;
import vot4java.runtime.Frame;
import vot4java.runtime.GenericObject;
import vot4java.runtime.StubObject;

/**
 * An instance keeps the SM2 private key, the last parsed envelope in cInfo and the outcome of the
 * last call; each decryptData call overwrites all of them.
 */
public class EsafeMicroApp {
	private static final boolean DEBUG = false;
	private static final String CHARSET = "UTF-8";
	private static final String SM2_ALG = "SM2";
	private static final String RSA_ALG = "RSA";
	private static final String SM4_ALG = "SM4";
	private static final String DES_ALG = "DES";
	private static final String AES_ALG = "AES";
	private static final String ECB_MODE = "0";
	private static final String CBC_MODE = "1";
	/**
	 * Filled field by field by decryptData and then read by the interpreter through the
	 * field-access and getter opcodes, so its contents must be complete before the SM4 step
	 * starts.
	 */
	private MicroAppCInfo cInfo = null;

	/**
	 * SM2私钥
	 */
	private String privateKey = null;

	/**
	 * Public and mutable; besides decryptData, the interpreter's field-assign opcode writes it
	 * directly on the instance held in local 0.
	 */
	public String lastErrCode = "0000";// 最后一次错误码， 成功无错返回 0000
	/**
	 * Written the same way as lastErrCode, including from inside the interpreter, so after a
	 * failed SM4 step it may hold a message built there.
	 */
	public String errMsg = "success";// 错误描述，成功返回 success

	public EsafeMicroApp() {
		// Delegates with null, so the instance starts without a key and decryptData reports 1001
		// until setPrivateKey or generateKeyPair supplies one.
		this(null);
	}

	public EsafeMicroApp(String privateKey) {
		// The field initializer has already set cInfo to null when this runs, so every new
		// instance gets its own MicroAppCInfo.
		if (cInfo == null) {
			cInfo = new MicroAppCInfo();
		}
		this.privateKey = privateKey;
	}

	/**
	 * SM2私钥
	 */
	public void setPrivateKey(String value) {
		// Replaces any existing key, including one saved by generateKeyPair; passing null makes
		// later decryptData calls stop with code 1001.
		this.privateKey = value;
	}

	/**
	 * 最后一次错误码， 成功无错返回 0000
	 */
	public String getLastErrCode() {
		return lastErrCode;
	}

	/**
	 * 错误描述，成功返回 success
	 */
	public String getErrMsg() {
		return errMsg;
	}

	/**
	 * 随机生成SM2的密钥对；尚未设置私钥时，同时保存生成的私钥
	 */
	public SM2KeyPair generateKeyPair() {
		SM2KeyPair keyPair = new SM2KeyPair();
		// The returned map is raw, so both lookups below are cast to String; the map keys are
		// fixed string constants that must match what generateKeyPairByJava stores.
		Map keyMap = SM2Util.generateKeyPairByJava();
		String generatedPrivateKey = (String) keyMap.get("cHUwzwZ9GRfvgD==");
		// Only an absent key is filled in; when a key already exists it is kept, so the pair
		// returned here can differ from the key decryptData will use.
		if (privateKey == null) {
			setPrivateKey(generatedPrivateKey);
		}
		String publicKey = (String) keyMap.get("cHVibGljS2V5");
		// The pair always carries the freshly generated private key, whether or not it was saved
		// on the instance.
		keyPair.setPrivateKey(generatedPrivateKey);
		keyPair.setPublicKey(publicKey);
		return keyPair;
	}
	public String decryptData(String microAppCiphertext) {
		String plaintext = null;
		// Resetting both fields first keeps an earlier failure from being reported for this call;
		// each early return below overwrites them again.
		lastErrCode = "0000";
		errMsg = "success";
		try {
			// 1、使用Base64解码
			String dataJson = new String(Base64.decode(microAppCiphertext));
			// Missing members give null from getString rather than an exception; a null key_alg
			// fails the SM2 check below, and a null encrypted_key reaches SM2Util.decrypt.
			JSONObject json = JSON.parseObject(dataJson);
			String key_alg = json.getString("key_alg");// 密钥密文的加密算法
			// 对称密钥密文，SM2加密
			String encrypted_key = json.getString("encrypted_key");
			// IV密文，SM2加密
			String encrypted_iv = json.getString("encrypted_iv");
			String alg = json.getString("alg");// 对称加密算法
			String alg_mode = json.getString("alg_mode");// 对称加密算法模式
			String ciphertext = json.getString("ciphertext");// 密文
			// 存储到结构体中
			cInfo.setKey_alg(key_alg);
			// Every field is stored before any checks, so even a rejected envelope leaves its
			// values in cInfo until the next call.
			cInfo.setEncrypted_key(encrypted_key);
			cInfo.setEncrypted_iv(encrypted_iv);
			cInfo.setAlg(alg);
			cInfo.setAlg_mode(alg_mode);
			cInfo.setCiphertext(ciphertext);

			// Both start null; the IV stays null when encrypted_iv is empty, and the interpreter
			// has a separate branch for that case.
			byte[] plaintext_keyByte = null;
			byte[] plaintext_ivByte = null;
			// 判断非对称密钥加密算法是不是SM2
			if (!SM2_ALG.equalsIgnoreCase(key_alg)) {
				// Checked before the private key, so an envelope using another key algorithm gets
				// 1002 even when no key is set; the comparison ignores case, so "sm2" also passes.
				lastErrCode = "1002";
				errMsg = "暂未实现" + key_alg;
				// plaintext is still null here, so every early return yields null together with
				// the error code.
				return plaintext;
			}
			if (privateKey == null) {
				// Only reached for SM2 envelopes; the key text itself is not validated here, and a
				// malformed key fails inside SM2Util.decrypt and is reported as 1004.
				lastErrCode = "1001";
				errMsg = "私钥不能为空";
				return plaintext;
			}
			// 2、密钥解密（SM2）
			// 使用SM2私钥解密，得到byte
			plaintext_keyByte = SM2Util.decrypt(privateKey, encrypted_key);
			if (plaintext_keyByte.length == 32) {
				// A 32-byte result is treated as the key written as hex text and converted by
				// hex2Byte; any other length is kept as raw key bytes.
				plaintext_keyByte = Utils.hex2Byte(new String(plaintext_keyByte));
			}
			// An absent or empty IV skips decryption entirely, leaving plaintext_ivByte null for
			// modes that need no IV.
			if (StringUtils.isNotEmpty(encrypted_iv)) {
				// 使用SM2私钥解密，得到byte
				plaintext_ivByte = SM2Util.decrypt(privateKey, encrypted_iv);
				if (plaintext_ivByte.length == 32) {
					// The IV gets the same 32-byte hex-text rule as the key.
					plaintext_ivByte = Utils.hex2Byte(new String(plaintext_ivByte));
				}
			}
			// These two writes must happen before the SM4 step, because the interpreter reads the
			// key and IV from cInfo and not from its parameters.
			cInfo.setPlaintext_key(plaintext_keyByte);
			// A null IV is stored as null; the interpreter's IV opcode then stores null in its
			// local slot and jumps past the array copy.
			cInfo.setPlaintext_iv(plaintext_ivByte);
			// 3、业务数据解密
			if(SM4_ALG.equalsIgnoreCase(alg)) {
				// SM4数据解密
				plaintext = decryptDataWithSM4(cInfo.getAlg_mode(), cInfo.getCiphertext());
			} else if (DES_ALG.equalsIgnoreCase(alg)) {
				// 暂未实现
				lastErrCode = "1003";
				// DES, AES and every other algorithm name get the same code 1003, and plaintext
				// stays null because only the SM4 branch assigns it.
				errMsg = "暂未实现" + alg;
			} else if (AES_ALG.equalsIgnoreCase(alg)) {
				// 暂未实现
				lastErrCode = "1003";
				// Same outcome as the DES branch; the separate branch changes nothing in the
				// result.
				errMsg = "暂未实现" + alg;
			} else {
				// 暂未实现
				lastErrCode = "1003";
				// Also reached when alg is null, since equalsIgnoreCase(null) returns false for
				// each known name.
				errMsg = "暂未实现" + alg;
			}
		} catch (Exception e) {
			// Only Exception subclasses are caught; an Error rethrown from the interpreter through
			// rethrow$ escapes decryptData.
			e.printStackTrace();
			lastErrCode = "1004";
			// e.getMessage() may be null, which string concatenation turns into the text "null".
			errMsg = "内部错误：" + e.getMessage();
		}
		// Non-null only when the SM4 branch ran and the interpreter returned a String; every
		// failure path returns null.
		return plaintext;
	}

	
	
	

	
	// Interprets the instruction array below on a virtual operand stack; pc 122 is the exception dispatcher.
	private String decryptDataWithSM4(String strData, String strKey){try{
		// Receives the caller's algorithm mode and ciphertext, whatever the parameter names say.
		// Runs the instruction array on an operand stack of GenericObject holders and returns the
		// String left by a return opcode. Exceptions inside a guarded opcode go to the
		// exception-table opcode; anything that escapes the interpreter leaves through rethrow$
		// unchanged.
		Frame frame = new Frame(5, 9);
		// Locals 0 to 2 mirror a JVM frame: the instance, then the two arguments in order; load
		// opcodes reach them by slot number.
		GenericObject g0 = new GenericObject(); g0.setObject(this); frame.setLocal(0, g0);
		GenericObject g1 = new GenericObject(); g1.setObject(strData); frame.setLocal(1, g1);
		GenericObject g2 = new GenericObject(); g2.setObject(strKey); frame.setLocal(2, g2);
		// Opcode words double as case labels below; an opcode that takes an operand reads it from
		// the following word, so each such instruction occupies two entries.
		int[] codes = { 1849756824, -1967207926, 1611638576, 1484008372, 3, -1677055487, 3, -1960278855, 399960610,
				-1771803932, 3, 1781501186, 1781946865, -907624920, 0, -2019613130, -214626969, 1295212740, 4,
				-1993727822, 0, 2026044709, 1571323132, 1610701790, 5, -1451254839, 5, -802749860, 642932563, 8,
				-1851715589, 6, -832418442, 5, -1331250876, -749479484, 6, 2034568600, 1594982756, 6, -575153955,
				300228533, -598023699, -1822048060, -57088047, -1848123622, 7, -733879527, 7, 369917040, 3,
				1405420998, 4, 37056831, 1780878239, -388909741, 8, 533362163, 159962052, 1, -873948911, 1345406727,
				80, 1885781750, 7, -555700759, 3, 359096842, 2, 1927264447, 1269068771, -1231690228, 8, 1494161248,
				-1701529498, -337380705, 8, -1146647698, -659299174, -1956666360, 1115284335, 7, 71637053, 3,
				-1351670881, 6, -932133519, 2, 1076012491, 1378635726, -302508112, 8, 1321739283, -1741367688,
				2114993449, 8, -136780904, -370863828, -260560171, -325904950, 3, -666882270, 3, -895495640,
				1998118260, 0, 599065766, 205729738, 386469187, 0, 1066682348, -1791614613, -1653929802, 1237376114,
				938788332, 3, -2054547444, 1168356838, 301050499, -25152109, -203406212, 340915882, 154746498 };
		// The loop only ends by a return opcode or by an exception leaving the outer try.
		int pc = 0;
		for (;;) {
			afterSwitch: {
			switch (codes[pc]) {
			// Unguarded, so a non-Exception on the stack throws ClassCastException straight out
			// through the outer catch rather than to the dispatcher; getMessage may push null.
			case -2054547444 : {
				Object message = ((Exception) frame.pop().getObject()).getMessage();
				GenericObject item = new GenericObject();
				item.setObject(message);
				frame.push(item);
				pc++;
				continue;
			}
			// Reads the field directly from the instance popped off the stack, so the interpreter
			// sees the values decryptData stored just before the call.
			case -2019613130 :
				try {
					GenericObject owner = frame.pop();
					GenericObject item = new GenericObject();
					item.setObject(((EsafeMicroApp) owner.getObject()).cInfo);
					frame.push(item);
					pc++;
					continue;
				} catch (Exception ets) {
					// Each guarded opcode handles a failure the same way: push the throwable,
					// record the pc where it happened and the throwable itself on the frame, then
					// jump to the exception-table opcode, which chooses a handler from those
					// records.
					GenericObject ogg = new GenericObject();
					ogg.setObject(ets);
					frame.push(ogg);
					frame.setExpPc(pc);
					frame.setEx(ets);
					pc = 122;
					continue;
				} catch (Error ets) {
					GenericObject ogg = new GenericObject();
					ogg.setObject(ets);
					frame.push(ogg);
					frame.setExpPc(pc);
					frame.setError(ets);
					pc = 122;
					continue;
				}
			// Load opcode: pushes the holder in the slot named by the next word and advances pc by
			// two; for example, operand 2 pushes the ciphertext argument.
			case -1993727822 :
				try {
					frame.push(frame.getLocal(codes[pc + 1]));
					pc += 2;
					continue;
				} catch (Exception ets) {
					GenericObject ogg = new GenericObject();
					ogg.setObject(ets);
					frame.push(ogg);
					frame.setExpPc(pc);
					frame.setEx(ets);
					pc = 122;
					continue;
				} catch (Error ets) {
					GenericObject ogg = new GenericObject();
					ogg.setObject(ets);
					frame.push(ogg);
					frame.setExpPc(pc);
					frame.setError(ets);
					pc = 122;
					continue;
				}
			// Duplicate opcode: pushes the current top entry again without popping it, used before
			// a constructor-like opcode that consumes two stack entries.
			case -1967207926 :
				try {
					frame.push(frame.peek());
					pc++;
					continue;
				} catch (Exception ets) {
					GenericObject ogg = new GenericObject();
					ogg.setObject(ets);
					frame.push(ogg);
					frame.setExpPc(pc);
					frame.setEx(ets);
					pc = 122;
					continue;
				} catch (Error ets) {
					GenericObject ogg = new GenericObject();
					ogg.setObject(ets);
					frame.push(ogg);
					frame.setExpPc(pc);
					frame.setError(ets);
					pc = 122;
					continue;
				}
			// Pushes the int 1; the field-setting opcodes convert it with toInt or toBoolean.
			case -1960278855 :
				try {
					GenericObject item = new GenericObject();
					item.setInt(1);
					frame.push(item);
					pc++;
					continue;
				} catch (Exception ets) {
					GenericObject ogg = new GenericObject();
					ogg.setObject(ets);
					frame.push(ogg);
					frame.setExpPc(pc);
					frame.setEx(ets);
					pc = 122;
					continue;
				} catch (Error ets) {
					GenericObject ogg = new GenericObject();
					ogg.setObject(ets);
					frame.push(ogg);
					frame.setExpPc(pc);
					frame.setError(ets);
					pc = 122;
					continue;
				}
			// Return opcode; a top entry that is not a String raises ClassCastException, which is
			// recorded and leaves the switch block.
			case -1956666360 :
				try {
					return (String) frame.pop().getObject();
				} catch (Exception ets) {
					GenericObject ogg = new GenericObject();
					ogg.setObject(ets);
					frame.push(ogg);
					frame.setExpPc(pc);
					frame.setEx(ets);
					pc = 122;
					break afterSwitch;
				} catch (Error ets) {
					GenericObject ogg = new GenericObject();
					ogg.setObject(ets);
					frame.push(ogg);
					frame.setExpPc(pc);
					frame.setError(ets);
					pc = 122;
					break afterSwitch;
				}
			// Store opcode: pops the top entry into the slot named by the next word; pc advances
			// by two.
			case -1851715589 :
				try {
					GenericObject occ = frame.pop();
					frame.setLocal(codes[pc + 1], occ);
					pc += 2;
					continue;
				} catch (Exception ets) {
					GenericObject ogg = new GenericObject();
					ogg.setObject(ets);
					frame.push(ogg);
					frame.setExpPc(pc);
					frame.setEx(ets);
					pc = 122;
					continue;
				} catch (Error ets) {
					GenericObject ogg = new GenericObject();
					ogg.setObject(ets);
					frame.push(ogg);
					frame.setExpPc(pc);
					frame.setError(ets);
					pc = 122;
					continue;
				}
			// Same store behaviour as the other store opcodes, under a different opcode word.
			case -1848123622 :
				try {
					GenericObject occ = frame.pop();
					frame.setLocal(codes[pc + 1], occ);
					pc += 2;
					continue;
				} catch (Exception ets) {
					GenericObject ogg = new GenericObject();
					ogg.setObject(ets);
					frame.push(ogg);
					frame.setExpPc(pc);
					frame.setEx(ets);
					pc = 122;
					continue;
				} catch (Error ets) {
					GenericObject ogg = new GenericObject();
					ogg.setObject(ets);
					frame.push(ogg);
					frame.setExpPc(pc);
					frame.setError(ets);
					pc = 122;
					continue;
				}
			// Another duplicate opcode; it behaves like the others.
			case -1822048060 :
				try {
					frame.push(frame.peek());
					pc++;
					continue;
				} catch (Exception ets) {
					GenericObject ogg = new GenericObject();
					ogg.setObject(ets);
					frame.push(ogg);
					frame.setExpPc(pc);
					frame.setEx(ets);
					pc = 122;
					continue;
				} catch (Error ets) {
					GenericObject ogg = new GenericObject();
					ogg.setObject(ets);
					frame.push(ogg);
					frame.setExpPc(pc);
					frame.setError(ets);
					pc = 122;
					continue;
				}
			// Unguarded duplicate; popping an empty stack here would escape through the outer
			// catch instead of the dispatcher.
			case -1791614613 : {
				frame.push(frame.peek());
				pc++;
				continue;
			}
			// Load opcode, same two-word layout.
			case -1771803932 :
				try {
					frame.push(frame.getLocal(codes[pc + 1]));
					pc += 2;
					continue;
				} catch (Exception ets) {
					GenericObject ogg = new GenericObject();
					ogg.setObject(ets);
					frame.push(ogg);
					frame.setExpPc(pc);
					frame.setEx(ets);
					pc = 122;
					continue;
				} catch (Error ets) {
					GenericObject ogg = new GenericObject();
					ogg.setObject(ets);
					frame.push(ogg);
					frame.setExpPc(pc);
					frame.setError(ets);
					pc = 122;
					continue;
				}
			// Duplicate opcode.
			case -1741367688 :
				try {
					frame.push(frame.peek());
					pc++;
					continue;
				} catch (Exception ets) {
					GenericObject ogg = new GenericObject();
					ogg.setObject(ets);
					frame.push(ogg);
					frame.setExpPc(pc);
					frame.setEx(ets);
					pc = 122;
					continue;
				} catch (Error ets) {
					GenericObject ogg = new GenericObject();
					ogg.setObject(ets);
					frame.push(ogg);
					frame.setExpPc(pc);
					frame.setError(ets);
					pc = 122;
					continue;
				}
			// Duplicate opcode.
			case -1701529498 :
				try {
					frame.push(frame.peek());
					pc++;
					continue;
				} catch (Exception ets) {
					GenericObject ogg = new GenericObject();
					ogg.setObject(ets);
					frame.push(ogg);
					frame.setExpPc(pc);
					frame.setEx(ets);
					pc = 122;
					continue;
				} catch (Error ets) {
					GenericObject ogg = new GenericObject();
					ogg.setObject(ets);
					frame.push(ogg);
					frame.setExpPc(pc);
					frame.setError(ets);
					pc = 122;
					continue;
				}
			// Load opcode, same two-word layout.
			case -1677055487 :
				try {
					frame.push(frame.getLocal(codes[pc + 1]));
					pc += 2;
					continue;
				} catch (Exception ets) {
					GenericObject ogg = new GenericObject();
					ogg.setObject(ets);
					frame.push(ogg);
					frame.setExpPc(pc);
					frame.setEx(ets);
					pc = 122;
					continue;
				} catch (Error ets) {
					GenericObject ogg = new GenericObject();
					ogg.setObject(ets);
					frame.push(ogg);
					frame.setExpPc(pc);
					frame.setError(ets);
					pc = 122;
					continue;
				}
			// Pushes a fixed string constant; unguarded, since building the holder is not expected
			// to fail.
			case -1653929802 : {
				GenericObject item = new GenericObject();
				item.setString("5YaF6YOo6ZSZ6K+v77ya");
				frame.push(item);
				pc++;
				continue;
			}
			// Load opcode.
			case -1451254839 :
				try {
					frame.push(frame.getLocal(codes[pc + 1]));
					pc += 2;
					continue;
				} catch (Exception ets) {
					GenericObject ogg = new GenericObject();
					ogg.setObject(ets);
					frame.push(ogg);
					frame.setExpPc(pc);
					frame.setEx(ets);
					pc = 122;
					continue;
				} catch (Error ets) {
					GenericObject ogg = new GenericObject();
					ogg.setObject(ets);
					frame.push(ogg);
					frame.setExpPc(pc);
					frame.setError(ets);
					pc = 122;
					continue;
				}
			// Load opcode.
			case -1351670881 :
				try {
					frame.push(frame.getLocal(codes[pc + 1]));
					pc += 2;
					continue;
				} catch (Exception ets) {
					GenericObject ogg = new GenericObject();
					ogg.setObject(ets);
					frame.push(ogg);
					frame.setExpPc(pc);
					frame.setEx(ets);
					pc = 122;
					continue;
				} catch (Error ets) {
					GenericObject ogg = new GenericObject();
					ogg.setObject(ets);
					frame.push(ogg);
					frame.setExpPc(pc);
					frame.setError(ets);
					pc = 122;
					continue;
				}
			// Pushes the int 0.
			case -1331250876 :
				try {
					GenericObject item = new GenericObject();
					item.setInt(0);
					frame.push(item);
					pc++;
					continue;
				} catch (Exception ets) {
					GenericObject ogg = new GenericObject();
					ogg.setObject(ets);
					frame.push(ogg);
					frame.setExpPc(pc);
					frame.setEx(ets);
					pc = 122;
					continue;
				} catch (Error ets) {
					GenericObject ogg = new GenericObject();
					ogg.setObject(ets);
					frame.push(ogg);
					frame.setExpPc(pc);
					frame.setError(ets);
					pc = 122;
					continue;
				}
			// Store opcode.
			case -1231690228 :
				try {
					GenericObject occ = frame.pop();
					frame.setLocal(codes[pc + 1], occ);
					pc += 2;
					continue;
				} catch (Exception ets) {
					GenericObject ogg = new GenericObject();
					ogg.setObject(ets);
					frame.push(ogg);
					frame.setExpPc(pc);
					frame.setEx(ets);
					pc = 122;
					continue;
				} catch (Error ets) {
					GenericObject ogg = new GenericObject();
					ogg.setObject(ets);
					frame.push(ogg);
					frame.setExpPc(pc);
					frame.setError(ets);
					pc = 122;
					continue;
				}
			// Pushes a fixed string constant for a later opcode to consume.
			case -1146647698 :
				try {
					GenericObject item = new GenericObject();
					item.setString("VVRGLTg=");
					frame.push(item);
					pc++;
					continue;
				} catch (Exception ets) {
					GenericObject ogg = new GenericObject();
					ogg.setObject(ets);
					frame.push(ogg);
					frame.setExpPc(pc);
					frame.setEx(ets);
					pc = 122;
					continue;
				} catch (Error ets) {
					GenericObject ogg = new GenericObject();
					ogg.setObject(ets);
					frame.push(ogg);
					frame.setExpPc(pc);
					frame.setError(ets);
					pc = 122;
					continue;
				}
			// Load opcode.
			case -932133519 :
				try {
					frame.push(frame.getLocal(codes[pc + 1]));
					pc += 2;
					continue;
				} catch (Exception ets) {
					GenericObject ogg = new GenericObject();
					ogg.setObject(ets);
					frame.push(ogg);
					frame.setExpPc(pc);
					frame.setEx(ets);
					pc = 122;
					continue;
				} catch (Error ets) {
					GenericObject ogg = new GenericObject();
					ogg.setObject(ets);
					frame.push(ogg);
					frame.setExpPc(pc);
					frame.setError(ets);
					pc = 122;
					continue;
				}
			// Load opcode.
			case -907624920 :
				try {
					frame.push(frame.getLocal(codes[pc + 1]));
					pc += 2;
					continue;
				} catch (Exception ets) {
					GenericObject ogg = new GenericObject();
					ogg.setObject(ets);
					frame.push(ogg);
					frame.setExpPc(pc);
					frame.setEx(ets);
					pc = 122;
					continue;
				} catch (Error ets) {
					GenericObject ogg = new GenericObject();
					ogg.setObject(ets);
					frame.push(ogg);
					frame.setExpPc(pc);
					frame.setError(ets);
					pc = 122;
					continue;
				}
			// Unguarded; prints the popped exception's stack trace, and a popped value that is not
			// an Exception throws ClassCastException out of the method.
			case -895495640 :
				((Exception) frame.pop().getObject()).printStackTrace();
				pc++;
				continue;
			// The argument is on top and the receiver beneath it: with receiver "a" and argument
			// "a" it pushes true. A null receiver throws NullPointerException, which goes to the
			// dispatcher.
			case -873948911 :
				try {
					Object other = frame.pop().getObject();
					boolean equals = ((String) frame.pop().getObject()).equals(other);
					GenericObject item = new GenericObject();
					item.setBoolean(equals);
					frame.push(item);
					pc++;
					continue;
				} catch (Exception ets) {
					GenericObject ogg = new GenericObject();
					ogg.setObject(ets);
					frame.push(ogg);
					frame.setExpPc(pc);
					frame.setEx(ets);
					pc = 122;
					continue;
				} catch (Error ets) {
					GenericObject ogg = new GenericObject();
					ogg.setObject(ets);
					frame.push(ogg);
					frame.setExpPc(pc);
					frame.setError(ets);
					pc = 122;
					continue;
				}
			// Load opcode.
			case -832418442 :
				try {
					frame.push(frame.getLocal(codes[pc + 1]));
					pc += 2;
					continue;
				} catch (Exception ets) {
					GenericObject ogg = new GenericObject();
					ogg.setObject(ets);
					frame.push(ogg);
					frame.setExpPc(pc);
					frame.setEx(ets);
					pc = 122;
					continue;
				} catch (Error ets) {
					GenericObject ogg = new GenericObject();
					ogg.setObject(ets);
					frame.push(ogg);
					frame.setExpPc(pc);
					frame.setError(ets);
					pc = 122;
					continue;
				}
			// Branches on whether the popped array is null.
			case -802749860 :
				try {
					GenericObject ivItem = frame.pop();
					if (ivItem.getObject() == null) {
						// No IV: the copy stays null and the array copy is skipped
						frame.setLocal(6, ivItem);
						pc = 42;
						continue;
					}
					// For a non-null array the holder is consumed and its length is pushed, so the
					// following opcodes receive the length rather than the array.
					int arrayLength = ivItem.arrayLength();
					GenericObject item = new GenericObject();
					item.setInt(arrayLength);
					frame.push(item);
					pc++;
					continue;
				} catch (Exception ets) {
					GenericObject ogg = new GenericObject();
					ogg.setObject(ets);
					frame.push(ogg);
					frame.setExpPc(pc);
					frame.setEx(ets);
					pc = 122;
					continue;
				} catch (Error ets) {
					GenericObject ogg = new GenericObject();
					ogg.setObject(ets);
					frame.push(ogg);
					frame.setExpPc(pc);
					frame.setError(ets);
					pc = 122;
					continue;
				}
			// Load opcode.
			case -749479484 :
				try {
					frame.push(frame.getLocal(codes[pc + 1]));
					pc += 2;
					continue;
				} catch (Exception ets) {
					GenericObject ogg = new GenericObject();
					ogg.setObject(ets);
					frame.push(ogg);
					frame.setExpPc(pc);
					frame.setEx(ets);
					pc = 122;
					continue;
				} catch (Error ets) {
					GenericObject ogg = new GenericObject();
					ogg.setObject(ets);
					frame.push(ogg);
					frame.setExpPc(pc);
					frame.setError(ets);
					pc = 122;
					continue;
				}
			// Load opcode.
			case -733879527 :
				try {
					frame.push(frame.getLocal(codes[pc + 1]));
					pc += 2;
					continue;
				} catch (Exception ets) {
					GenericObject ogg = new GenericObject();
					ogg.setObject(ets);
					frame.push(ogg);
					frame.setExpPc(pc);
					frame.setEx(ets);
					pc = 122;
					continue;
				} catch (Error ets) {
					GenericObject ogg = new GenericObject();
					ogg.setObject(ets);
					frame.push(ogg);
					frame.setExpPc(pc);
					frame.setError(ets);
					pc = 122;
					continue;
				}
			// Unguarded load; a bad slot index escapes the interpreter through the outer catch.
			case -666882270 : {
				frame.push(frame.getLocal(codes[pc + 1]));
				pc += 2;
				continue;
			}
			// Builds new String(bytes, charset) from the charset name on top and the byte array
			// beneath. It then drops two more entries below them, the same two-entry drop the SM4,
			// SM4Context and StringBuilder constructors make. An unknown charset name throws
			// UnsupportedEncodingException, which is routed to the dispatcher.
			case -659299174 :
				try {
					Object charsetName = frame.pop().getObject();
					Object bytes = frame.pop().getObject();
					String str_0 = new String((byte[]) bytes, (String) charsetName);
					frame.pop();
					frame.pop();
					GenericObject std = new GenericObject();
					std.setObject(str_0);
					frame.push(std);
					pc++;
					continue;
				} catch (Exception ets) {
					GenericObject ogg = new GenericObject();
					ogg.setObject(ets);
					frame.push(ogg);
					frame.setExpPc(pc);
					frame.setEx(ets);
					pc = 122;
					continue;
				} catch (Error ets) {
					GenericObject ogg = new GenericObject();
					ogg.setObject(ets);
					frame.push(ogg);
					frame.setExpPc(pc);
					frame.setError(ets);
					pc = 122;
					continue;
				}
			// Pushes a placeholder for SM4; the real instance is created later by the opcode that
			// pops two entries and pushes a new SM4.
			case -598023699 :
				try {
					StubObject stub = new StubObject("com.symetor.esafe.crypto.gm.SM4");
					GenericObject os = new GenericObject();
					os.setObject(stub);
					frame.push(os);
					pc++;
					continue;
				} catch (Exception ets) {
					GenericObject ogg = new GenericObject();
					ogg.setObject(ets);
					frame.push(ogg);
					frame.setExpPc(pc);
					frame.setEx(ets);
					pc = 122;
					continue;
				} catch (Error ets) {
					GenericObject ogg = new GenericObject();
					ogg.setObject(ets);
					frame.push(ogg);
					frame.setExpPc(pc);
					frame.setError(ets);
					pc = 122;
					continue;
				}
			// Replaces the popped array with its length; a null holder would raise an exception
			// handled by the dispatcher.
			case -575153955 :
				try {
					int arrayLength = frame.pop().arrayLength();
					GenericObject item = new GenericObject();
					item.setInt(arrayLength);
					frame.push(item);
					pc++;
					continue;
				} catch (Exception ets) {
					GenericObject ogg = new GenericObject();
					ogg.setObject(ets);
					frame.push(ogg);
					frame.setExpPc(pc);
					frame.setEx(ets);
					pc = 122;
					continue;
				} catch (Error ets) {
					GenericObject ogg = new GenericObject();
					ogg.setObject(ets);
					frame.push(ogg);
					frame.setExpPc(pc);
					frame.setError(ets);
					pc = 122;
					continue;
				}
			// Load opcode.
			case -555700759 :
				try {
					frame.push(frame.getLocal(codes[pc + 1]));
					pc += 2;
					continue;
				} catch (Exception ets) {
					GenericObject ogg = new GenericObject();
					ogg.setObject(ets);
					frame.push(ogg);
					frame.setExpPc(pc);
					frame.setEx(ets);
					pc = 122;
					continue;
				} catch (Error ets) {
					GenericObject ogg = new GenericObject();
					ogg.setObject(ets);
					frame.push(ogg);
					frame.setExpPc(pc);
					frame.setError(ets);
					pc = 122;
					continue;
				}
			// Store opcode.
			case -388909741 :
				try {
					GenericObject occ = frame.pop();
					frame.setLocal(codes[pc + 1], occ);
					pc += 2;
					continue;
				} catch (Exception ets) {
					GenericObject ogg = new GenericObject();
					ogg.setObject(ets);
					frame.push(ogg);
					frame.setExpPc(pc);
					frame.setEx(ets);
					pc = 122;
					continue;
				} catch (Error ets) {
					GenericObject ogg = new GenericObject();
					ogg.setObject(ets);
					frame.push(ogg);
					frame.setExpPc(pc);
					frame.setError(ets);
					pc = 122;
					continue;
				}
			// Same as the other String-from-bytes opcode: charset on top, bytes beneath, two
			// further entries discarded.
			case -370863828 :
				try {
					Object charsetName = frame.pop().getObject();
					Object bytes = frame.pop().getObject();
					String str_0 = new String((byte[]) bytes, (String) charsetName);
					frame.pop();
					frame.pop();
					GenericObject std = new GenericObject();
					std.setObject(str_0);
					frame.push(std);
					pc++;
					continue;
				} catch (Exception ets) {
					GenericObject ogg = new GenericObject();
					ogg.setObject(ets);
					frame.push(ogg);
					frame.setExpPc(pc);
					frame.setEx(ets);
					pc = 122;
					continue;
				} catch (Error ets) {
					GenericObject ogg = new GenericObject();
					ogg.setObject(ets);
					frame.push(ogg);
					frame.setExpPc(pc);
					frame.setError(ets);
					pc = 122;
					continue;
				}
			// Load opcode.
			case -337380705 :
				try {
					frame.push(frame.getLocal(codes[pc + 1]));
					pc += 2;
					continue;
				} catch (Exception ets) {
					GenericObject ogg = new GenericObject();
					ogg.setObject(ets);
					frame.push(ogg);
					frame.setExpPc(pc);
					frame.setEx(ets);
					pc = 122;
					continue;
				} catch (Error ets) {
					GenericObject ogg = new GenericObject();
					ogg.setObject(ets);
					frame.push(ogg);
					frame.setExpPc(pc);
					frame.setError(ets);
					pc = 122;
					continue;
				}
			case -325904950 :
				// Leaves the switch without changing pc, so the store code after the switch runs
				// and reads its slot from the next word.
				break;
			// Store opcode.
			case -302508112 :
				try {
					GenericObject occ = frame.pop();
					frame.setLocal(codes[pc + 1], occ);
					pc += 2;
					continue;
				} catch (Exception ets) {
					GenericObject ogg = new GenericObject();
					ogg.setObject(ets);
					frame.push(ogg);
					frame.setExpPc(pc);
					frame.setEx(ets);
					pc = 122;
					continue;
				} catch (Error ets) {
					GenericObject ogg = new GenericObject();
					ogg.setObject(ets);
					frame.push(ogg);
					frame.setExpPc(pc);
					frame.setError(ets);
					pc = 122;
					continue;
				}
			// Return opcode; on a failed cast, break leaves the switch and the store code after it
			// runs with pc already set to the dispatcher.
			case -260560171 :
				try {
					return (String) frame.pop().getObject();
				} catch (Exception ets) {
					GenericObject ogg = new GenericObject();
					ogg.setObject(ets);
					frame.push(ogg);
					frame.setExpPc(pc);
					frame.setEx(ets);
					pc = 122;
					break;
				} catch (Error ets) {
					GenericObject ogg = new GenericObject();
					ogg.setObject(ets);
					frame.push(ogg);
					frame.setExpPc(pc);
					frame.setError(ets);
					pc = 122;
					break;
				}
			// Pops the cInfo record and pushes its decrypted key bytes, which decryptData stored
			// before calling.
			case -214626969 :
				try {
					Object plaintextKey = ((MicroAppCInfo) frame.pop().getObject()).getPlaintext_key();
					GenericObject item = new GenericObject();
					item.setObject(plaintextKey);
					frame.push(item);
					pc++;
					continue;
				} catch (Exception ets) {
					GenericObject ogg = new GenericObject();
					ogg.setObject(ets);
					frame.push(ogg);
					frame.setExpPc(pc);
					frame.setEx(ets);
					pc = 122;
					continue;
				} catch (Error ets) {
					GenericObject ogg = new GenericObject();
					ogg.setObject(ets);
					frame.push(ogg);
					frame.setExpPc(pc);
					frame.setError(ets);
					pc = 122;
					continue;
				}
			// Unguarded push of a null holder.
			case -203406212 : {
				GenericObject item = new GenericObject();
				item.setObject(null);
				frame.push(item);
				pc++;
				continue;
			}
			// Pushes the same kind of fixed string constant as the earlier constant opcode.
			case -136780904 :
				try {
					GenericObject item = new GenericObject();
					item.setString("VVRGLTg=");
					frame.push(item);
					pc++;
					continue;
				} catch (Exception ets) {
					GenericObject ogg = new GenericObject();
					ogg.setObject(ets);
					frame.push(ogg);
					frame.setExpPc(pc);
					frame.setEx(ets);
					pc = 122;
					continue;
				} catch (Error ets) {
					GenericObject ogg = new GenericObject();
					ogg.setObject(ets);
					frame.push(ogg);
					frame.setExpPc(pc);
					frame.setError(ets);
					pc = 122;
					continue;
				}
			// Creates the real SM4 and discards the placeholder and its duplicate beneath,
			// mirroring a JVM new and dup followed by a constructor call.
			case -57088047 :
				try {
					SM4 sm4 = new SM4();
					frame.pop();
					frame.pop();
					GenericObject os = new GenericObject();
					os.setObject(sm4);
					frame.push(os);
					pc++;
					continue;
				} catch (Exception ets) {
					GenericObject ogg = new GenericObject();
					ogg.setObject(ets);
					frame.push(ogg);
					frame.setExpPc(pc);
					frame.setEx(ets);
					pc = 122;
					continue;
				} catch (Error ets) {
					GenericObject ogg = new GenericObject();
					ogg.setObject(ets);
					frame.push(ogg);
					frame.setExpPc(pc);
					frame.setError(ets);
					pc = 122;
					continue;
				}
			case -25152109 : {
				// The new message is on top and the target instance beneath; the assignment goes
				// to the public field, bypassing any accessor.
				GenericObject value = frame.pop();
				((EsafeMicroApp) frame.pop().getObject()).errMsg = (String) value.getObject();
				pc++;
				continue;
			}
			case 37056831 :
				try {
					// Pops key, context and SM4 instance in that order, the reverse of the call's
					// argument order; the call returns nothing, so nothing is pushed.
					Object key = frame.pop().getObject();
					Object context = frame.pop().getObject();
					((SM4) frame.pop().getObject()).sm4_setkey_dec((SM4Context) context, (byte[]) key);
					pc++;
					continue;
				} catch (Exception ets) {
					GenericObject ogg = new GenericObject();
					ogg.setObject(ets);
					frame.push(ogg);
					frame.setExpPc(pc);
					frame.setEx(ets);
					pc = 122;
					continue;
				} catch (Error ets) {
					GenericObject ogg = new GenericObject();
					ogg.setObject(ets);
					frame.push(ogg);
					frame.setExpPc(pc);
					frame.setError(ets);
					pc = 122;
					continue;
				}
			// Load opcode.
			case 71637053 :
				try {
					frame.push(frame.getLocal(codes[pc + 1]));
					pc += 2;
					continue;
				} catch (Exception ets) {
					GenericObject ogg = new GenericObject();
					ogg.setObject(ets);
					frame.push(ogg);
					frame.setExpPc(pc);
					frame.setEx(ets);
					pc = 122;
					continue;
				} catch (Error ets) {
					GenericObject ogg = new GenericObject();
					ogg.setObject(ets);
					frame.push(ogg);
					frame.setExpPc(pc);
					frame.setError(ets);
					pc = 122;
					continue;
				}
			case 154746498 : {
				// exptable
				Exp[] exps = new Exp[2];
				exps[0] = new Exp(0, 79, 99);
				exps[1] = new Exp(80, 98, 99);
				Throwable ex = frame.getEx();
				int[] cms = new int[2];
				for (int i = 0; i < 2; i++) {
					cms[i] = 0;
				}
				// Both flags are set only for Exception subclasses, so an Error leaves both at 0
				// and can only be rethrown.
				if (ex instanceof Exception) {
					cms[0] = 1;
				}
				if (ex instanceof Exception) {
					cms[1] = 1;
				}
				int index = frame.findCatchBlock(exps, cms);
				if (index != -1) {
					pc = exps[index].handlerPc;
					continue;
				}
				// No handler matched: throwException or throwError rethrows the recorded
				// throwable, which leaves the loop through the outer catch.
				if (ex instanceof Exception) {
					frame.throwException();
					continue;
				}
				frame.throwError();
				continue;
			}
			// Load opcode.
			case 159962052 :
				try {
					frame.push(frame.getLocal(codes[pc + 1]));
					pc += 2;
					continue;
				} catch (Exception ets) {
					GenericObject ogg = new GenericObject();
					ogg.setObject(ets);
					frame.push(ogg);
					frame.setExpPc(pc);
					frame.setEx(ets);
					pc = 122;
					continue;
				} catch (Error ets) {
					GenericObject ogg = new GenericObject();
					ogg.setObject(ets);
					frame.push(ogg);
					frame.setExpPc(pc);
					frame.setError(ets);
					pc = 122;
					continue;
				}
			case 205729738 : {
				// The value is on top and the owning instance beneath, as in the errMsg opcode.
				GenericObject value = frame.pop();
				((EsafeMicroApp) frame.pop().getObject()).lastErrCode = (String) value.getObject();
				pc++;
				continue;
			}
			case 300228533 :
				try {
					// Pops in reverse of System.arraycopy's argument order: length, destPos, dest,
					// srcPos, then source. For example, source, 0, dest, 0, 16 copies 16 elements;
					// too short an array throws IndexOutOfBoundsException to the dispatcher.
					int length = frame.pop().getInt();
					int destPos = frame.pop().getInt();
					Object dest = frame.pop().getObject();
					int srcPos = frame.pop().getInt();
					System.arraycopy(frame.pop().getObject(), srcPos, dest, destPos, length);
					pc++;
					continue;
				} catch (Exception ets) {
					GenericObject ogg = new GenericObject();
					ogg.setObject(ets);
					frame.push(ogg);
					frame.setExpPc(pc);
					frame.setEx(ets);
					pc = 122;
					continue;
				} catch (Error ets) {
					GenericObject ogg = new GenericObject();
					ogg.setObject(ets);
					frame.push(ogg);
					frame.setExpPc(pc);
					frame.setError(ets);
					pc = 122;
					continue;
				}
			case 301050499 : {
				// Unguarded; converts the popped StringBuilder to a String and pushes it.
				Object str_0 = ((StringBuilder) frame.pop().getObject()).toString();
				GenericObject std = new GenericObject();
				std.setObject(str_0);
				frame.push(std);
				pc++;
				continue;
			}
			case 340915882 :
				// Unguarded return; a non-String top entry escapes through the outer catch.
				return (String) frame.pop().getObject();
			// Load opcode.
			case 359096842 :
				try {
					frame.push(frame.getLocal(codes[pc + 1]));
					pc += 2;
					continue;
				} catch (Exception ets) {
					GenericObject ogg = new GenericObject();
					ogg.setObject(ets);
					frame.push(ogg);
					frame.setExpPc(pc);
					frame.setEx(ets);
					pc = 122;
					continue;
				} catch (Error ets) {
					GenericObject ogg = new GenericObject();
					ogg.setObject(ets);
					frame.push(ogg);
					frame.setExpPc(pc);
					frame.setError(ets);
					pc = 122;
					continue;
				}
			// Load opcode.
			case 369917040 :
				try {
					frame.push(frame.getLocal(codes[pc + 1]));
					pc += 2;
					continue;
				} catch (Exception ets) {
					GenericObject ogg = new GenericObject();
					ogg.setObject(ets);
					frame.push(ogg);
					frame.setExpPc(pc);
					frame.setEx(ets);
					pc = 122;
					continue;
				} catch (Error ets) {
					GenericObject ogg = new GenericObject();
					ogg.setObject(ets);
					frame.push(ogg);
					frame.setExpPc(pc);
					frame.setError(ets);
					pc = 122;
					continue;
				}
			// Unguarded load opcode.
			case 386469187 : {
				frame.push(frame.getLocal(codes[pc + 1]));
				pc += 2;
				continue;
			}
			case 399960610 :
				try {
					// The value is on top and the SM4Context beneath; toBoolean converts the
					// pushed int, such as the constants 0 or 1.
					GenericObject value = frame.pop();
					((SM4Context) frame.pop().getObject()).isPadding = value.toBoolean();
					pc++;
					continue;
				} catch (Exception ets) {
					GenericObject ogg = new GenericObject();
					ogg.setObject(ets);
					frame.push(ogg);
					frame.setExpPc(pc);
					frame.setEx(ets);
					pc = 122;
					continue;
				} catch (Error ets) {
					GenericObject ogg = new GenericObject();
					ogg.setObject(ets);
					frame.push(ogg);
					frame.setExpPc(pc);
					frame.setError(ets);
					pc = 122;
					continue;
				}
			// Pushes a fixed string constant.
			case 533362163 :
				try {
					GenericObject item = new GenericObject();
					item.setString("MA==");
					frame.push(item);
					pc++;
					continue;
				} catch (Exception ets) {
					GenericObject ogg = new GenericObject();
					ogg.setObject(ets);
					frame.push(ogg);
					frame.setExpPc(pc);
					frame.setEx(ets);
					pc = 122;
					continue;
				} catch (Error ets) {
					GenericObject ogg = new GenericObject();
					ogg.setObject(ets);
					frame.push(ogg);
					frame.setExpPc(pc);
					frame.setError(ets);
					pc = 122;
					continue;
				}
			// Pushes a fixed string constant, unguarded.
			case 599065766 : {
				GenericObject item = new GenericObject();
				item.setString("MzAwNA==");
				frame.push(item);
				pc++;
				continue;
			}
			case 642932563 :
				try {
					// The element type comes from the word after the opcode and the length from
					// the stack, so the new array's size depends on data computed at run time.
					int length = frame.pop().getInt();
					int elementType = codes[pc + 1];
					GenericObject ga = new GenericObject();
					ga.newarray(length, elementType);
					frame.push(ga);
					pc += 2;
					continue;
				} catch (Exception ets) {
					GenericObject ogg = new GenericObject();
					ogg.setObject(ets);
					frame.push(ogg);
					frame.setExpPc(pc);
					frame.setEx(ets);
					pc = 122;
					continue;
				} catch (Error ets) {
					GenericObject ogg = new GenericObject();
					ogg.setObject(ets);
					frame.push(ogg);
					frame.setExpPc(pc);
					frame.setError(ets);
					pc = 122;
					continue;
				}
			// Unguarded load opcode.
			case 938788332 : {
				frame.push(frame.getLocal(codes[pc + 1]));
				pc += 2;
				continue;
			}
			case 1066682348 : {
				// Placeholder for a StringBuilder; the constructor opcode later pops it and its
				// duplicate.
				StubObject innsc = new StubObject("java.lang.StringBuilder");
				GenericObject os = new GenericObject();
				os.setObject(innsc);
				frame.push(os);
				pc++;
				continue;
			}
			case 1076012491 :
				try {
					// Converts the popped hex text to bytes with the same helper decryptData uses;
					// a non-String entry throws ClassCastException to the dispatcher.
					byte[] hhs_0 = Utils.hex2Byte((String) frame.pop().getObject());
					GenericObject facs = new GenericObject();
					facs.setObject(hhs_0);
					frame.push(facs);
					pc++;
					continue;
				} catch (Exception ets) {
					GenericObject ogg = new GenericObject();
					ogg.setObject(ets);
					frame.push(ogg);
					frame.setExpPc(pc);
					frame.setEx(ets);
					pc = 122;
					continue;
				} catch (Error ets) {
					GenericObject ogg = new GenericObject();
					ogg.setObject(ets);
					frame.push(ogg);
					frame.setExpPc(pc);
					frame.setError(ets);
					pc = 122;
					continue;
				}
			case 1115284335 :
				// Leaves the labelled block, so the load code at the end of the loop runs and
				// reads its slot from the next word.
				break afterSwitch;
			case 1168356838 : {
				Object text = frame.pop().getObject();
				// Unguarded append of the popped text to the StringBuilder beneath; the result is
				// pushed back for further appends or toString.
				Object sb = ((StringBuilder) frame.pop().getObject()).append((String) text);
				GenericObject ssb = new GenericObject();
				ssb.setObject(sb);
				frame.push(ssb);
				pc++;
				continue;
			}
			case 1237376114 : {
				Object eks = frame.pop().getObject();
				// Builds the StringBuilder from the popped text, then drops the placeholder pair
				// beneath it.
				StringBuilder sb = new StringBuilder((String) eks);
				frame.pop();
				frame.pop();
				GenericObject ssb = new GenericObject();
				ssb.setObject(sb);
				frame.push(ssb);
				pc++;
				continue;
			}
			case 1269068771 :
				try {
					// Pops input, context and SM4 instance, the reverse of the call's argument
					// order, and pushes the ECB result.
					Object input = frame.pop().getObject();
					Object context = frame.pop().getObject();
					Object outputA = ((SM4) frame.pop().getObject()).sm4_crypt_ecb((SM4Context) context, (byte[]) input);
					GenericObject gogg = new GenericObject();
					gogg.setObject(outputA);
					frame.push(gogg);
					pc++;
					continue;
				} catch (Exception ets) {
					GenericObject ogg = new GenericObject();
					ogg.setObject(ets);
					frame.push(ogg);
					frame.setExpPc(pc);
					frame.setEx(ets);
					pc = 122;
					continue;
				} catch (Error ets) {
					GenericObject ogg = new GenericObject();
					ogg.setObject(ets);
					frame.push(ogg);
					frame.setExpPc(pc);
					frame.setError(ets);
					pc = 122;
					continue;
				}
			case 1295212740 :
				try {
					// Store opcode.
					GenericObject occ = frame.pop();
					frame.setLocal(codes[pc + 1], occ);
					pc += 2;
					continue;
				} catch (Exception ets) {
					GenericObject ogg = new GenericObject();
					ogg.setObject(ets);
					frame.push(ogg);
					frame.setExpPc(pc);
					frame.setEx(ets);
					pc = 122;
					continue;
				} catch (Error ets) {
					GenericObject ogg = new GenericObject();
					ogg.setObject(ets);
					frame.push(ogg);
					frame.setExpPc(pc);
					frame.setError(ets);
					pc = 122;
					continue;
				}
			case 1321739283 :
				try {
					// Placeholder for a String, consumed with its duplicate by a String-from-bytes
					// opcode.
					StubObject stro = new StubObject("java.lang.String");
					GenericObject soo = new GenericObject();
					soo.setObject(stro);
					frame.push(soo);
					pc++;
					continue;
				} catch (Exception ets) {
					GenericObject ogg = new GenericObject();
					ogg.setObject(ets);
					frame.push(ogg);
					frame.setExpPc(pc);
					frame.setEx(ets);
					pc = 122;
					continue;
				} catch (Error ets) {
					GenericObject ogg = new GenericObject();
					ogg.setObject(ets);
					frame.push(ogg);
					frame.setExpPc(pc);
					frame.setError(ets);
					pc = 122;
					continue;
				}
			case 1345406727 :
				try {
					// Conditional jump: a popped value whose toInt is 0 sends pc to the operand
					// word, otherwise pc skips the operand. With operand 50 at position p, zero
					// gives pc 50 and anything else gives p+2.
					if (frame.pop().toInt() == 0) {
						pc = codes[pc + 1];
						continue;
					}
					pc += 2;
					continue;
				} catch (Exception ets) {
					GenericObject ogg = new GenericObject();
					ogg.setObject(ets);
					frame.push(ogg);
					frame.setExpPc(pc);
					frame.setEx(ets);
					pc = 122;
					continue;
				} catch (Error ets) {
					GenericObject ogg = new GenericObject();
					ogg.setObject(ets);
					frame.push(ogg);
					frame.setExpPc(pc);
					frame.setError(ets);
					pc = 122;
					continue;
				}
			case 1378635726 :
				try {
					// Pops input, IV, context and SM4 instance in that order, then pushes the CBC
					// result; a null IV reaching here fails inside sm4_crypt_cbc and goes to the
					// dispatcher.
					Object input = frame.pop().getObject();
					Object iv = frame.pop().getObject();
					Object context = frame.pop().getObject();
					Object outputA = ((SM4) frame.pop().getObject()).sm4_crypt_cbc((SM4Context) context, (byte[]) iv, (byte[]) input);
					GenericObject gogg = new GenericObject();
					gogg.setObject(outputA);
					frame.push(gogg);
					pc++;
					continue;
				} catch (Exception ets) {
					GenericObject ogg = new GenericObject();
					ogg.setObject(ets);
					frame.push(ogg);
					frame.setExpPc(pc);
					frame.setEx(ets);
					pc = 122;
					continue;
				} catch (Error ets) {
					GenericObject ogg = new GenericObject();
					ogg.setObject(ets);
					frame.push(ogg);
					frame.setExpPc(pc);
					frame.setError(ets);
					pc = 122;
					continue;
				}
			// Load opcode.
			case 1405420998 :
				try {
					frame.push(frame.getLocal(codes[pc + 1]));
					pc += 2;
					continue;
				} catch (Exception ets) {
					GenericObject ogg = new GenericObject();
					ogg.setObject(ets);
					frame.push(ogg);
					frame.setExpPc(pc);
					frame.setEx(ets);
					pc = 122;
					continue;
				} catch (Error ets) {
					GenericObject ogg = new GenericObject();
					ogg.setObject(ets);
					frame.push(ogg);
					frame.setExpPc(pc);
					frame.setError(ets);
					pc = 122;
					continue;
				}
			// Store opcode.
			case 1484008372 :
				try {
					GenericObject occ = frame.pop();
					frame.setLocal(codes[pc + 1], occ);
					pc += 2;
					continue;
				} catch (Exception ets) {
					GenericObject ogg = new GenericObject();
					ogg.setObject(ets);
					frame.push(ogg);
					frame.setExpPc(pc);
					frame.setEx(ets);
					pc = 122;
					continue;
				} catch (Error ets) {
					GenericObject ogg = new GenericObject();
					ogg.setObject(ets);
					frame.push(ogg);
					frame.setExpPc(pc);
					frame.setError(ets);
					pc = 122;
					continue;
				}
			// Another String placeholder.
			case 1494161248 :
				try {
					StubObject stro = new StubObject("java.lang.String");
					GenericObject soo = new GenericObject();
					soo.setObject(stro);
					frame.push(soo);
					pc++;
					continue;
				} catch (Exception ets) {
					GenericObject ogg = new GenericObject();
					ogg.setObject(ets);
					frame.push(ogg);
					frame.setExpPc(pc);
					frame.setEx(ets);
					pc = 122;
					continue;
				} catch (Error ets) {
					GenericObject ogg = new GenericObject();
					ogg.setObject(ets);
					frame.push(ogg);
					frame.setExpPc(pc);
					frame.setError(ets);
					pc = 122;
					continue;
				}
			case 1571323132 :
				try {
					// Pops the cInfo record and pushes its IV, which is null when the envelope
					// carried none.
					Object plaintextIv = ((MicroAppCInfo) frame.pop().getObject()).getPlaintext_iv();
					GenericObject item = new GenericObject();
					item.setObject(plaintextIv);
					frame.push(item);
					pc++;
					continue;
				} catch (Exception ets) {
					GenericObject ogg = new GenericObject();
					ogg.setObject(ets);
					frame.push(ogg);
					frame.setExpPc(pc);
					frame.setEx(ets);
					pc = 122;
					continue;
				} catch (Error ets) {
					GenericObject ogg = new GenericObject();
					ogg.setObject(ets);
					frame.push(ogg);
					frame.setExpPc(pc);
					frame.setError(ets);
					pc = 122;
					continue;
				}
			// Load opcode.
			case 1594982756 :
				try {
					frame.push(frame.getLocal(codes[pc + 1]));
					pc += 2;
					continue;
				} catch (Exception ets) {
					GenericObject ogg = new GenericObject();
					ogg.setObject(ets);
					frame.push(ogg);
					frame.setExpPc(pc);
					frame.setEx(ets);
					pc = 122;
					continue;
				} catch (Error ets) {
					GenericObject ogg = new GenericObject();
					ogg.setObject(ets);
					frame.push(ogg);
					frame.setExpPc(pc);
					frame.setError(ets);
					pc = 122;
					continue;
				}
			// Store opcode.
			case 1610701790 :
				try {
					GenericObject occ = frame.pop();
					frame.setLocal(codes[pc + 1], occ);
					pc += 2;
					continue;
				} catch (Exception ets) {
					GenericObject ogg = new GenericObject();
					ogg.setObject(ets);
					frame.push(ogg);
					frame.setExpPc(pc);
					frame.setEx(ets);
					pc = 122;
					continue;
				} catch (Error ets) {
					GenericObject ogg = new GenericObject();
					ogg.setObject(ets);
					frame.push(ogg);
					frame.setExpPc(pc);
					frame.setError(ets);
					pc = 122;
					continue;
				}
			case 1611638576 :
				try {
					// Creates the real SM4Context and drops the placeholder pair, like the SM4
					// constructor opcode.
					SM4Context context = new SM4Context();
					frame.pop();
					frame.pop();
					GenericObject os = new GenericObject();
					os.setObject(context);
					frame.push(os);
					pc++;
					continue;
				} catch (Exception ets) {
					GenericObject ogg = new GenericObject();
					ogg.setObject(ets);
					frame.push(ogg);
					frame.setExpPc(pc);
					frame.setEx(ets);
					pc = 122;
					continue;
				} catch (Error ets) {
					GenericObject ogg = new GenericObject();
					ogg.setObject(ets);
					frame.push(ogg);
					frame.setExpPc(pc);
					frame.setError(ets);
					pc = 122;
					continue;
				}
			// Pushes a null holder, guarded.
			case 1780878239 :
				try {
					GenericObject item = new GenericObject();
					item.setObject(null);
					frame.push(item);
					pc++;
					continue;
				} catch (Exception ets) {
					GenericObject ogg = new GenericObject();
					ogg.setObject(ets);
					frame.push(ogg);
					frame.setExpPc(pc);
					frame.setEx(ets);
					pc = 122;
					continue;
				} catch (Error ets) {
					GenericObject ogg = new GenericObject();
					ogg.setObject(ets);
					frame.push(ogg);
					frame.setExpPc(pc);
					frame.setError(ets);
					pc = 122;
					continue;
				}
			// Pushes the int 0.
			case 1781501186 :
				try {
					GenericObject item = new GenericObject();
					item.setInt(0);
					frame.push(item);
					pc++;
					continue;
				} catch (Exception ets) {
					GenericObject ogg = new GenericObject();
					ogg.setObject(ets);
					frame.push(ogg);
					frame.setExpPc(pc);
					frame.setEx(ets);
					pc = 122;
					continue;
				} catch (Error ets) {
					GenericObject ogg = new GenericObject();
					ogg.setObject(ets);
					frame.push(ogg);
					frame.setExpPc(pc);
					frame.setError(ets);
					pc = 122;
					continue;
				}
			case 1781946865 :
				try {
					// The value is on top and the context beneath; toInt turns the pushed value
					// into the mode number.
					GenericObject value = frame.pop();
					((SM4Context) frame.pop().getObject()).mode = value.toInt();
					pc++;
					continue;
				} catch (Exception ets) {
					GenericObject ogg = new GenericObject();
					ogg.setObject(ets);
					frame.push(ogg);
					frame.setExpPc(pc);
					frame.setEx(ets);
					pc = 122;
					continue;
				} catch (Error ets) {
					GenericObject ogg = new GenericObject();
					ogg.setObject(ets);
					frame.push(ogg);
					frame.setExpPc(pc);
					frame.setError(ets);
					pc = 122;
					continue;
				}
			case 1849756824 :
				try {
					// Placeholder for SM4Context, replaced by the context constructor opcode.
					StubObject stub = new StubObject("com.symetor.esafe.crypto.gm.SM4Context");
					GenericObject os = new GenericObject();
					os.setObject(stub);
					frame.push(os);
					pc++;
					continue;
				} catch (Exception ets) {
					GenericObject ogg = new GenericObject();
					ogg.setObject(ets);
					frame.push(ogg);
					frame.setExpPc(pc);
					frame.setEx(ets);
					pc = 122;
					continue;
				} catch (Error ets) {
					GenericObject ogg = new GenericObject();
					ogg.setObject(ets);
					frame.push(ogg);
					frame.setExpPc(pc);
					frame.setError(ets);
					pc = 122;
					continue;
				}
			// Load opcode.
			case 1885781750 :
				try {
					frame.push(frame.getLocal(codes[pc + 1]));
					pc += 2;
					continue;
				} catch (Exception ets) {
					GenericObject ogg = new GenericObject();
					ogg.setObject(ets);
					frame.push(ogg);
					frame.setExpPc(pc);
					frame.setEx(ets);
					pc = 122;
					continue;
				} catch (Error ets) {
					GenericObject ogg = new GenericObject();
					ogg.setObject(ets);
					frame.push(ogg);
					frame.setExpPc(pc);
					frame.setError(ets);
					pc = 122;
					continue;
				}
			case 1927264447 :
				try {
					// Hex-to-bytes opcode, same as the other one.
					byte[] hhs_0 = Utils.hex2Byte((String) frame.pop().getObject());
					GenericObject facs = new GenericObject();
					facs.setObject(hhs_0);
					frame.push(facs);
					pc++;
					continue;
				} catch (Exception ets) {
					GenericObject ogg = new GenericObject();
					ogg.setObject(ets);
					frame.push(ogg);
					frame.setExpPc(pc);
					frame.setEx(ets);
					pc = 122;
					continue;
				} catch (Error ets) {
					GenericObject ogg = new GenericObject();
					ogg.setObject(ets);
					frame.push(ogg);
					frame.setExpPc(pc);
					frame.setError(ets);
					pc = 122;
					continue;
				}
			// Unguarded load opcode.
			case 1998118260 : {
				frame.push(frame.getLocal(codes[pc + 1]));
				pc += 2;
				continue;
			}
			case 2026044709 :
				try {
					// Reads cInfo from the instance, like the other field-access opcode.
					GenericObject owner = frame.pop();
					GenericObject item = new GenericObject();
					item.setObject(((EsafeMicroApp) owner.getObject()).cInfo);
					frame.push(item);
					pc++;
					continue;
				} catch (Exception ets) {
					GenericObject ogg = new GenericObject();
					ogg.setObject(ets);
					frame.push(ogg);
					frame.setExpPc(pc);
					frame.setEx(ets);
					pc = 122;
					continue;
				} catch (Error ets) {
					GenericObject ogg = new GenericObject();
					ogg.setObject(ets);
					frame.push(ogg);
					frame.setExpPc(pc);
					frame.setError(ets);
					pc = 122;
					continue;
				}
			// Pushes the int 0.
			case 2034568600 :
				try {
					GenericObject item = new GenericObject();
					item.setInt(0);
					frame.push(item);
					pc++;
					continue;
				} catch (Exception ets) {
					GenericObject ogg = new GenericObject();
					ogg.setObject(ets);
					frame.push(ogg);
					frame.setExpPc(pc);
					frame.setEx(ets);
					pc = 122;
					continue;
				} catch (Error ets) {
					GenericObject ogg = new GenericObject();
					ogg.setObject(ets);
					frame.push(ogg);
					frame.setExpPc(pc);
					frame.setError(ets);
					pc = 122;
					continue;
				}
			// Load opcode.
			case 2114993449 :
				try {
					frame.push(frame.getLocal(codes[pc + 1]));
					pc += 2;
					continue;
				} catch (Exception ets) {
					GenericObject ogg = new GenericObject();
					ogg.setObject(ets);
					frame.push(ogg);
					frame.setExpPc(pc);
					frame.setEx(ets);
					pc = 122;
					continue;
				} catch (Error ets) {
					GenericObject ogg = new GenericObject();
					ogg.setObject(ets);
					frame.push(ogg);
					frame.setExpPc(pc);
					frame.setError(ets);
					pc = 122;
					continue;
				}
			default :
				// Leaves pc unchanged and re-dispatches on the same word.
				continue;
			}
			// astore
			GenericObject occ = frame.pop();
			frame.setLocal(codes[pc + 1], occ);
			pc += 2;
			continue;
			}
			// aload
			try {
				// Shared load code, reached by breaking out of the labelled block.
				frame.push(frame.getLocal(codes[pc + 1]));
				pc += 2;
			} catch (Exception ets) {
				GenericObject ogg = new GenericObject();
				ogg.setObject(ets);
				frame.push(ogg);
				frame.setExpPc(pc);
				frame.setEx(ets);
				pc = 122;
			} catch (Error ets) {
				GenericObject ogg = new GenericObject();
				ogg.setObject(ets);
				frame.push(ogg);
				frame.setExpPc(pc);
				frame.setError(ets);
				pc = 122;
			}
		}
		}
		catch(Throwable t) {
			// Anything that escapes the loop, including exceptions rethrown by the dispatcher,
			// leaves the method unchanged.
			throw rethrow$(t);
		}
}


	
	
	/**
	 * Rethrows the throwable unchanged (checked ones too); declared to return so callers can write
	 * {@code throw rethrow$(t)}.
	 */
	@SuppressWarnings("unchecked")
	private static <T extends Throwable> RuntimeException rethrow$(Throwable t) throws T {
		// The cast to T is erased at run time, so checked exceptions pass through without being
		// declared or wrapped.
		throw (T) t;
	}
}
