/*
 * A loopback TCP server that answers HSM-style commands. accept() gives each connection its own
 * daemon thread. serve() reads length-prefixed frames, and handle() dispatches on the
 * two-character code to one method per command; each method reads key tokens through Frame and
 * text fields through Text, then answers with ok() or err(). Symmetric keys, SM2 keys and HMAC
 * contexts live in static maps shared by all connections and held only in memory, so keys stored
 * with WK are lost on restart and derived keys take their place. Any RuntimeException while
 * handling a request, from a short frame to a bad hex digit, gives the same 15 error.
 */
package stubs.pboc;

import java.io.ByteArrayOutputStream;
import java.io.Closeable;
import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.EOFException;
import java.io.IOException;
import java.math.BigInteger;
import java.net.InetAddress;
import java.net.ServerSocket;
import java.net.Socket;
import java.nio.charset.StandardCharsets;
import java.security.SecureRandom;
import java.util.Arrays;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

import org.bouncycastle.asn1.gm.GMNamedCurves;
import org.bouncycastle.asn1.x9.X9ECParameters;
import org.bouncycastle.crypto.BlockCipher;
import org.bouncycastle.crypto.Digest;
import org.bouncycastle.crypto.Mac;
import org.bouncycastle.crypto.digests.MD5Digest;
import org.bouncycastle.crypto.digests.SHA1Digest;
import org.bouncycastle.crypto.digests.SHA256Digest;
import org.bouncycastle.crypto.digests.SM3Digest;
import org.bouncycastle.crypto.engines.DESEngine;
import org.bouncycastle.crypto.engines.DESedeEngine;
import org.bouncycastle.crypto.engines.SM2Engine;
import org.bouncycastle.crypto.engines.SM4Engine;
import org.bouncycastle.crypto.macs.CBCBlockCipherMac;
import org.bouncycastle.crypto.macs.HMac;
import org.bouncycastle.crypto.macs.ISO9797Alg3Mac;
import org.bouncycastle.crypto.modes.CBCBlockCipher;
import org.bouncycastle.crypto.paddings.ISO7816d4Padding;
import org.bouncycastle.crypto.params.ECDomainParameters;
import org.bouncycastle.crypto.params.ECPrivateKeyParameters;
import org.bouncycastle.crypto.params.ECPublicKeyParameters;
import org.bouncycastle.crypto.params.KeyParameter;
import org.bouncycastle.crypto.params.ParametersWithIV;
import org.bouncycastle.crypto.params.ParametersWithRandom;
import org.bouncycastle.util.encoders.Hex;

/**
 * Stand-in for the TCP hardware security module that com.brineza.pboc talks to (HSMCommandIC,
 * SecSocket). Loopback only; frames are {@code u16 length + body}, the body is the 70-byte auth
 * header, then {@code u16 L1 + command}, the key token(s) whose size the command fixes, and further
 * {@code u16 L + part} sections. Answers are {@code u16 length + two hex digits of error code +
 * payload}. Keys are kept by their ids (node, app, key type, class); a key not seen before is
 * derived from its ids with SM3, so nothing needs seeding. All crypto is BouncyCastle. Assumes
 * HEAD=0, TAIL=0 and 248-byte symmetric tokens (SUPPORTAES off).
 * Usage: {@code ./run stubs.pboc.HsmStandIn <port>}.
 */
public class HsmStandIn implements Closeable {

    static final int TOKEN = 248;
    static final String OK = "00", ERR_VERIFY = "01", ERR_KCV = "10", ERR_PIN = "20", ERR_FRAME = "15";
    private static final byte[] LMK_DES = Hex.decode("0123456789ABCDEFFEDCBA9876543210");
    private static final byte[] LMK_SM4 = Hex.decode("00112233445566778899AABBCCDDEEFF");
    private static final String LMK_PIN = "7391562048173";
    private static final X9ECParameters SM2P = GMNamedCurves.getByName("sm2p256v1");
    public static final ECDomainParameters SM2_DOMAIN =
        new ECDomainParameters(SM2P.getCurve(), SM2P.getG(), SM2P.getN(), SM2P.getH());

    private static final Map<String, byte[]> SYM = new ConcurrentHashMap<>();
    private static final Map<String, BigInteger> SM2_KEYS = new ConcurrentHashMap<>();
    private static final Map<String, HMac> HMACS = new ConcurrentHashMap<>();
    private static final SecureRandom RANDOM = new SecureRandom();

    private final ServerSocket server;

    public HsmStandIn(int port) throws IOException {
        server = new ServerSocket(port, 50, InetAddress.getLoopbackAddress());
        Thread t = new Thread(this::accept, "hsm-stand-in");
        t.setDaemon(true);
        t.start();
    }

