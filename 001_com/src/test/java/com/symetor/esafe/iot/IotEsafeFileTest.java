/*
 * Round-trips file content through IotEsafeMicroApp's file methods for a 700-byte and a 5000-byte
 * file. The sender side is built by hand: p is an SM2-wrapped hex key, n comes from Utils.encode
 * keyed by p, and e is the file's Base64 encoded under the key; fileDecrypt must give back that
 * same Base64. The output of fileEncrypt is then fed to fileDecrypt2 and, block by block, to
 * fileDecrypt or mDecode.
 */
package com.symetor.esafe.iot;

import static org.junit.jupiter.api.Assertions.assertEquals;

import java.nio.file.Files;
import java.nio.file.Path;
import java.util.Map;
import java.util.Random;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

import com.alibaba.fastjson.JSONObject;
import com.symetor.esafe.crypto.gm.SM2Util;
import com.symetor.esafe.crypto.util.Base64;
import com.symetor.esafe.crypto.util.FileUtils;
import com.symetor.esafe.crypto.util.Utils;

class IotEsafeFileTest {
	@Test
	void fileEncryptRoundTripsThroughFileDecryptAndFileDecrypt2(@TempDir Path dir) throws Exception {
		Map<String, String> keys = SM2Util.generateKeyPairByJava();
		String keyHex = "00112233445566778899aabbccddeeff";
		// The same p and n serve both file sizes; only e and the file change per round.
		String p = SM2Util.encrypt(Utils.hex2Byte(keys.get("publicKey")), keyHex.getBytes());
		String n = Utils.encode(p, "file-1");
		for (int size : new int[] { 700, 5000 }) {
			byte[] content = new byte[size];
			// Seeding with the size keeps each file's bytes fixed across runs.
			new Random(size).nextBytes(content);
			Path file = Files.write(dir.resolve(size + ".bin"), content);
			String fileBase64 = FileUtils.readBinaryFile2Base64(file.toString());
			JSONObject json = new JSONObject();
			json.put("p", p);
			json.put("n", n);
			json.put("m", "0");
			json.put("e", Utils.encode(keyHex, fileBase64));
			IotEsafeMicroApp app = new IotEsafeMicroApp(keys.get("privateKey"), keys.get("publicKey"));
			assertEquals(fileBase64, app.fileDecrypt(new String(Base64.encode(json.toJSONString().getBytes()))));

			String result = app.fileEncrypt(file.toString());
			assertEquals("0000", app.getLastErrCode());
			// fileDecrypt2 reads n|p|i, then fileEncrypt's m|id|e; a large file's e is head#middle#tail
			assertEquals(fileBase64, app.fileDecrypt2(n + "|" + p + "||" + result));
			String[] blocks = result.split("\\|")[2].split("#");
			// Worked numbers: 700 bytes give 936 Base64 characters and one block, while 5000 bytes
			// give 6668 characters and three blocks.
			assertEquals(size > 1024 ? 3 : 1, blocks.length);
			if (blocks.length == 1) {
				json.put("e", blocks[0]);
				// A single block is a plain e value, so it opens through fileDecrypt inside the
				// envelope built above.
				assertEquals(fileBase64, app.fileDecrypt(new String(Base64.encode(json.toJSONString().getBytes()))));
			} else {
				// Only the middle block is checked: with m "0", mDecode must yield the Base64
				// between the first and the last 1024 characters, here 6668 − 2048 = 4620
				// characters.
				assertEquals(fileBase64.substring(1024, fileBase64.length() - 1024), IotEsafeMicroApp.mDecode("0", blocks[1]));
			}
		}
		// Empty input decodes to an empty string rather than failing.
		assertEquals("", IotEsafeMicroApp.mDecode("0", ""));
	}
}
