/*
 * Builds sender-side messages by hand, feeds them to the micro-app decryptors, and prints each
 * result with the app's last error code and message. Each message is Base64 of a JSON object. Its
 * random SM4 key is written as hex text and wrapped with SM2, or with RSA, under a freshly
 * generated recipient key, and the SM4 ciphertext is hex as well. job1 decrypts before and after
 * setPrivateKey, job2 replays and shifts timestamps, and job3 round-trips a file and then parses
 * fileEncrypt's own output.
 */
package examples;

import java.nio.charset.StandardCharsets;
import java.security.KeyPair;
import java.security.KeyPairGenerator;
import java.security.SecureRandom;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.Map;

import javax.crypto.Cipher;

import com.alibaba.fastjson.JSONObject;
import com.symetor.esafe.crypto.EsafeMicroApp;
import com.symetor.esafe.crypto.SM2KeyPair;
import com.symetor.esafe.crypto.gm.SM2Util;
import com.symetor.esafe.crypto.gm.SM4;
import com.symetor.esafe.crypto.gm.SM4Context;
import com.symetor.esafe.crypto.util.Base64;
import com.symetor.esafe.crypto.util.FileUtils;
import com.symetor.esafe.crypto.util.Utils;
import com.symetor.esafe.iot.IotEsafeMicroApp;

/**
 * Micro-app crypto: EsafeExample JOB ITEMS...
 * Job 1 (EsafeMicroApp) and job 2 (IotEsafeMicroApp) take texts, job 3 (IotEsafeMicroApp file jobs)
 * takes file paths. Each message is built here as a sender would build it.
 */
public class EsafeExample {
	private static final SecureRandom RANDOM = new SecureRandom();

	public static void main(String[] args) throws Exception {
		// args[0] picks the job and every later argument is one item. The job value is only
		// checked once an item is processed, so a bad job with no items ends without output.
		for (int i = 1; i < args.length; i++) {
			switch (args[0]) {
			case "1": job1(args[i]); break;
			case "2": job2(args[i]); break;
			case "3": job3(args[i]); break;
			default: throw new IllegalArgumentException("job 1, 2 or 3");
			}
		}
	}

	static void job1(String text) throws Exception {
		EsafeMicroApp app = new EsafeMicroApp();
		// This pair is only printed; the messages below are wrapped for the separately generated
		// keys map.
		SM2KeyPair pair = app.generateKeyPair();
		System.out.println("generateKeyPair: privateKey=" + pair.getPrivateKey() + " publicKey=" + pair.getPublicKey());
		Map<String, String> keys = SM2Util.generateKeyPairByJava();
		String message = esafeMessage(keys.get("publicKey"), "1", text);
		// Runs before setPrivateKey hands the app the key this message was wrapped for; the
		// printed code and message show the outcome.
		System.out.println("decryptData: " + app.decryptData(message) + " " + app.getLastErrCode() + " " + app.getErrMsg());
		app.setPrivateKey(keys.get("privateKey"));
		for (String mode : new String[] { "0", "1" }) {
			String plain = app.decryptData(esafeMessage(keys.get("publicKey"), mode, text));
			System.out.println("decryptData alg_mode " + mode + ": " + plain + " " + app.getLastErrCode() + " " + app.getErrMsg());
		}
	}