    public int port() {
        return server.getLocalPort();
    }

    @Override
    public void close() throws IOException {
        server.close();
    }

    public static void main(String[] args) throws Exception {
        HsmStandIn hsm = new HsmStandIn(Integer.parseInt(args[0]));
        System.out.println("HSM stand-in listening on 127.0.0.1:" + hsm.port());
        Thread.currentThread().join();
    }

    private void accept() {
        while (!server.isClosed()) {
            try {
                Socket s = server.accept();
                Thread t = new Thread(() -> serve(s), "hsm-link");
                t.setDaemon(true);
                t.start();
            } catch (IOException e) {
                return;
            }
        }
    }

    /** One connection: any number of requests (long links), until the client closes. */
    private void serve(Socket s) {
        try (Socket sock = s) {
            DataInputStream in = new DataInputStream(sock.getInputStream());
            DataOutputStream out = new DataOutputStream(sock.getOutputStream());
            while (true) {
                byte[] body = new byte[in.readUnsignedShort()];
                in.readFully(body);
                byte[] resp;
                try {
                    resp = handle(new Frame(body));
                } catch (RuntimeException e) {
                    resp = ERR_FRAME.getBytes();
                }
                out.writeShort(resp.length);
                out.write(resp);
                out.flush();
            }
        } catch (EOFException e) {
            // client closed the link
        } catch (IOException e) {
            // link broken
        }
    }

    /** Cursor over one request body. */
    static final class Frame {
        final byte[] b;
        int pos = 70; // auth header

        Frame(byte[] b) {
            this.b = b;
        }

        byte[] take(int n) {
            if (pos + n > b.length) {
                throw new IllegalArgumentException("short frame");
            }
            byte[] r = Arrays.copyOfRange(b, pos, pos + n);
            pos += n;
            return r;
        }

        byte[] part() {
            byte[] l = take(2);
            return take(((l[0] & 0xff) << 8) | (l[1] & 0xff));
        }

        int left() {
            return b.length - pos;
        }
    }

    /** Cursor over a text command part. */
    static final class Text {
        String s;
        int pos;

        Text(byte[] b, int from) {
            s = b == null ? "" : new String(b, StandardCharsets.ISO_8859_1);
            pos = from;
        }

        void reset(byte[] b) {
            s = new String(b, StandardCharsets.ISO_8859_1);
            pos = 0;
        }

        String next(int n) {
            String r = s.substring(pos, pos + n);
            pos += n;
            return r;
        }

        int num(int n) {
            return Integer.parseInt(next(n));
        }

        String lv() {
            return next(num(2));
        }

        String rest() {
            return s.substring(pos);
        }
    }

    private static byte[] ok(String payload) {
        return (OK + payload).getBytes(StandardCharsets.ISO_8859_1);
    }

    private static byte[] err(String code) {
        return code.getBytes();
    }

    static byte[] handle(Frame f) {
        byte[] cmd1 = f.part();
        String code = new String(cmd1, 0, Math.min(2, cmd1.length), StandardCharsets.ISO_8859_1);
        Text c = new Text(cmd1, 2);
        switch (code) {
            case "MU": return mac(c, f, false);
            case "MM": return mac(c, f, true);
            case "RW": return encryptPin(c, f);
            case "RU": return decryptPin(c, f);
            case "GM": return sm3(c);
            case "UG": return icCardMac(c, f);
            case "64": return arqc(c, f);
            case "WO": return convertData(c, f);
            case "UC": return diversify(c, f);
            case "WK": return storeOrRead(f);
            case "QM": return hmacInit(c, f);
            case "QO": return hmacUpdate(cmd1);
            case "QQ": return hmacFinal(c);
            case "QA": return clearPinBlock(c);
            case "XA":
            case "3M": return pinUnderLmk(c);
            case "DE":
            case "3E": return ibmOffset(c, f);
            case "EA": return verifyOffsetBlock(f);
            case "3A": return verifyOffsetLmk(f);
            case "UU": return sm2Encrypt(cmd1, f);
            case "3G": return genKey(c, f);
            case "A6": return importKey(f);
            case "A8": return exportKey(c, f);
            case "3I": return translatePin(c, f);
            case "B0": return pinHash(f);
            case "3O": return checkPin(f);
            case "34": return genPin(f);
            case "3S": return importKeyBySm2(c, f);
            default: return err(ERR_FRAME);
        }
    }

    // ---------------------------------------------------------------- keys

