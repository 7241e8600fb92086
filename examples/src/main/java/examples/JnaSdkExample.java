/*
 * Command-line tour of an HSM SDK's Basic API. args[0] picks a group, args[1] names the service to
 * open, and the remaining arguments are the group's items. main opens the service, runs one static
 * method, and closes the service in a finally block, so it is closed even if the group fails;
 * "safe" instead uses its own API object and opens its own services. The groups share the sdk
 * instance and mostly follow one pattern: create a key, context or handle; run a one-shot call and
 * a streamed Init/Update/Final sequence over the same bytes; compare the outputs; destroy the
 * handles. Part2.result wraps calls that may fail, so an error becomes printed text instead of
 * ending the run.
 */
package examples;

import com.raltafen.jsdk.core.dto.BasicApiSdkInterface;
import com.raltafen.jsdk.core.dto.JavaSdkInterfaces;
import com.raltafen.jsdk.core.dto.impl.BasicApiSdkImpl;
import com.raltafen.jsdk.core.dto.impl.JavaSdkImpl;
import com.raltafen.jsdk.core.exp.HSMException;
import com.raltafen.jsdk.core.params.Context;
import com.raltafen.jsdk.core.params.ContextWithData;
import com.raltafen.jsdk.core.params.ContextWithHeadLen;
import com.raltafen.jsdk.core.params.DataWithFlag;
import com.raltafen.jsdk.core.params.DataWithHead;
import com.raltafen.jsdk.core.params.HSMAsymKeyPair;
import com.raltafen.jsdk.core.params.HSMContext;
import com.raltafen.jsdk.core.params.HSMKeyHandle;
import com.raltafen.jsdk.core.params.HSMService;
import com.raltafen.jsdk.core.params.HSMTContext;
import com.raltafen.jsdk.core.params.KAACallerFlagEnum;
import com.raltafen.jsdk.core.params.OldKeyFromEnum;
import com.raltafen.jsdk.core.params.SmsAsymKeyUsage;
import com.raltafen.jsdk.core.params.SmsKeyUsageTypeEnum;
import com.raltafen.jsdk.core.params.SmsPreResourceEnum;
import com.raltafen.jsdk.core.params.UKLoginRespParam;
import com.raltafen.jsdk.core.params.ValidDate;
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
 * kx        SERVICE PEER         select, derive and derive-list keys; SM2 key agreement of SERVICE and PEER
 * transform SERVICE TEXT         re-encryption under a new key (one-shot, streamed); cipher, hash and signature transforms
 * auth      SERVICE PEER TEXT    mutual authentication (SERVICE client, PEER server), then HMAC and encryption over the channel
 * p2p       SERVICE RECEIVER FILE  data in parts and FILE by path encrypted to RECEIVER's wrap certificate, opened by RECEIVER
 * cert      SERVICE [CADIR CERT...]  device certificates and their fields; CERTs of CADIR checked by chain/CRL and by OCSP
 * ldap      SERVICE URL BINDDN PASSWORD BASEDN USER  certificates named under BASEDN, USER's fetched
 * safe      SERVICE RECEIVER TEXT  the digital-safe API through JavaSdkImpl.getInstance() (services of its own)
 * </pre>
 */
public class JnaSdkExample {
    /**
     * A single instance from BasicApiSdkImpl.getInstance is taken when the class loads and used by
     * every group method.
     */
    private static final BasicApiSdkInterface sdk = BasicApiSdkImpl.getInstance();

    public static void main(String[] args) throws Exception {
        // Fewer than two arguments prints the usage and exits with status 2 before any service is
        // opened.
        if (args.length < 2) {
            System.err.println("usage: JnaSdkExample service|random|digest|hmac|sym|sign|key|storage|ukey|kx|transform|auth|p2p|cert|ldap|safe SERVICE ITEMS...");
            System.exit(2);
        }
        // items holds the group's own arguments; groups that read items[0] or items[1] need them
        // present.
        String[] items = Arrays.copyOfRange(args, 2, args.length);
        if (args[0].equals("safe")) {   // the digital-safe API opens its own services and ends by unloading the libraries
            Part2.safe(args[1], items[0], items[1]);
            return;
        }
        // This service is passed to every group method; groups that need a peer or receiver open
        // that second service themselves.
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
                case "kx": Part2.kx(service, items[0]); break;
                case "transform": Part2.transform(service, items[0]); break;
                case "auth": Part2.auth(service, items[0], items[1]); break;
                case "p2p": Part2.p2p(service, items[0], items[1]); break;
                case "cert": Part2.cert(service, items); break;
                case "ldap": Part2.ldap(service, items); break;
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
        // Joins without a separator, e.g. {"ab", "cd"} gives "abcd". UTF-8 of a joined string
        // equals the joined UTF-8 of its parts, so one-shot and in-parts runs see the same bytes.
        return bytes(String.join("", parts));
    }

    private static String hex(byte[] b) {
        return Hex.encodeHexString(b);
    }