	static void job2(String text) throws Exception {
		Map<String, String> keys = SM2Util.generateKeyPairByJava();
		IotEsafeMicroApp app = new IotEsafeMicroApp(keys.get("privateKey"), keys.get("publicKey"));
		// The payload is the text, a '|' and the local time as yyyyMMddHHmmss. The same message is
		// decrypted twice, then messages timed 2 minutes ahead and 5 minutes back, to show how the
		// app treats replays and clock skew.
		String message = iotMessage(keys.get("publicKey"), null, text + "|" + time(0));
		System.out.println("decryptData SM2: " + iot(app, app.decryptData(message)));
		System.out.println("decryptData again: " + iot(app, app.decryptData(message)));
		System.out.println("decryptData 2 min ahead: "
				+ iot(app, app.decryptData(iotMessage(keys.get("publicKey"), null, text + "|" + time(120)))));
		System.out.println("decryptData 5 min old: "
				+ iot(app, app.decryptData(iotMessage(keys.get("publicKey"), null, text + "|" + time(-300)))));
		System.out.println("encryptData: " + iot(app, app.encryptData(text)));
		System.out.println("encryptDataOneWay: " + iot(app, app.encryptDataOneWay(text)));

		KeyPairGenerator generator = KeyPairGenerator.getInstance("RSA");
		generator.initialize(2048);
		KeyPair rsa = generator.generateKeyPair();
		// The RSA app gets the PKCS#8-encoded private key as Base64 and no public key; iotMessage
		// then wraps with RSA and sets m to "0".
		IotEsafeMicroApp rsaApp = new IotEsafeMicroApp(new String(Base64.encode(rsa.getPrivate().getEncoded())), null);
		System.out.println("decryptData RSA: " + iot(rsaApp, rsaApp.decryptData(iotMessage(null, rsa, text))));
	}

	static void job3(String path) throws Exception {
		String fileBase64 = FileUtils.readBinaryFile2Base64(path);
		for (String mode : new String[] { "0", "SM4" }) {
			Map<String, String> keys = SM2Util.generateKeyPairByJava();
			IotEsafeMicroApp app = new IotEsafeMicroApp(keys.get("privateKey"), keys.get("publicKey"));
			// Each mode gets a fresh 16-byte SM4 key and SM2 pair, so the two passes share only
			// the file's Base64.
			byte[] key = random(16);
			String p = SM2Util.encrypt(Utils.hex2Byte(keys.get("publicKey")), Utils.bytes2Hex(key).getBytes());
			// n ties p to the name "file-" plus 8 random hex characters through Utils.encode.
			String n = Utils.encode(p, "file-" + Utils.bytes2Hex(random(4)));
			// Mode SM4 encrypts the Base64 text with SM4 ECB; mode "0" applies Utils.encode keyed
			// with the key's hex text instead.
			String e = "SM4".equals(mode) ? sm4Ecb(key, fileBase64) : Utils.encode(Utils.bytes2Hex(key), fileBase64);
			String plain = app.fileDecrypt(fileMessage(p, n, mode, e));
			System.out.println("fileDecrypt m=" + mode + ": " + file(app, plain, fileBase64));
			String result = app.fileEncrypt(path);
			System.out.println("fileEncrypt m=" + mode + ": " + iot(app, result == null ? null : result.length() + " chars"));
			// Any last error code other than "0000" skips the steps below, since they parse
			// result.
			if (!"0000".equals(app.getLastErrCode())) {
				continue;
			}
			// fileDecrypt2 reads n|p|i followed by fileEncrypt's m|n'|e; fileDecrypt takes one block only
			System.out.println("fileDecrypt2: " + file(app, app.fileDecrypt2(n + "|" + p + "||" + result), fileBase64));
			// Keeps everything after the second '|' of result, e.g. "a|b|c#d" gives "c#d"; a '#'
			// in it splits the cipher into blocks.
			String cipher = result.substring(result.indexOf('|', result.indexOf('|') + 1) + 1);
			String[] blocks = cipher.split("#");
			if (blocks.length == 1) {
				System.out.println("fileDecrypt: " + file(app, app.fileDecrypt(fileMessage(p, n, mode, cipher)), fileBase64));
			} else {
				// Drops the first and last 1024 characters of the Base64 text and compares the
				// rest with mDecode of blocks[1], keyed by the first hex character of the key.
				String middle = fileBase64.substring(1024, fileBase64.length() - 1024);
				System.out.println("mDecode of the middle block: "
						+ middle.equals(IotEsafeMicroApp.mDecode(Utils.bytes2Hex(key).substring(0, 1), blocks[1])));
			}
		}
	}