    private static String field(byte[] t, int from, int len) {
        int end = from;
        while (end < from + len && end < t.length && t[end] != 0) {
            end++;
        }
        return new String(t, from, end - from, StandardCharsets.ISO_8859_1);
    }

    /** Symmetric key named by a read token: node@1, app@22, key type name@43, class@54. */
    static byte[] symKey(byte[] token) {
        return symKey(field(token, 1, 21), field(token, 22, 21), field(token, 43, 11), field(token, 54, 4));
    }

    /** The key the stand-in holds for these ids (derived from them with SM3 when never stored). */
    public static byte[] symKey(String node, String app, String typeName, String cls) {
        return SYM.computeIfAbsent(node + "|" + app + "|" + typeName + "|" + cls,
            k -> Arrays.copyOf(sm3Bytes(k.getBytes(StandardCharsets.UTF_8)), 16));
    }

    /** SM2 private key kept for (node, app); derived from the ids when never stored. */
    public static BigInteger sm2Private(String node, String app) {
        return SM2_KEYS.computeIfAbsent(node + "|" + app,
            k -> new BigInteger(1, sm3Bytes(k.getBytes(StandardCharsets.UTF_8)))
                .mod(SM2_DOMAIN.getN().subtract(BigInteger.ONE)).add(BigInteger.ONE));
    }

    static byte[] sm2Public64(BigInteger d) {
        byte[] enc = SM2_DOMAIN.getG().multiply(d).normalize().getEncoded(false);
        return Arrays.copyOfRange(enc, 1, 65);
    }

    static byte[] sm3Bytes(byte[] data) {
        SM3Digest d = new SM3Digest();
        d.update(data, 0, data.length);
        byte[] out = new byte[32];
        d.doFinal(out, 0);
        return out;
    }

    static BlockCipher engine(byte[] key, boolean sm4) {
        return sm4 ? new SM4Engine() : key.length == 8 ? new DESEngine() : new DESedeEngine();
    }

    /** ECB when iv is null, else CBC; data must fill whole blocks. */
    static byte[] crypt(boolean enc, boolean sm4, byte[] key, byte[] iv, byte[] data) {
        BlockCipher c = engine(key, sm4);
        if (iv != null) {
            c = new CBCBlockCipher(c);
            c.init(enc, new ParametersWithIV(new KeyParameter(key), iv));
        } else {
            c.init(enc, new KeyParameter(key));
        }
        int bs = c.getBlockSize();
        if (data.length % bs != 0) {
            throw new IllegalArgumentException("data not block aligned");
        }
        byte[] out = new byte[data.length];
        for (int i = 0; i < data.length; i += bs) {
            c.processBlock(data, i, out, i);
        }
        return out;
    }

    /** Key check value: the zero block encrypted, 16 hex digits for DES, 32 for SM4. */
    public static String kcv(byte[] key, boolean sm4) {
        return hex(crypt(true, sm4, key, null, new byte[sm4 ? 16 : 8]));
    }

    static String hex(byte[] b) {
        return Hex.toHexString(b).toUpperCase();
    }

    /** Key under the stand-in LMK: scheme letter (S = SM4; Z/X/Y = single/double/triple DES) + hex. */
    static String toLmk(byte[] key, boolean sm4) {
        String scheme = sm4 ? "S" : key.length == 8 ? "Z" : key.length == 16 ? "X" : "Y";
        return scheme + hex(crypt(true, sm4, sm4 ? LMK_SM4 : LMK_DES, null, key));
    }

    static byte[] fromLmk(String keyByLmk) {
        String hex = keyByLmk.length() == 16 ? keyByLmk : keyByLmk.substring(1);
        boolean sm4 = keyByLmk.startsWith("S");
        return crypt(false, sm4, sm4 ? LMK_SM4 : LMK_DES, null, Hex.decode(hex));
    }

    static boolean isSm4(String algChar) {
        return !algChar.equals("1");
    }

    // ---------------------------------------------------------------- MAC

