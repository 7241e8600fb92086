package examples;

import com.raltafen.jsdk.core.dto.BasicApiSdkInterface;
import com.raltafen.jsdk.core.dto.impl.BasicApiSdkImpl;
import com.raltafen.jsdk.core.exp.HSMException;
import com.raltafen.jsdk.core.params.ContextWithHeadLen;
import com.raltafen.jsdk.core.params.DataWithHead;
import com.raltafen.jsdk.core.params.HSMAsymKeyPair;
import com.raltafen.jsdk.core.params.HSMContext;
import com.raltafen.jsdk.core.params.HSMKeyHandle;
import com.raltafen.jsdk.core.params.HSMService;
import com.raltafen.jsdk.core.params.SmsAsymKeyUsage;
import com.raltafen.jsdk.core.params.SmsKeyUsageTypeEnum;
import com.raltafen.jsdk.core.params.SmsPreResourceEnum;
import com.raltafen.jsdk.core.params.UKLoginRespParam;
import com.raltafen.jsdk.core.params.VerifyTypeEnum;
import org.apache.commons.codec.binary.Hex;

import java.io.ByteArrayOutputStream;
import java.nio.charset.StandardCharsets;
import java.util.Arrays;

/**
 * The Basic API of the HSM SDK over JNA (com.raltafen.jsdk.core), through BasicApiSdkImpl.getInstance(),
 * against the native library that CETC30_MW_DIR names. Usage: JnaSdkExample GROUP SERVICE ITEMS...
 * <pre>
 * service SERVICE BAD_SERVICE    open/close, then a failing open and its last error
 * random  SERVICE LENGTH...      random bytes
 * digest  SERVICE PART...        SM3 of the joined parts, one-shot and in parts
 * hmac    SERVICE PART...        HMAC with a generated key, one-shot and in parts
 * sym     SERVICE PART...        encrypt/decrypt one-shot, streamed, and at offsets (V2)
 * sign    SERVICE TEXT           sign the hex SM3 of TEXT, verify, verify a changed copy, verify by imported public key
 * key     SERVICE                generate, export/import under a KEK and the preset wrap pair, preset keys, destroy
 * storage SERVICE PART...        item and file protected storage, the file also streamed with its header
 * ukey    SERVICE PIN FILE TEXT  enumerate, login, write, read, delete
 * </pre>
 */
public class JnaSdkExample {
    private static final BasicApiSdkInterface sdk = BasicApiSdkImpl.getInstance();

    public static void main(String[] args) throws Exception {
        if (args.length < 2) {
            System.err.println("usage: JnaSdkExample service|random|digest|hmac|sym|sign|key|storage|ukey SERVICE ITEMS...");
            System.exit(2);
        }
        String[] items = Arrays.copyOfRange(args, 2, args.length);
        HSMService service = sdk.SMSBA_OpenService(args[1]);
        System.out.println("open " + args[1] + ": ok");
        try {
            switch (args[0]) {
                case "service": service(items); break;
                case "random": random(service, items); break;
                case "digest": digest(service, items); break;
                case "hmac": hmac(service, items); break;
                case "sym": sym(service, items); break;
                case "sign": sign(service, items[0]); break;
                case "key": key(service); break;
                case "storage": storage(service, items); break;
                case "ukey": ukey(service, items[0], items[1], items[2]); break;
                default: throw new IllegalArgumentException("unknown group " + args[0]);
            }
        } finally {
            sdk.SMSBA_CloseService(service);
            System.out.println("close " + args[1] + ": ok");
        }
    }

    private static byte[] bytes(String s) {
        return s.getBytes(StandardCharsets.UTF_8);
    }

    private static byte[] joined(String[] parts) {
        return bytes(String.join("", parts));
    }

    private static String hex(byte[] b) {
        return Hex.encodeHexString(b);
    }