    static void service(String[] bad) {
        try {
            // A service that opens is reported as ok. A failure prints its error code and message,
            // then what SMSBA_GetLastError reports.
            sdk.SMSBA_OpenService(bad[0]);
            System.out.println("open " + bad[0] + ": ok");
        } catch (HSMException e) {
            System.out.println("open " + bad[0] + ": error " + e.getErrCode() + " " + e.getErrMsg());
            System.out.println("last error: " + sdk.SMSBA_GetLastError());
        }
    }

    static void random(HSMService s, String[] lengths) {
        for (String l : lengths) {
            // Each length is parsed as an int; a non-numeric item throws NumberFormatException.
            System.out.println("random " + l + ": " + hex(sdk.SMSBA_GenRandom(s, Integer.parseInt(l))));
        }
    }

    static void digest(HSMService s, String[] parts) {
        System.out.println("digest one-shot: " + hex(sdk.SMSBA_Digest(s, joined(parts))));
        HSMContext c = sdk.SMSBA_DigestInit(s);
        // Every part but the last goes through Update and the last goes to Final. With a single
        // part, Final gets all the data; at least one part is needed.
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
        // All parts already went through Update, so Final gets null input.
        System.out.println("hmac in parts: " + hex(sdk.SMSBA_HMACFinal(c, null)));
        sdk.SMSBA_DestroyHandle(k);
    }

    static void sym(HSMService s, String[] parts) throws Exception {
        HSMKeyHandle k = sdk.SMSBA_GenKey(s, SmsKeyUsageTypeEnum.SMS_KEY_USAGE_ENCRYPT);
        // The same key and IV serve the one-shot, streamed and V2 runs, so their ciphertexts can
        // be compared.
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
        // Decrypts in 5-byte slices that ignore part boundaries, e.g. 23 bytes go in as slices at
        // 0, 5, 10, 15 and 20, the last one 3 bytes long.
        for (int off = 0; off < all.length; off += 5) {
            plain.write(sdk.SMSBA_SymDecryptUpdate(c, Arrays.copyOfRange(all, off, Math.min(all.length, off + 5))));
        }
        plain.write(sdk.SMSBA_SymDecryptFinal(c, null));
        System.out.println("sym streamed decrypt: " + plain.toString(StandardCharsets.UTF_8));

        // V2: every part at its own offset, decrypted in reverse order
        c = sdk.SMSBA_SymEncryptInit(k, iv);
        // offsets[i] is the total byte length of the parts before part i, e.g. parts "ab" and
        // "cde" get 0 and 2; only the last part's ciphertext is printed.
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
        // The signed data is the SM3 digest as lowercase hex text, 64 ASCII bytes for a 32-byte
        // digest, not the raw digest.
        byte[] data = bytes(hex(sdk.SMSBA_Digest(s, bytes(text))));
        HSMAsymKeyPair pair = sdk.SMSBA_GenAsymKeyPair(s);
        byte[] sig = sdk.SMSBA_Signture(pair.getPriKeyHandle(), data);
        System.out.println("signature: " + hex(sig));
        System.out.println("verify: " + sdk.SMSBA_Verify(pair.getPubKeyHandle(), data, sig));
        // Flipping the low bit of the first byte turns, e.g., '3' into '2'. The device may answer
        // false or throw, and both outcomes are printed.
        byte[] changed = data.clone();
        changed[0] ^= 1;
        try {
            System.out.println("verify changed: " + sdk.SMSBA_Verify(pair.getPubKeyHandle(), changed, sig));
        } catch (HSMException e) {
            System.out.println("verify changed: error " + e.getErrCode() + " " + e.getErrMsg());
        }
        // The preset key's signature is checked against the exported signature public key. The key
        // is passed as raw bytes with PUB_KEY_4_VERIFY rather than as a handle.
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
        // An all-zero IV and the same probe text are used for every comparison, so equal
        // ciphertexts mean equal key values.
        byte[] iv = new byte[16];
        byte[] probe = bytes("key check");
        HSMKeyHandle key = sdk.SMSBA_GenKey(s, SmsKeyUsageTypeEnum.SMS_KEY_USAGE_ENCRYPT);
        HSMKeyHandle kek = sdk.SMSBA_GenKey(s, SmsKeyUsageTypeEnum.SMS_KEY_USAGE_KEK);
        // The key makes a round trip under a symmetric KEK. Below, the same key is exported under
        // the preset wrap public key and imported again under the matching private key.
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
        // Asks for a handle to every preset resource the enum lists; a resource the device refuses
        // prints its error and the loop goes on.
        for (SmsPreResourceEnum r : SmsPreResourceEnum.values()) {
            try {
                HSMKeyHandle h = sdk.SMSBA_GetPresetkeyHandle(s, r);
                System.out.println("preset " + r + ": handle");
                sdk.SMSBA_DestroyHandle(h);
            } catch (HSMException e) {
                System.out.println("preset " + r + ": error " + e.getErrCode() + " " + e.getErrMsg());
            }
        }
        // All six handles are destroyed, including the preset wrap handles, before key's destroy
        // flag is printed.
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

        // The init call reports only the header length; the header bytes arrive with the final
        // call. stored is therefore built as the header followed by every body piece in order.
        ContextWithHeadLen init = sdk.SMSBA_FileDataStorage_EncryptInit(s);
        ByteArrayOutputStream body = new ByteArrayOutputStream();
        // All parts but the last go to Update and the last goes to Final, so at least one part is
        // needed.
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
        // Decrypts header and body together in 7-byte slices, then checks that a one-shot decrypt
        // of the same bytes gives the original data.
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
        // The device argument is null. Status, message and retry count are printed, and the file
        // steps run whatever the login reported.
        UKLoginRespParam login = sdk.SMSBA_LoginDeviceJson(s, null, pin);
        System.out.println("login: " + login.getStatus() + " " + login.getMessage() + " retry " + login.getRetryCount());
        sdk.SMSBA_WriteFileToUSBKey(s, file, bytes(text));
        System.out.println("write " + file + ": ok");
        System.out.println("read " + file + ": " + new String(sdk.SMSBA_ReadFileFromUSBKey(s, file), StandardCharsets.UTF_8));
        sdk.SMSBA_DeleteFileFromUSBKey(s, file);
        System.out.println("delete " + file + ": ok");
    }