    private static byte[] mac(Text c, Frame f, boolean sm4) {
        String blk = c.next(1);
        c.next(1);
        String mode = c.next(1);
        byte[] key = symKey(f.take(TOKEN));
        Text p = new Text(f.part(), 0);
        boolean last = sm4 ? blk.equals("0") || blk.equals("3") : blk.equals("2");
        boolean hasIv = !sm4 || blk.equals("2") || blk.equals("3");
        byte[] iv = hasIv ? Hex.decode(p.next(sm4 ? 32 : 16)) : new byte[16];
        int len = p.num(4);
        byte[] data = Hex.decode(p.next(len * 2));
        int bs = sm4 ? 16 : 8;
        if (last) {
            data = Arrays.copyOf(data, (data.length + bs - 1) / bs * bs); // zero padding
        }
        if (data.length == 0) {
            data = new byte[bs];
        }
        byte[] out;
        if (sm4 || mode.equals("0")) {
            out = crypt(true, sm4, key, iv, data);
        } else {
            // X9.19: single DES CBC with the left key, last block finished with 3DES
            byte[] left = Arrays.copyOf(key, 8);
            out = crypt(true, false, left, iv, data);
            if (last && key.length > 8) {
                byte[] lastBlock = Arrays.copyOfRange(out, out.length - 8, out.length);
                byte[] right = Arrays.copyOfRange(key, 8, 16);
                out = crypt(true, false, left, null, crypt(false, false, right, null, lastBlock));
            }
        }
        return ok(hex(Arrays.copyOfRange(out, out.length - bs, out.length)));
    }

    // ---------------------------------------------------------------- PIN

    private static String pan12(String acc) {
        return acc.length() >= 13 ? acc.substring(acc.length() - 13, acc.length() - 1) : acc;
    }

    /** ISO 9564 format 0 (DES, 8 bytes) or its 16-byte form for SM4, in clear. */
    static byte[] clearBlock(String pin, String pan12, boolean sm4) {
        int n = sm4 ? 32 : 16;
        StringBuilder pf = new StringBuilder("0").append(Integer.toHexString(pin.length()).toUpperCase()).append(pin);
        while (pf.length() < n) {
            pf.append('F');
        }
        StringBuilder af = new StringBuilder();
        while (af.length() < n - 12) {
            af.append('0');
        }
        af.append(pan12);
        byte[] a = Hex.decode(pf.toString());
        byte[] b = Hex.decode(af.toString());
        for (int i = 0; i < a.length; i++) {
            a[i] ^= b[i];
        }
        return a;
    }

    /** PIN from a clear block, or null if the block is malformed. */
    static String pinOf(byte[] clear, String pan12) {
        StringBuilder af = new StringBuilder();
        while (af.length() < clear.length * 2 - 12) {
            af.append('0');
        }
        String field = hex(xor(clear, Hex.decode(af.append(pan12).toString())));
        int len = Character.digit(field.charAt(1), 16);
        if (field.charAt(0) != '0' || len < 4 || len > 12) {
            return null;
        }
        String pin = field.substring(2, 2 + len);
        if (!pin.matches("[0-9]+") || !field.substring(2 + len).matches("F*")) {
            return null;
        }
        return pin;
    }

    static byte[] xor(byte[] a, byte[] b) {
        byte[] r = a.clone();
        for (int i = 0; i < r.length; i++) {
            r[i] ^= b[i];
        }
        return r;
    }

    static String encBlock(byte[] zpk, boolean sm4, String pin, String pan12) {
        return hex(crypt(true, sm4, zpk, null, clearBlock(pin, pan12, sm4)));
    }

    static String decBlock(byte[] zpk, boolean sm4, String block, String pan12) {
        return pinOf(crypt(false, sm4, zpk, null, Hex.decode(block)), pan12);
    }

    private static byte[] encryptPin(Text c, Frame f) {
        boolean sm4 = isSm4(c.next(1));
        byte[] zpk = symKey(f.take(TOKEN));
        Text p = new Text(f.part(), 1);
        String pin = p.next(p.num(2));
        return ok(encBlock(zpk, sm4, pin, pan12(p.rest())));
    }

    private static byte[] decryptPin(Text c, Frame f) {
        boolean sm4 = isSm4(c.next(1));
        byte[] zpk = symKey(f.take(TOKEN));
        Text p = new Text(f.part(), 1);
        String pin = decBlock(zpk, sm4, p.next(sm4 ? 32 : 16), pan12(p.rest()));
        return pin == null ? err(ERR_PIN) : ok(String.format("%02d", pin.length()) + pin);
    }

    private static byte[] clearPinBlock(Text c) {
        String flag = c.next(1);
        String pan = pan12(c.lv());
        String in = c.lv();
        if (flag.equals("0")) {
            return ok(hex(clearBlock(in, pan, false)));
        }
        String pin = pinOf(Hex.decode(in), pan);
        return pin == null ? err(ERR_PIN) : ok(pin);
    }

    private static byte[] translatePin(Text c, Frame f) {
        boolean inSm4 = isSm4(c.next(1));
        boolean outSm4 = isSm4(c.next(1));
        byte[] inKey = symKey(f.take(TOKEN));
        f.take(2);
        byte[] outKey = symKey(f.take(TOKEN));
        Text p = new Text(f.part(), 0);
        p.next(1);
        String outFmt = p.next(1);
        String block = p.next(inSm4 ? 32 : 16);
        String pin = decBlock(inKey, inSm4, block, pan12(p.lv()));
        if (pin == null) {
            return err(ERR_PIN);
        }
        String out = encBlock(outKey, outSm4, pin, pan12(p.lv()));
        return ok(String.format("%02d", out.length() / 2) + out + "0" + outFmt);
    }