    static void service(String[] bad) {
        try {
            sdk.SMSBA_OpenService(bad[0]);
            System.out.println("open " + bad[0] + ": ok");
        } catch (HSMException e) {
            System.out.println("open " + bad[0] + ": error " + e.getErrCode() + " " + e.getErrMsg());
            System.out.println("last error: " + sdk.SMSBA_GetLastError());
        }
    }

    static void random(HSMService s, String[] lengths) {
        for (String l : lengths) {
            System.out.println("random " + l + ": " + hex(sdk.SMSBA_GenRandom(s, Integer.parseInt(l))));
        }
    }

    static void digest(HSMService s, String[] parts) {
        System.out.println("digest one-shot: " + hex(sdk.SMSBA_Digest(s, joined(parts))));
        HSMContext c = sdk.SMSBA_DigestInit(s);
        for (int i = 0; i < parts.length - 1; i++) {
            sdk.SMSBA_DigestUpdate(c, bytes(parts[i]));
        }
        System.out.println("digest in parts: " + hex(sdk.SMSBA_DigestFinal(c, bytes(parts[parts.length - 1]))));
    }

    static void hmac(HSMService s, String[] parts) {
        HSMKeyHandle k = sdk.SMSBA_GenKey(s, SmsKeyUsageTypeEnum.SMS_KEY_USAGE_MAC);
        System.out.println("hmac one-shot: " + hex(sdk.SMSBA_HMAC(k, joined(parts))));
        HSMContext c = sdk.SMSBA_HMACInit(k);
        for (String p : parts) {
            sdk.SMSBA_HMACUpdate(c, bytes(p));
        }
        System.out.println("hmac in parts: " + hex(sdk.SMSBA_HMACFinal(c, null)));
        sdk.SMSBA_DestroyHandle(k);
    }

    static void sym(HSMService s, String[] parts) throws Exception {
        HSMKeyHandle k = sdk.SMSBA_GenKey(s, SmsKeyUsageTypeEnum.SMS_KEY_USAGE_ENCRYPT);
        byte[] iv = sdk.SMSBA_GenRandom(s, 16);
        byte[] data = joined(parts);
        byte[] enc = sdk.SMSBA_SymEncrypt(k, iv, data);
        System.out.println("sym one-shot: " + hex(enc) + " -> " + new String(sdk.SMSBA_SymDecrypt(k, iv, enc), StandardCharsets.UTF_8));

        ByteArrayOutputStream streamed = new ByteArrayOutputStream();
        HSMContext c = sdk.SMSBA_SymEncryptInit(k, iv);
        for (String p : parts) {
            streamed.write(sdk.SMSBA_SymEncryptUpdate(c, bytes(p)));
        }
        streamed.write(sdk.SMSBA_SymEncryptFinal(c, null));
        System.out.println("sym streamed: " + hex(streamed.toByteArray()) + " same as one-shot: " + Arrays.equals(enc, streamed.toByteArray()));
        ByteArrayOutputStream plain = new ByteArrayOutputStream();
        c = sdk.SMSBA_SymDecryptInit(k, iv);
        byte[] all = streamed.toByteArray();
        for (int off = 0; off < all.length; off += 5) {
            plain.write(sdk.SMSBA_SymDecryptUpdate(c, Arrays.copyOfRange(all, off, Math.min(all.length, off + 5))));
        }
        plain.write(sdk.SMSBA_SymDecryptFinal(c, null));
        System.out.println("sym streamed decrypt: " + plain.toString(StandardCharsets.UTF_8));

        // V2: every part at its own offset, decrypted in reverse order
        c = sdk.SMSBA_SymEncryptInit(k, iv);
        byte[][] encParts = new byte[parts.length][];
        long[] offsets = new long[parts.length];
        long off = 0;
        for (int i = 0; i < parts.length; i++) {
            offsets[i] = off;
            encParts[i] = sdk.SMSBA_SymEncryptUpdateV2(c, off, bytes(parts[i]));
            off += bytes(parts[i]).length;
        }
        sdk.SMSBA_SymEncryptFinal(c, null);
        c = sdk.SMSBA_SymDecryptInit(k, iv);
        String[] back = new String[parts.length];
        for (int i = parts.length - 1; i >= 0; i--) {
            back[i] = new String(sdk.SMSBA_SymDecryptUpdateV2(c, offsets[i], encParts[i]), StandardCharsets.UTF_8);
        }
        sdk.SMSBA_SymDecryptFinal(c, null);
        System.out.println("sym at offsets: " + hex(encParts[parts.length - 1]) + " -> " + String.join("|", back));
        sdk.SMSBA_DestroyHandle(k);
    }