    /** The second part's groups: key agreement, transforms, secure channel, P2P, certificates, LDAP, digital safe. */
    static class Part2 {
        /**
         * Runs c and turns the outcome into text. Byte arrays become hex and other values go
         * through String.valueOf, so null gives "null". An HSMException becomes its code and
         * message, and any other exception its toString.
         */
        private static String result(java.util.concurrent.Callable<Object> c) {
            try {
                Object o = c.call();
                return o instanceof byte[] ? hex((byte[]) o) : String.valueOf(o);
            } catch (HSMException e) {
                return "error " + e.getErrCode() + " " + e.getErrMsg();
            } catch (Exception e) {
                return "error " + e;
            }
        }

        /** a symmetric key's value, shown as ExportKey gives it under one fixed wrapping key */
        private static String value(HSMService s, HSMKeyHandle k) {
            // The wrapping key is imported afresh on every call from the same 16 bytes with a null
            // KEK, so outputs from separate calls can be compared.
            return hex(sdk.SMSBA_ExportKey(s, sdk.SMSBA_ImportKey(s, null, bytes("example wrapping")), k));
        }

        static void kx(HSMService s, String peer) {
            HSMKeyHandle k1 = sdk.SMSBA_GenKey(s, SmsKeyUsageTypeEnum.SMS_KEY_USAGE_ENCRYPT);
            HSMKeyHandle k2 = sdk.SMSBA_GenKey(s, SmsKeyUsageTypeEnum.SMS_KEY_USAGE_KEK);
            // Selecting twice with identical inputs shows whether SelectKey returns the same key
            // each time.
            System.out.println("select: " + value(s, sdk.SMSBA_SelectKey(s, SmsKeyUsageTypeEnum.SMS_KEY_USAGE_ENCRYPT, k1, k2))
                    + ", again: " + value(s, sdk.SMSBA_SelectKey(s, SmsKeyUsageTypeEnum.SMS_KEY_USAGE_ENCRYPT, k1, k2)));
            // Both derivations use the same k1, k2 and "seed"; list[0] and list[1] follow the
            // ENCRYPT and MAC usages in that order.
            HSMKeyHandle d = sdk.SMSBA_DeriveKey(s, SmsKeyUsageTypeEnum.SMS_KEY_USAGE_MAC, k1, k2, bytes("seed"));
            HSMKeyHandle[] list = sdk.SMSBA_DeriveKeyList(s, new SmsKeyUsageTypeEnum[]{SmsKeyUsageTypeEnum.SMS_KEY_USAGE_ENCRYPT,
                    SmsKeyUsageTypeEnum.SMS_KEY_USAGE_MAC}, k1, k2, bytes("seed"));
            System.out.println("derive MAC: " + value(s, d) + ", list: " + value(s, list[0]) + " " + value(s, list[1]));
            HSMService p = sdk.SMSBA_OpenService(peer);
            try {
                // Each side gets a temporary pair. Each party passes its own id, preset signing
                // private key and temporary pair, then the other party's exported signing public
                // key, its temporary public key (exported with a null KEK) and its id.
                HSMAsymKeyPair ts = sdk.SMSBA_GenAsymKeyPair(s), tp = sdk.SMSBA_GenAsymKeyPair(p);
                // idS comes from the service's hashCode and idP from the peer's name. The two
                // calls take these same values, each listing its own id first, so both sides work
                // with the same pair of ids.
                byte[] idS = bytes("id-" + s.hashCode()), idP = bytes("id-" + peer);
                HSMKeyHandle ks = sdk.SMSBA_ECCKAA(s, KAACallerFlagEnum.SMS_KAA_SPONSOR, 1, idS,
                        sdk.SMSBA_GetPresetkeyHandle(s, SmsPreResourceEnum.SMS_PRE_KEY_SIGN_PRIKEY), ts.getPriKeyHandle(), ts.getPubKeyHandle(),
                        sdk.SMSBA_ExportPubkey(p, SmsAsymKeyUsage.SMS_ASYM_KEY_SIGNATURE), sdk.SMSBA_ExportKey(p, null, tp.getPubKeyHandle()), idP);
                HSMKeyHandle kp = sdk.SMSBA_ECCKAA(p, KAACallerFlagEnum.SMS_KAA_RESPONDER, 1, idP,
                        sdk.SMSBA_GetPresetkeyHandle(p, SmsPreResourceEnum.SMS_PRE_KEY_SIGN_PRIKEY), tp.getPriKeyHandle(), tp.getPubKeyHandle(),
                        sdk.SMSBA_ExportPubkey(s, SmsAsymKeyUsage.SMS_ASYM_KEY_SIGNATURE), sdk.SMSBA_ExportKey(s, null, ts.getPubKeyHandle()), idS);
                // Both agreed keys are shown through service s; equal hex means sponsor and
                // responder ended with the same key.
                System.out.println("ECCKAA sponsor: " + value(s, ks) + ", responder: " + value(s, kp));
            } finally {
                sdk.SMSBA_CloseService(p);
            }
        }