	/** EsafeMicroApp's message: SM2-wrapped key and IV, data SM4 (ECB for alg_mode 0, else CBC). */
	static String esafeMessage(String publicKey, String mode, String text) throws Exception {
		byte[] key = random(16);
		// Key and IV are each SM2-wrapped as their 32-character hex text, not as raw bytes.
		byte[] iv = random(16);
		JSONObject json = new JSONObject();
		json.put("key_alg", "SM2");
		json.put("encrypted_key", SM2Util.encrypt(Utils.hex2Byte(publicKey), Utils.bytes2Hex(key).getBytes()));
		json.put("encrypted_iv", SM2Util.encrypt(Utils.hex2Byte(publicKey), Utils.bytes2Hex(iv).getBytes()));
		json.put("alg", "SM4");
		json.put("alg_mode", mode);
		SM4Context ctx = new SM4Context();
		SM4 sm4 = new SM4();
		sm4.sm4_setkey_enc(ctx, key);
		byte[] data = text.getBytes(StandardCharsets.UTF_8);
		// For alg_mode "0" the IV is still sent, but it plays no part in the ECB ciphertext.
		json.put("ciphertext", Utils.bytes2Hex("0".equals(mode) ? sm4.sm4_crypt_ecb(ctx, data) : sm4.sm4_crypt_cbc(ctx, iv, data)));
		return new String(Base64.encode(json.toJSONString().getBytes()));
	}

	/** IotEsafeMicroApp's message: key wrapped by SM2 (m 1) or, with an RSA pair, by RSA (m 0); data SM4 ECB. */
	static String iotMessage(String publicKey, KeyPair rsa, String text) throws Exception {
		byte[] key = random(16);
		byte[] keyHex = Utils.bytes2Hex(key).getBytes();
		String p;
		if (rsa == null) {
			p = SM2Util.encrypt(Utils.hex2Byte(publicKey), keyHex);
		} else {
			Cipher cipher = Cipher.getInstance("RSA/ECB/PKCS1Padding");
			cipher.init(Cipher.ENCRYPT_MODE, rsa.getPublic());
			// The RSA-wrapped key is stored as hex text in p.
			p = Utils.bytes2Hex(cipher.doFinal(keyHex));
		}
		JSONObject json = new JSONObject();
		json.put("p", p);
		json.put("e", sm4Ecb(key, text));
		// n is Utils.encode of p with "key-" and 8 random hex characters, the same shape job3 uses
		// for files.
		json.put("n", Utils.encode(p, "key-" + Utils.bytes2Hex(random(4))));
		json.put("m", rsa == null ? "1" : "0");
		return new String(Base64.encode(json.toJSONString().getBytes()));
	}

	/**
	 * Same JSON field names and Base64 wrapping as iotMessage, with p, n, m and e all supplied by
	 * the caller.
	 */
	static String fileMessage(String p, String n, String mode, String e) {
		JSONObject json = new JSONObject();
		json.put("p", p);
		json.put("n", n);
		json.put("m", mode);
		json.put("e", e);
		return new String(Base64.encode(json.toJSONString().getBytes()));
	}

	static String sm4Ecb(byte[] key, String text) throws Exception {
		SM4Context ctx = new SM4Context();
		SM4 sm4 = new SM4();
		sm4.sm4_setkey_enc(ctx, key);
		return Utils.bytes2Hex(sm4.sm4_crypt_ecb(ctx, text.getBytes(StandardCharsets.UTF_8)));
	}

	static String iot(IotEsafeMicroApp app, String result) {
		return result + " " + app.getLastErrCode() + " " + app.getErrMsg();
	}

	static String file(IotEsafeMicroApp app, String plain, String fileBase64) {
		// Reports only the length of plain and whether it equals the file's Base64, not the
		// content itself.
		return iot(app, plain.length() + " chars, " + (plain.equals(fileBase64) ? "equal to" : "not") + " the file's Base64");
	}

	static String time(int seconds) {
		// seconds * 1000L is computed in long, e.g. -300 gives -300000 ms.
		return new SimpleDateFormat("yyyyMMddHHmmss").format(new Date(System.currentTimeMillis() + seconds * 1000L));
	}

	/**
	 * Draws from one shared SecureRandom for keys, IVs and name suffixes.
	 */
	static byte[] random(int length) {
		byte[] bytes = new byte[length];
		RANDOM.nextBytes(bytes);
		return bytes;
	}
}