    static void sign(HSMService s, String text) {
        byte[] data = bytes(hex(sdk.SMSBA_Digest(s, bytes(text))));
        HSMAsymKeyPair pair = sdk.SMSBA_GenAsymKeyPair(s);
        byte[] sig = sdk.SMSBA_Signture(pair.getPriKeyHandle(), data);
        System.out.println("signature: " + hex(sig));
        System.out.println("verify: " + sdk.SMSBA_Verify(pair.getPubKeyHandle(), data, sig));
        byte[] changed = data.clone();
        changed[0] ^= 1;
        try {
            System.out.println("verify changed: " + sdk.SMSBA_Verify(pair.getPubKeyHandle(), changed, sig));
        } catch (HSMException e) {
            System.out.println("verify changed: error " + e.getErrCode() + " " + e.getErrMsg());
        }
        HSMKeyHandle preset = sdk.SMSBA_GetPresetkeyHandle(s, SmsPreResourceEnum.SMS_PRE_KEY_SIGN_PRIKEY);
        byte[] presetSig = sdk.SMSBA_Signture(preset, data);
        byte[] pub = sdk.SMSBA_ExportPubkey(s, SmsAsymKeyUsage.SMS_ASYM_KEY_SIGNATURE);
        System.out.println("verify by imported public key " + hex(pub) + ": "
                + sdk.SMSBA_Verify(s, pub, null, data, presetSig, VerifyTypeEnum.PUB_KEY_4_VERIFY));
        sdk.SMSBA_DestroyHandle(preset);
        sdk.SMSBA_DestroyHandle(pair.getPubKeyHandle());
        sdk.SMSBA_DestroyHandle(pair.getPriKeyHandle());
    }

    static void key(HSMService s) {
        byte[] iv = new byte[16];
        byte[] probe = bytes("key check");
        HSMKeyHandle key = sdk.SMSBA_GenKey(s, SmsKeyUsageTypeEnum.SMS_KEY_USAGE_ENCRYPT);
        HSMKeyHandle kek = sdk.SMSBA_GenKey(s, SmsKeyUsageTypeEnum.SMS_KEY_USAGE_KEK);
        byte[] wrapped = sdk.SMSBA_ExportKey(s, kek, key);
        HSMKeyHandle back = sdk.SMSBA_ImportKey(s, kek, wrapped);
        System.out.println("export under KEK: " + hex(wrapped) + ", import encrypts alike: "
                + Arrays.equals(sdk.SMSBA_SymEncrypt(key, iv, probe), sdk.SMSBA_SymEncrypt(back, iv, probe)));
        HSMKeyHandle wrapPub = sdk.SMSBA_GetPresetkeyHandle(s, SmsPreResourceEnum.SMS_PRE_KEY_WRAP_PUBKEY);
        HSMKeyHandle wrapPri = sdk.SMSBA_GetPresetkeyHandle(s, SmsPreResourceEnum.SMS_PRE_KEY_WRAP_PRIKEY);
        byte[] sm2Wrapped = sdk.SMSBA_ExportKey(s, wrapPub, key);
        HSMKeyHandle back2 = sdk.SMSBA_ImportKey(s, wrapPri, sm2Wrapped);
        System.out.println("export under wrap public key: " + sm2Wrapped.length + " bytes, import encrypts alike: "
                + Arrays.equals(sdk.SMSBA_SymEncrypt(key, iv, probe), sdk.SMSBA_SymEncrypt(back2, iv, probe)));
        for (SmsPreResourceEnum r : SmsPreResourceEnum.values()) {
            try {
                HSMKeyHandle h = sdk.SMSBA_GetPresetkeyHandle(s, r);
                System.out.println("preset " + r + ": handle");
                sdk.SMSBA_DestroyHandle(h);
            } catch (HSMException e) {
                System.out.println("preset " + r + ": error " + e.getErrCode() + " " + e.getErrMsg());
            }
        }
        for (HSMKeyHandle h : new HSMKeyHandle[] {key, kek, back, wrapPub, wrapPri, back2}) {
            sdk.SMSBA_DestroyHandle(h);
        }
        System.out.println("destroyed: " + key.getDestroyFlag());
    }