        static void transform(HSMService s, String text) throws Exception {
            // iv1 is all zeros and iv2 is random, so the transform changes both the key and the
            // IV.
            byte[] data = bytes(text), iv1 = new byte[16], iv2 = sdk.SMSBA_GenRandom(s, 16);
            HSMKeyHandle oldK = sdk.SMSBA_GenKey(s, SmsKeyUsageTypeEnum.SMS_KEY_USAGE_ENCRYPT);
            HSMKeyHandle newK = sdk.SMSBA_GenKey(s, SmsKeyUsageTypeEnum.SMS_KEY_USAGE_ENCRYPT);
            byte[] c = sdk.SMSBA_SymEncrypt(oldK, iv1, data);
            byte[] t = sdk.SMSBA_SymTransform(oldK, iv1, newK, iv2, c);
            System.out.println("sym transform: " + hex(t) + " -> " + new String(sdk.SMSBA_SymDecrypt(newK, iv2, t), StandardCharsets.UTF_8));
            HSMContext ctx = sdk.SMSBA_SymTransformInit(oldK, iv1, newK, iv2);
            ByteArrayOutputStream st = new ByteArrayOutputStream();
            // The ciphertext is split at half its length, e.g. 32 bytes go in as 16 to Update and
            // 16 to Final.
            st.write(sdk.SMSBA_SymTransformUpdate(ctx, Arrays.copyOf(c, c.length / 2)));
            st.write(sdk.SMSBA_SymTransformFinal(ctx, Arrays.copyOfRange(c, c.length / 2, c.length)));
            System.out.println("sym transform streamed -> " + new String(sdk.SMSBA_SymDecrypt(newK, iv2, st.toByteArray()), StandardCharsets.UTF_8));
            // newK is passed as the old key although c was made under oldK; result prints whatever
            // SymTransform returns or throws.
            System.out.println("sym transform under a wrong old key: " + result(() -> sdk.SMSBA_SymTransform(newK, iv1, newK, iv2, c)));

            byte[] oldKey = sdk.SMSBA_GenRandom(s, 16);
            // The old key is a raw 16-byte value imported with no KEK. It can then be handed in
            // plain form (SMS_OLD_KEY_PLAIN) to the cipher transform together with the ciphertext
            // it made.
            byte[] oldC = sdk.SMSBA_SymEncrypt(sdk.SMSBA_ImportKey(s, null, oldKey), iv1, data);
            byte[] e = sdk.SMSBA_SymEncTransform(s, iv1, OldKeyFromEnum.SMS_OLD_KEY_PLAIN, oldKey, oldC, iv2, newK);
            System.out.println("cipher transform: " + hex(e) + " -> " + new String(sdk.SMSBA_SymDecrypt(newK, iv2, e), StandardCharsets.UTF_8));
            HSMTContext tc = sdk.SMSBA_SymEncTransform_Init(s, iv1, OldKeyFromEnum.SMS_OLD_KEY_PLAIN, oldKey, iv2, newK);
            // This streamed cipher transform has no Update step: all of oldC goes to Final.
            byte[] e2 = sdk.SMSBA_SymEncTransform_Final(tc, oldC);
            System.out.println("cipher transform streamed -> " + new String(sdk.SMSBA_SymDecrypt(newK, iv2, e2), StandardCharsets.UTF_8));

            byte[] sha = java.security.MessageDigest.getInstance("SHA-256").digest(data);
            // The SHA-256 digest is computed by the JDK and passed along with the data it came
            // from.
            System.out.println("hash transform of SHA-256 " + hex(sha) + ": " + result(() -> sdk.SMSBA_HashTransform(s, data, sha)));
            HSMTContext hc = sdk.SMSBA_HashTransform_Init(s);
            sdk.SMSBA_HashTransform_Update(hc, data);
            // The streamed hash transform ends with null input and the same SHA-256 value; SM3 of
            // the data is printed beside it.
            System.out.println("hash transform streamed: " + hex(sdk.SMSBA_HashTransform_Final(hc, null, sha)) + ", SM3: " + hex(sdk.SMSBA_Digest(s, data)));
            // d64 is the hex text of the SM3 digest, 64 bytes, which is why the streamed run below
            // splits it at 32.
            byte[] d64 = bytes(hex(sdk.SMSBA_Digest(s, data)));
            byte[] old = sdk.SMSBA_Signture(sdk.SMSBA_GetPresetkeyHandle(s, SmsPreResourceEnum.SMS_PRE_KEY_SIGN_PRIKEY), d64);
            // The preset signing key's signature is transformed, and the new one is checked with
            // the preset signing public key.
            byte[] sig = sdk.SMSBA_SignTransform(s, d64, old);
            System.out.println("sign transform: " + hex(sig) + ", verifies: "
                    + sdk.SMSBA_Verify(sdk.SMSBA_GetPresetkeyHandle(s, SmsPreResourceEnum.SMS_PRE_KEY_SIGN_PUBKEY), d64, sig));
            HSMTContext sc = sdk.SMSBA_SignTransform_Init(s);
            sdk.SMSBA_SignTransform_Update(sc, Arrays.copyOf(d64, 32));
            System.out.println("sign transform streamed: " + hex(sdk.SMSBA_SignTransform_Final(sc, Arrays.copyOfRange(d64, 32, 64), old)));
            // Flips the low bit of the first signature byte; the lambda below sees the change
            // because it reads the same array.
            old[0] ^= 1;
            System.out.println("sign transform of a changed signature: " + result(() -> sdk.SMSBA_SignTransform(s, d64, old)));
        }