    /** ZPK token, then "format block lv(account)": the clear PIN (null if malformed); p is left after it. */
    private static String pinIn(Frame f, Text p) {
        byte[] zpk = symKey(f.take(TOKEN));
        p.reset(f.part());
        boolean sm4 = p.next(1).equals("0");
        return decBlock(zpk, sm4, p.next(sm4 ? 32 : 16), pan12(p.lv()));
    }

    private static byte[] pinHash(Frame f) {
        Text p = new Text(null, 0);
        String pin = pinIn(f, p);
        if (pin == null) {
            return err(ERR_PIN);
        }
        String flag = p.next(1);
        Digest d = flag.equals("1") ? new SHA1Digest() : flag.equals("2") ? new MD5Digest()
            : flag.equals("3") ? new SM3Digest() : new SHA256Digest();
        byte[] in = concat(pin.getBytes(), Hex.decode(p.rest()));
        d.update(in, 0, in.length);
        byte[] out = new byte[d.getDigestSize()];
        d.doFinal(out, 0);
        return concat(OK.getBytes(), out);
    }

    private static byte[] checkPin(Frame f) {
        Text p = new Text(null, 0);
        String pin = pinIn(f, p);
        if (pin == null) {
            return err(ERR_PIN);
        }
        boolean weak = p.lv().contains(pin) || p.lv().contains(pin) || p.lv().contains(pin);
        return ok(weak ? "1" : "0");
    }

    private static byte[] genPin(Frame f) {
        byte[] zpk = symKey(f.take(TOKEN));
        Text p = new Text(f.part(), 0);
        boolean sm4 = p.next(1).equals("0");
        int len = p.num(2);
        StringBuilder pin = new StringBuilder();
        for (int i = 0; i < len; i++) {
            pin.append(RANDOM.nextInt(10));
        }
        return ok(encBlock(zpk, sm4, pin.toString(), pan12(p.rest())));
    }

    /** A PIN under the LMK: each digit shifted by the LMK PIN digits, 'F' padding kept (13 chars). */
    private static byte[] pinUnderLmk(Text c) {
        String pin = c.next(13);
        StringBuilder out = new StringBuilder();
        for (int i = 0; i < 13; i++) {
            char ch = pin.charAt(i);
            out.append(ch == 'F' ? 'F' : (char) ('0' + (ch - '0' + LMK_PIN.charAt(i) - '0') % 10));
        }
        return ok(out.toString());
    }

    static String pinFromLmk(String lmkPin) {
        StringBuilder pin = new StringBuilder();
        for (int i = 0; i < lmkPin.length() && lmkPin.charAt(i) != 'F'; i++) {
            pin.append((char) ('0' + (lmkPin.charAt(i) - '0' + 10 - (LMK_PIN.charAt(i) - '0')) % 10));
        }
        return pin.toString();
    }

    /** IBM 3624 natural PIN: validation data ('N' = last 5 of the 12 account digits) under the PVK, decimalised. */
    static String naturalPin(byte[] pvk, boolean sm4, String acc12, String decTab, String valData, int len) {
        String vd = valData.replace("N", acc12.substring(7));
        byte[] in = Arrays.copyOf(Hex.decode(vd), sm4 ? 16 : 8);
        String h = hex(crypt(true, sm4, pvk, null, in));
        StringBuilder nat = new StringBuilder();
        for (int i = 0; i < len; i++) {
            nat.append(decTab.charAt(Character.digit(h.charAt(i), 16)));
        }
        return nat.toString();
    }

    private static String offsetOf(String pin, String nat) {
        StringBuilder off = new StringBuilder();
        for (int i = 0; i < pin.length(); i++) {
            off.append((pin.charAt(i) - nat.charAt(i) + 10) % 10);
        }
        while (off.length() < 12) {
            off.append('F');
        }
        return off.toString();
    }

    private static byte[] ibmOffset(Text c, Frame f) {
        boolean sm4 = c.s.startsWith("3E");
        byte[] pvk = symKey(f.take(TOKEN));
        Text p = new Text(f.part(), 0);
        String pin = pinFromLmk(p.next(p.s.length() - 43));
        p.next(3);
        String acc = p.next(12);
        String nat = naturalPin(pvk, sm4, acc, p.next(16), p.next(12), pin.length());
        return ok(offsetOf(pin, nat));
    }