    static void storage(HSMService s, String[] parts) throws Exception {
        byte[] data = joined(parts);
        byte[] item = sdk.SMSBA_DataItemStorage_Encrypt(s, data);
        System.out.println("item: " + hex(item) + " -> " + new String(sdk.SMSBA_DataItemStorage_Decrypt(s, item), StandardCharsets.UTF_8));
        byte[] file = sdk.SMSBA_FileDataStorage_Encrypt(s, data);
        System.out.println("file: " + hex(file) + " -> " + new String(sdk.SMSBA_FileDataStorage_Decrypt(s, file), StandardCharsets.UTF_8));

        ContextWithHeadLen init = sdk.SMSBA_FileDataStorage_EncryptInit(s);
        ByteArrayOutputStream body = new ByteArrayOutputStream();
        for (int i = 0; i < parts.length - 1; i++) {
            body.write(sdk.SMSBA_FileDataStorage_EncryptUpdate(init.getContext(), bytes(parts[i])));
        }
        DataWithHead last = sdk.SMSBA_FileDataStorage_EncryptFinal(init.getContext(), bytes(parts[parts.length - 1]));
        body.write(last.getpOutData());
        ByteArrayOutputStream stored = new ByteArrayOutputStream();
        stored.write(last.getFileHeaderData());
        stored.write(body.toByteArray());
        System.out.println("file streamed: header " + init.getpFileHeaderLen() + " bytes " + hex(last.getFileHeaderData()));
        HSMContext c = sdk.SMSBA_FileDataStorage_DecryptInit(s);
        ByteArrayOutputStream plain = new ByteArrayOutputStream();
        byte[] all = stored.toByteArray();
        for (int off = 0; off < all.length; off += 7) {
            plain.write(sdk.SMSBA_FileDataStorage_DecryptUpdate(c, Arrays.copyOfRange(all, off, Math.min(all.length, off + 7))));
        }
        plain.write(sdk.SMSBA_FileDataStorage_DecryptFinal(c, null));
        System.out.println("file streamed decrypt: " + plain.toString(StandardCharsets.UTF_8)
                + ", one-shot decrypt alike: " + Arrays.equals(data, sdk.SMSBA_FileDataStorage_Decrypt(s, all)));
    }

    static void ukey(HSMService s, String pin, String file, String text) {
        String devices = sdk.SMSBA_EnumDevicesRequirePinToLoginJson(s);
        System.out.println("devices: " + devices);
        UKLoginRespParam login = sdk.SMSBA_LoginDeviceJson(s, null, pin);
        System.out.println("login: " + login.getStatus() + " " + login.getMessage() + " retry " + login.getRetryCount());
        sdk.SMSBA_WriteFileToUSBKey(s, file, bytes(text));
        System.out.println("write " + file + ": ok");
        System.out.println("read " + file + ": " + new String(sdk.SMSBA_ReadFileFromUSBKey(s, file), StandardCharsets.UTF_8));
        sdk.SMSBA_DeleteFileFromUSBKey(s, file);
        System.out.println("delete " + file + ": ok");
    }
}