        static void auth(HSMService s, String peer, String text) {
            HSMService p = sdk.SMSBA_OpenService(peer);
            try {
                // The handshake runs in a fixed order: client hello, server hello from it, client
                // finish from the server hello, server finish from the client finish, and client
                // verify of the server finish. Each step consumes the other side's last output.
                ContextWithData ch = sdk.SMSBA_Client_Auth_Hello(s);
                ContextWithData sh = sdk.SMSBA_Server_Auth_Hello(p, ch.getpData());
                byte[] cf = sdk.SMSBA_Client_Auth_Finish(ch.getPhContext(), sh.getpData());
                byte[] sf = sdk.SMSBA_Server_Auth_Finish(sh.getPhContext(), cf);
                System.out.println("hellos: " + ch.getpData().length + "/" + sh.getpData().length + " bytes, client verify: "
                        + sdk.SMSBA_Client_Auth_Verify(ch.getPhContext(), sf));
                // The client context makes the MAC and encrypts; the server context verifies and
                // decrypts, so both ends rely on the channel the handshake set up.
                byte[] mac = sdk.SMSBA_Auth_Hmac(ch.getPhContext(), bytes(text));
                System.out.println("hmac: " + hex(mac) + ", server verify: " + sdk.SMSBA_Auth_Hmac_Verify(sh.getPhContext(), bytes(text), mac));
                byte[] enc = sdk.SMSBA_Auth_Encrypt(ch.getPhContext(), bytes(text));
                System.out.println("encrypt: " + hex(enc) + " -> " + new String(sdk.SMSBA_Auth_Decrypt(sh.getPhContext(), enc), StandardCharsets.UTF_8));
                sdk.SMSBA_Auth_Destroy(ch.getPhContext());
                sdk.SMSBA_Auth_Destroy(sh.getPhContext());
                // Both contexts are destroyed, but only the client context's DoFinal flag is
                // printed.
                System.out.println("destroyed: " + ch.getPhContext().getDoFinalFlag());
            } finally {
                sdk.SMSBA_CloseService(p);
            }
        }