    private static byte[] verifyOffsetBlock(Frame f) {
        byte[] zpk = symKey(f.take(TOKEN));
        f.take(2);
        byte[] pvk = symKey(f.take(TOKEN));
        Text p = new Text(f.part(), 2);
        String block = p.next(16);
        p.next(4);
        String acc = p.next(12);
        String pin = decBlock(zpk, false, block, acc);
        if (pin == null) {
            return err(ERR_PIN);
        }
        return verifyOffset(pvk, false, pin, acc, p);
    }

    private static byte[] verifyOffsetLmk(Frame f) {
        byte[] token = f.take(TOKEN);
        boolean sm4 = field(token, 54, 4).equals("SM4");
        Text p = new Text(f.part(), 0);
        String pin = pinFromLmk(p.next(p.s.length() - 55));
        p.next(3);
        return verifyOffset(symKey(token), sm4, pin, p.next(12), p);
    }

    private static byte[] verifyOffset(byte[] pvk, boolean sm4, String pin, String acc, Text p) {
        String nat = naturalPin(pvk, sm4, acc, p.next(16), p.next(12), pin.length());
        return offsetOf(pin, nat).equals(p.next(12)) ? ok("") : err(ERR_VERIFY);
    }

    // ---------------------------------------------------------------- EMV / PBOC

    /** Card key (option A): DES ZL = E(Y), ZR = E(Y xor FF..); SM4 E(Y || ~Y). */
    static byte[] diversifyKey(byte[] key, boolean sm4, byte[] y) {
        byte[] ny = xor(y, filled(8, (byte) 0xFF));
        if (sm4) {
            return crypt(true, true, key, null, concat(y, ny));
        }
        return concat(crypt(true, false, key, null, y), crypt(true, false, key, null, ny));
    }

    /** Session key from the ATC: R = 6 zero bytes + ATC, encrypted as R and R xor 0000..FFFF. */
    static byte[] sessionKey(byte[] udk, boolean sm4, byte[] atc) {
        byte[] r = concat(new byte[6], atc);
        return diversifyKey(udk, sm4, r);
    }

    static byte[] cardMac(byte[] key, boolean sm4, byte[] data) {
        Mac m = sm4 ? new CBCBlockCipherMac(new SM4Engine(), 64, new ISO7816d4Padding())
            : new ISO9797Alg3Mac(new DESEngine(), new ISO7816d4Padding());
        m.init(new KeyParameter(key));
        m.update(data, 0, data.length);
        byte[] out = new byte[8];
        m.doFinal(out, 0);
        return out;
    }

    /** The session (card type 1) or card key (other types) for a PAN and ATC. */
    public static byte[] cardKey(byte[] mdk, boolean sm4, String cardType, String pan, String atc) {
        byte[] udk = diversifyKey(mdk, sm4, Hex.decode(pan));
        return cardType.equals("1") ? sessionKey(udk, sm4, Hex.decode(atc)) : udk;
    }

    private static byte[] icCardMac(Text c, Frame f) {
        boolean sm4 = isSm4(c.next(1));
        String type = c.next(1);
        byte[] mdk = symKey(f.take(TOKEN));
        Text p = new Text(f.part(), 0);
        byte[] sk = cardKey(mdk, sm4, type, p.next(16), p.next(4));
        return ok(hex(cardMac(sk, sm4, Hex.decode(p.next(p.num(4) * 2)))));
    }

    private static byte[] arqc(Text c, Frame f) {
        String type = c.next(1);
        String mode = c.next(1);
        byte[] mdk = symKey(f.take(TOKEN));
        Text p = new Text(f.part(), 0);
        byte[] sk = cardKey(mdk, true, type, p.next(16), p.next(4));
        String arqc = p.next(16);
        byte[] data = Hex.decode(p.next(p.num(4) * 2));
        if (!hex(cardMac(sk, true, data)).equalsIgnoreCase(arqc)) {
            return err(ERR_VERIFY);
        }
        if (!mode.equals("1")) {
            return ok("");
        }
        byte[] in = Arrays.copyOf(xor(Hex.decode(arqc), Arrays.copyOf(Hex.decode(p.next(4)), 8)), 16);
        return ok(hex(Arrays.copyOf(crypt(true, true, sk, null, in), 8)));
    }

    private static byte[] diversify(Text c, Frame f) {
        boolean sm4 = isSm4(c.next(1));
        byte[] mdk = symKey(f.take(TOKEN));
        Text p2 = new Text(f.part(), 0);
        byte[] key = diversifyBy(mdk, sm4, p2);
        byte[] pro = diversifyBy(symKey(f.take(TOKEN)), sm4, new Text(f.part(), 0));
        return ok(String.format("%02d", key.length) + hex(crypt(true, sm4, pro, null, key)) + kcv(key, sm4));
    }