        static void p2p(HSMService s, String receiver, String file) throws Exception {
            HSMService r = sdk.SMSBA_OpenService(receiver);
            try {
                // The receiver's DER wrap certificate is turned into PEM; the MIME encoder breaks
                // the Base64 into 76-character lines.
                String cert = "-----BEGIN CERTIFICATE-----\n" + java.util.Base64.getMimeEncoder().encodeToString(
                        sdk.SMSBA_ExportCert(r, SmsPreResourceEnum.SMS_PRE_CERT_WRAP)) + "\n-----END CERTIFICATE-----\n";
                byte[] data = java.nio.file.Files.readAllBytes(java.nio.file.Path.of(file));
                // The init call's data is the header, and it must precede the Update and Final
                // outputs in the message the receiver opens.
                ContextWithData init = sdk.SMSBA_P2P_DataEncrypt_Init(s, cert);
                ByteArrayOutputStream all = new ByteArrayOutputStream();
                all.write(init.getpData());
                all.write(sdk.SMSBA_P2P_DataEncrypt_Update(init.getPhContext(), Arrays.copyOf(data, data.length / 2)));
                all.write(sdk.SMSBA_P2P_DataEncrypt_Final(init.getPhContext(), Arrays.copyOfRange(data, data.length / 2, data.length)));
                HSMContext d = sdk.SMSBA_P2P_DataDecrypt_Init(r);
                byte[] back = sdk.SMSBA_P2P_DataDecrypt_Final(d, all.toByteArray());
                System.out.println("data: header " + init.getpData().length + " bytes, " + all.size() + " bytes in all, opened by "
                        + receiver + ": " + Arrays.equals(data, back));
                HSMContext o = sdk.SMSBA_P2P_DataDecrypt_Init(s);
                // The sender tries to open the message it encrypted for the receiver; result
                // prints the outcome, value or error.
                System.out.println("opened by the sender: " + result(() -> sdk.SMSBA_P2P_DataDecrypt_Final(o, all.toByteArray())));

                ContextWithData fi = sdk.SMSBA_P2P_FileEncrypt_Init(s, cert, file);
                ByteArrayOutputStream enc = new ByteArrayOutputStream();
                enc.write(fi.getpData());
                DataWithFlag part;
                int chunks = 0;
                // Each Update returns the next encrypted chunk of FILE. The loop stops once a
                // chunk's last sign is nonzero, and the count includes that final chunk.
                do {
                    part = sdk.SMSBA_P2P_FileEncrypt_Update(fi.getPhContext());
                    enc.write(part.getEncData());
                    chunks++;
                } while (part.getLastSign() == 0);
                String out = file + ".back";
                HSMContext fd = sdk.SMSBA_P2P_FileDecrypt_Init(r, out);
                // Writes the plaintext to FILE.back, which is then read back and compared with the
                // original bytes.
                sdk.SMSBA_P2P_FileDecrypt_Final(fd, enc.toByteArray());
                System.out.println("file: " + chunks + " chunks, " + enc.size() + " bytes, decrypted to " + out + ": "
                        + Arrays.equals(data, java.nio.file.Files.readAllBytes(java.nio.file.Path.of(out))));
            } finally {
                sdk.SMSBA_CloseService(r);
            }
        }

        static void cert(HSMService s, String[] items) throws Exception {
            byte[] sign = sdk.SMSBA_ExportCert(s, SmsPreResourceEnum.SMS_PRE_CERT_SIGN);
            byte[] wrap = sdk.SMSBA_ExportCert(s, SmsPreResourceEnum.SMS_PRE_CERT_WRAP);
            for (byte[] c : new byte[][]{sign, wrap}) {
                ValidDate v = sdk.SMSBA_GetValidDateFromCert(s, c);
                // For the signing and the wrap certificate alike, prints the DN, serial number,
                // validity span and public key as the device reads them.
                System.out.println("certificate " + sdk.SMSBA_GetDnFromCert(s, c) + ": serial " + sdk.SMSBA_GetSnFromCert(s, c)
                        + ", " + v.getBeginTime() + " .. " + v.getEndTime() + ", key " + hex(sdk.SMSBA_GetPubKeyFromCert(s, c)));
            }
            // Checks the wrap certificate against the signing one with an empty CRL.
            System.out.println("wrap certificate issued by the signing one: " + result(() -> sdk.SMSBA_VerifyCert(s, wrap, sign, new byte[0])));
            byte[] data = bytes(hex(sdk.SMSBA_Digest(s, bytes("by certificate"))));
            byte[] sig = sdk.SMSBA_Signture(sdk.SMSBA_GetPresetkeyHandle(s, SmsPreResourceEnum.SMS_PRE_KEY_SIGN_PRIKEY), data);
            System.out.println("verify by signing certificate: " + sdk.SMSBA_Verify(s, sign, null, data, sig, VerifyTypeEnum.CERT_4_VERIFY));
            // Without a CA directory and at least one certificate name, only the device
            // certificates are checked.
            if (items.length < 2) {
                return;
            }
            java.nio.file.Path ca = java.nio.file.Path.of(items[0]);
            byte[] caCert = java.nio.file.Files.readAllBytes(ca.resolve("ca.crt"));
            java.nio.file.Path crlFile = ca.resolve("crl.pem");
            // A missing crl.pem yields an empty CRL.
            byte[] crl = java.nio.file.Files.exists(crlFile) ? java.nio.file.Files.readAllBytes(crlFile) : new byte[0];
            // The responder starts before the loop and is stopped with no delay in the finally, so
            // it does not outlive the checks.
            com.sun.net.httpserver.HttpServer http = ocspResponder(ca);
            try {
                String url = "http://127.0.0.1:" + http.getAddress().getPort() + "/";
                for (int i = 1; i < items.length; i++) {
                    byte[] c = java.nio.file.Files.readAllBytes(ca.resolve(items[i]));
                    System.out.println(items[i] + " chain/CRL: " + result(() -> sdk.SMSBA_VerifyCert(s, c, caCert, crl))
                            + ", OCSP " + url + ": " + result(() -> sdk.SMSBA_VerifyCertFromOCSP(s, url, c, caCert)));
                }
            } finally {
                http.stop(0);
            }
        }