    private static byte[] diversifyBy(byte[] key, boolean sm4, Text p) {
        int n = p.num(1);
        if (n > 0) {
            p.next(1);
        }
        for (int i = 0; i < n; i++) {
            key = diversifyKey(key, sm4, Hex.decode(p.next(16)));
        }
        return key;
    }

    private static byte[] convertData(Text c, Frame f) {
        boolean decSm4 = isSm4(c.next(1));
        byte[] decKey = symKey(f.take(TOKEN));
        Text p2 = new Text(f.part(), 0);
        byte[] decIv = p2.next(1).equals("1") ? Hex.decode(p2.next(decSm4 ? 32 : 16)) : null;
        boolean encSm4 = isSm4(p2.next(1));
        byte[] encKey = symKey(f.take(TOKEN));
        Text p3 = new Text(f.part(), 0);
        byte[] encIv = p3.next(1).equals("1") ? Hex.decode(p3.next(encSm4 ? 32 : 16)) : null;
        byte[] data = Hex.decode(p3.next(p3.num(4) * 2));
        byte[] out = crypt(true, encSm4, encKey, encIv, crypt(false, decSm4, decKey, decIv, data));
        return ok(String.format("%04d", out.length) + hex(out));
    }

    // ---------------------------------------------------------------- key management

    private static byte[] storeOrRead(Frame f) {
        byte[] t = f.take(f.left());
        String node = field(t, 1, 21), app = field(t, 22, 21);
        if (t.length == 53) {
            return concat(OK.getBytes(), sm2Public64(sm2Private(node, app)));
        }
        if (t.length == 3572) {
            BigInteger d = new BigInteger(field(t, 672, 64), 16);
            if (!Arrays.equals(sm2Public64(d), Hex.decode(field(t, 72, 128)))) {
                return err(ERR_KCV);
            }
            SM2_KEYS.put(node + "|" + app, d);
            return ok("");
        }
        String cls = field(t, 54, 4);
        byte[] key = fromLmk(field(t, 58, 50));
        String given = field(t, 108, 33);
        String kcv = kcv(key, cls.equals("SM4"));
        if (!kcv.startsWith(given.toUpperCase()) && !given.toUpperCase().startsWith(kcv)) {
            return err(ERR_KCV);
        }
        SYM.put(node + "|" + app + "|" + field(t, 43, 11) + "|" + cls, key);
        return ok("");
    }

    private static byte[] genKey(Text c, Frame f) {
        boolean sm4 = isSm4(c.next(1));
        int len = c.num(1);
        byte[] zmk = symKey(f.take(TOKEN));
        byte[] key = new byte[sm4 ? 16 : 8 * len];
        RANDOM.nextBytes(key);
        String lmk = toLmk(key, sm4);
        return ok(lmk + lmk.charAt(0) + hex(crypt(true, sm4, zmk, null, key)) + kcv(key, sm4));
    }

    private static byte[] importKey(Frame f) {
        byte[] token = f.take(TOKEN);
        boolean sm4 = field(token, 54, 4).equals("SM4");
        Text p = new Text(f.part(), 1);
        String s = p.rest();
        int kcvLen = sm4 ? 32 : 16;
        byte[] key = crypt(false, sm4, symKey(token), null, Hex.decode(s.substring(0, s.length() - kcvLen)));
        String kcv = kcv(key, sm4);
        if (!kcv.equalsIgnoreCase(s.substring(s.length() - kcvLen))) {
            return err(ERR_KCV);
        }
        return ok(toLmk(key, sm4) + kcv);
    }

    private static byte[] exportKey(Text c, Frame f) {
        boolean sm4 = isSm4(c.next(1));
        c.next(3);
        String scheme = c.next(1);
        byte[] key = symKey(f.take(TOKEN));
        f.take(2);
        byte[] zmk = symKey(f.take(TOKEN));
        return ok(scheme + hex(crypt(true, sm4, zmk, null, key)) + kcv(key, sm4));
    }

    // ---------------------------------------------------------------- SM3, HMAC, SM2

    private static byte[] sm3(Text c) {
        c.next(2);
        String s = c.rest();
        for (int k = 1; k <= 4 && k < s.length(); k++) {
            if (Integer.parseInt(s.substring(0, k)) == s.length() - k) {
                return ok("32" + hex(sm3Bytes(s.substring(k).getBytes(StandardCharsets.ISO_8859_1))));
            }
        }
        return err(ERR_FRAME);
    }