        /** the host's part: `openssl ocsp` answers each request that a loopback HTTP server takes (CADIR: index.txt, ca.crt, ca.key) */
        private static com.sun.net.httpserver.HttpServer ocspResponder(java.nio.file.Path ca) throws Exception {
            // Port 0 picks a free loopback port and backlog 0 takes the system default. No
            // executor is set, so requests run on the thread that start creates.
            com.sun.net.httpserver.HttpServer http = com.sun.net.httpserver.HttpServer.create(
                    new java.net.InetSocketAddress(java.net.InetAddress.getLoopbackAddress(), 0), 0);
            http.createContext("/", ex -> {
                // Both temp files sit in the CA directory, which is also the process's working
                // directory, and are deleted in the finally after the exchange closes.
                java.nio.file.Path req = java.nio.file.Files.createTempFile(ca, "req", ".der"), resp = java.nio.file.Files.createTempFile(ca, "resp", ".der");
                try {
                    java.nio.file.Files.write(req, ex.getRequestBody().readAllBytes());
                    Process p = new ProcessBuilder("openssl", "ocsp", "-index", "index.txt", "-rsigner", "ca.crt", "-rkey", "ca.key",
                            "-CA", "ca.crt", "-reqin", req.toString(), "-respout", resp.toString())
                            .directory(ca.toFile()).redirectErrorStream(true).redirectOutput(ProcessBuilder.Redirect.DISCARD).start();
                    // Exit code 0 sends the response file's bytes; any other code sends an empty
                    // body.
                    byte[] body = p.waitFor() == 0 ? java.nio.file.Files.readAllBytes(resp) : new byte[0];
                    ex.getResponseHeaders().set("Content-Type", "application/ocsp-response");
                    // An empty body is answered with 500 and length -1, meaning no body; otherwise
                    // the status is 200 with the exact length.
                    ex.sendResponseHeaders(body.length > 0 ? 200 : 500, body.length > 0 ? body.length : -1);
                    ex.getResponseBody().write(body);
                } catch (InterruptedException e) {
                    // An interrupt during waitFor is set again on the thread's flag; the finally
                    // still closes the exchange and removes the files.
                    Thread.currentThread().interrupt();
                } finally {
                    ex.close();
                    java.nio.file.Files.deleteIfExists(req);
                    java.nio.file.Files.deleteIfExists(resp);
                }
            });
            http.start();
            return http;
        }

        static void ldap(HSMService s, String[] a) throws Exception {
            // a holds the LDAP URL, bind DN, password, base DN and user, in that order.
            System.out.println("certificates under " + a[3] + ": " + sdk.SMSBA_EnumCertFromLDAP(a[0], a[1], a[2], a[3]));
            // The fetched certificate's DN goes through result, so a parse failure prints as an
            // error.
            byte[] c = sdk.SMSBA_GetCertFromLDAP(a[0], a[1], a[2], a[3], a[4]);
            System.out.println(a[4] + ": " + c.length + " bytes, " + result(() -> sdk.SMSBA_GetDnFromCert(s, c)));
        }

        static void safe(String service, String receiver, String text) throws Exception {
            // Uses a separate API object with its own SMS_ calls; both services are opened through
            // it and closed in the finally.
            JavaSdkInterfaces safe = JavaSdkImpl.getInstance();
            HSMService s = safe.SMS_OpenService(service), r = safe.SMS_OpenService(receiver);
            try {
                byte[] data = bytes(text);
                byte[] c = safe.SMS_FileDataStorage_Encrypt(s, "label", data);
                System.out.println("file storage: " + hex(c) + " -> " + new String(safe.SMS_FileDataStorage_Decrypt(s, "label", c), StandardCharsets.UTF_8));
                Context ec = safe.SMS_FileDataStorage_EncryptInit(s, "label");
                ByteArrayOutputStream st = new ByteArrayOutputStream();
                // The data is split in half for encryption, while the ciphertext is split after
                // its first 30 bytes for decryption, so the two splits need not line up.
                st.write(safe.SMS_FileDataStorage_EncryptUpdate(ec, Arrays.copyOf(data, data.length / 2)));
                st.write(safe.SMS_FileDataStorage_EncryptFinal(ec, Arrays.copyOfRange(data, data.length / 2, data.length)));
                Context dc = safe.SMS_FileDataStorage_DecryptInit(s, "label");
                byte[] all = st.toByteArray();
                ByteArrayOutputStream back = new ByteArrayOutputStream();
                back.write(safe.SMS_FileDataStorage_DecryptUpdate(dc, Arrays.copyOf(all, 30)));
                back.write(safe.SMS_FileDataStorage_DecryptFinal(dc, Arrays.copyOfRange(all, 30, all.length)));
                System.out.println("file storage streamed -> " + back.toString(StandardCharsets.UTF_8)
                        + ", under another label: " + result(() -> safe.SMS_FileDataStorage_Decrypt(s, "other", all)));
                byte[] item = safe.SMS_ItemDataStorage_Encrypt(s, "item", data);
                System.out.println("item storage -> " + new String(safe.SMS_ItemDataStorage_Decrypt(s, "item", item), StandardCharsets.UTF_8));
                // The transfer is encrypted for receiver by name and opened by r; the sender's own
                // attempt goes through result.
                byte[] t = safe.SMS_FileDataTransfer_Encrypt(s, receiver, data);
                System.out.println("transfer to " + receiver + " -> " + new String(safe.SMS_FileDataTransfer_Decrypt(r, t), StandardCharsets.UTF_8)
                        + ", opened by " + service + ": " + result(() -> safe.SMS_FileDataTransfer_Decrypt(s, t)));
                Context tc = safe.SMS_FileDataTransfer_EncryptInit(s, receiver);
                // The streamed transfer adds "!" in Final, so the two decrypted pieces print as
                // the text followed by "!".
                byte[] t1 = safe.SMS_FileDataTransfer_EncryptUpdate(tc, data), t2 = safe.SMS_FileDataTransfer_EncryptFinal(tc, bytes("!"));
                Context td = safe.SMS_FileDataTransfer_DecryptInit(r);
                byte[] p1 = safe.SMS_FileDataTransfer_DecryptUpdate(td, t1), p2 = safe.SMS_FileDataTransfer_DecryptFinal(td, t2);
                System.out.println("transfer streamed -> " + new String(p1, StandardCharsets.UTF_8) + new String(p2, StandardCharsets.UTF_8));
                java.util.List<String> users = java.util.List.of(receiver, "nobody");
                // The isolation message names receiver and "nobody" under tag "tag"; r opens it,
                // and s's attempt goes through result.
                byte[] iso = safe.SMS_DataIsolation_Encrypt(s, users, "tag", data);
                System.out.println("isolation to " + users + " -> " + new String(safe.SMS_DataIsolation_Decrypt(r, iso), StandardCharsets.UTF_8)
                        + ", opened by " + service + ": " + result(() -> safe.SMS_DataIsolation_Decrypt(s, iso)));
                Context ic = safe.SMS_DataIsolation_EncryptInit(s, users, "tag");
                byte[] i1 = safe.SMS_DataIsolation_EncryptUpdate(ic, data), i2 = safe.SMS_DataIsolation_EncryptFinal(ic, bytes("!"));
                Context id = safe.SMS_DataIsolation_DecryptInit(r);
                byte[] q1 = safe.SMS_DataIsolation_DecryptUpdate(id, i1), q2 = safe.SMS_DataIsolation_DecryptFinal(id, i2);
                System.out.println("isolation streamed -> " + new String(q1, StandardCharsets.UTF_8) + new String(q2, StandardCharsets.UTF_8));
                byte[] m = safe.SMS_MsgDataTransfer_Encrypt(s, receiver, data);
                System.out.println("message -> " + new String(safe.SMS_MsgDataTransfer_Decrypt(r, receiver, m), StandardCharsets.UTF_8));
                Context g = safe.SMS_DigestInit(s);
                safe.SMS_DigestUpdate(g, Arrays.copyOf(data, data.length - 1));
                // JavaSdkImpl's final steps need a last part of at least one byte (JNA allocates no empty Memory)
                System.out.println("digest: " + hex(safe.SMS_Digest(s, data)) + ", streamed: "
                        + hex(safe.SMS_DigestFinal(g, Arrays.copyOfRange(data, data.length - 1, data.length))));
                byte[] sig = safe.SMS_WrapSign(s, data);
                Context sc = safe.SMS_WrapSignInit(s);
                safe.SMS_WrapSignUpdate(sc, data);
                // sig2 covers data followed by "!", and the streamed verify feeds those same
                // bytes; the one-shot sig covers data alone.
                byte[] sig2 = safe.SMS_WrapSignFinal(sc, bytes("!"));
                Context vc = safe.SMS_WrapVerifyInit(s, sig2);
                safe.SMS_WrapVerifyUpdate(vc, data);
                System.out.println("wrap sign: " + hex(sig) + ", verify: " + safe.SMS_WrapVerify(s, data, sig)
                        + ", streamed verify: " + safe.SMS_WrapVerifyFinal(vc, bytes("!")));
                // With one bit of sig flipped, the one-shot verify runs on a changed signature,
                // and result shows its answer or error.
                sig[0] ^= 1;
                System.out.println("verify a changed signature: " + result(() -> safe.SMS_WrapVerify(s, data, sig)));
                System.out.println("last error: " + safe.SMS_GetLastError());
            } finally {
                safe.SMS_CloseService(s);
                safe.SMS_CloseService(r);
            }
            // Reached only when no exception left the try block, since it follows the finally, and
            // only after both services are closed.
            JavaSdkImpl.removeLibs();
            System.out.println("libraries removed");
        }
    }
}