    /** QM: "01" HMAC-SHA1, "02" HMAC-MD5 (the hash table of Concrete_XU); key by token or under LMK. */
    private static byte[] hmacInit(Text c, Frame f) {
        String alg = c.next(2);
        c.next(3);
        byte[] key = c.pos < c.s.length() ? fromLmk(c.rest()) : symKey(f.take(TOKEN));
        HMac h = new HMac(alg.equals("01") ? new SHA1Digest() : new MD5Digest());
        h.init(new KeyParameter(key));
        return hmacContext(h);
    }

    /** QO: one block; the reply carries the context that the next block or QQ takes. */
    private static byte[] hmacUpdate(byte[] cmd1) {
        Text c = new Text(cmd1, 2);
        HMac h = HMACS.remove(c.next(c.num(4) * 2).toUpperCase());
        if (h == null) {
            return err(ERR_FRAME);
        }
        c.next(4);
        h.update(cmd1, c.pos, cmd1.length - c.pos);
        return hmacContext(h);
    }

    /** Keeps h under a new random 16-byte context and answers with it. */
    private static byte[] hmacContext(HMac h) {
        byte[] ctx = new byte[16];
        RANDOM.nextBytes(ctx);
        HMACS.put(hex(ctx), h);
        return ok("0016" + hex(ctx));
    }

    private static byte[] hmacFinal(Text c) {
        HMac h = HMACS.remove(c.next(c.num(4) * 2).toUpperCase());
        if (h == null) {
            return err(ERR_FRAME);
        }
        byte[] out = new byte[h.getMacSize()];
        h.doFinal(out, 0);
        return ok(String.format("%04d", out.length) + hex(out));
    }

    static byte[] sm2(boolean enc, byte[] data, BigInteger d, byte[] pk64) {
        SM2Engine e = new SM2Engine(SM2Engine.Mode.C1C3C2);
        if (enc) {
            ECPublicKeyParameters pub = new ECPublicKeyParameters(
                SM2_DOMAIN.getCurve().decodePoint(concat(new byte[] {4}, pk64)), SM2_DOMAIN);
            e.init(true, new ParametersWithRandom(pub, RANDOM));
        } else {
            e.init(false, new ECPrivateKeyParameters(d, SM2_DOMAIN));
        }
        try {
            return e.processBlock(data, 0, data.length);
        } catch (Exception ex) {
            throw new IllegalArgumentException(ex);
        }
    }

    /** UU: C1C3C2 ciphertext (C1 with its 04 prefix) under a stored or an external public key. */
    private static byte[] sm2Encrypt(byte[] cmd1, Frame f) {
        byte[] pk;
        byte[] rest;
        if (cmd1.length > 4) {
            pk = Arrays.copyOfRange(cmd1, 4, 68);
            rest = Arrays.copyOfRange(cmd1, 68, cmd1.length);
        } else {
            byte[] t = f.take(53);
            pk = sm2Public64(sm2Private(field(t, 1, 21), field(t, 22, 21)));
            rest = f.part();
        }
        int len = Integer.parseInt(new String(rest, 0, 4, StandardCharsets.ISO_8859_1));
        byte[] out = sm2(true, Arrays.copyOfRange(rest, 4, 4 + len), null, pk);
        return concat(ok(String.format("%04d", out.length)), out);
    }

    /** 3S: SM2-decrypt a key, check its KCV if asked, answer it under the LMK. */
    private static byte[] importKeyBySm2(Text c, Frame f) {
        String scheme = c.next(1);
        boolean sm4 = scheme.equals("S");
        byte[] t = f.take(53);
        byte[] p = f.part();
        int len = Integer.parseInt(new String(p, 0, 4, StandardCharsets.ISO_8859_1));
        byte[] key = sm2(false, Arrays.copyOfRange(p, 4, 4 + len), sm2Private(field(t, 1, 21), field(t, 22, 21)), null);
        String kcv = kcv(key, sm4);
        Text rest = new Text(p, 4 + len);
        if (rest.next(1).equals("1") && !kcv.equalsIgnoreCase(rest.rest())) {
            return err(ERR_KCV);
        }
        return ok(scheme + toLmk(key, sm4).substring(1) + kcv);
    }

    static byte[] concat(byte[] a, byte[] b) {
        ByteArrayOutputStream o = new ByteArrayOutputStream();
        o.write(a, 0, a.length);
        o.write(b, 0, b.length);
        return o.toByteArray();
    }

    static byte[] filled(int n, byte v) {
        byte[] r = new byte[n];
        Arrays.fill(r, v);
        return r;
    }
}
