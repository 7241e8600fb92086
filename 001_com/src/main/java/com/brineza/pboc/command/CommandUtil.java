/*
 * Builds fixed-layout byte tokens that name a key for read or write operations, and adds input
 * checks and data conversion helpers. Each token starts with a read or write flag from
 * ShareVar.KeyOptFlag, then a 21-byte node ID field and a 21-byte app ID field, each cut to 20
 * bytes, then key type and class fields; the write variants also carry the key material. The check
 * methods throw on null input, a wrong length or an out-of-range character. The SM2 helpers widen
 * 32-byte coordinates to 64 bytes so that ECCPublicKeyImpl can DER-encode them as a
 * SubjectPublicKeyInfo. Every method is static, and the only static fields are final identifiers
 * and masks, so calls share no mutable state.
 */
package com.brineza.pboc.command;

import com.brineza.pboc.entity.SM2RefPublicKey;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.math.BigInteger;
import java.nio.ByteBuffer;
import java.security.PublicKey;
import java.security.interfaces.ECPublicKey;
import java.security.spec.ECFieldF2m;
import java.security.spec.ECParameterSpec;
import java.security.spec.ECPoint;
import java.security.spec.EllipticCurve;

import org.bouncycastle.asn1.ASN1ObjectIdentifier;
import org.bouncycastle.asn1.DEROutputStream;
import org.bouncycastle.asn1.x509.AlgorithmIdentifier;
import org.bouncycastle.asn1.x509.SubjectPublicKeyInfo;

public class CommandUtil {

    /**
     * Written as the parameters of the AlgorithmIdentifier in ECCPublicKeyImpl.getEncoded.
     */
    private static final ASN1ObjectIdentifier ecCurveID =
        new ASN1ObjectIdentifier("1.2.156.10197.1.301");

    /**
     * Written as the algorithm OID of the AlgorithmIdentifier in ECCPublicKeyImpl.getEncoded.
     */
    private static final ASN1ObjectIdentifier ecEncryption =
        new ASN1ObjectIdentifier("1.2.840.10045.2.1");

    /**
     * High-nibble and low-nibble masks used by byte2Int.
     */
    private static final int CONSTANT_FO = 0xf0;
    private static final int CONSTANT_0F = 0x0f;

    /**
     * Byte i of the result comes from the right shift in the loop, so index 0 holds the low byte:
     * 0x01020304 becomes {0x04, 0x03, 0x02, 0x01}.
     */
    public static byte[] int2bytes(int num) {
        byte[] b = new byte[4]; // int 4个字节
        for (int i = 0; i < 4; i++) {
            // 低字节存于下标 0
            b[3 - i] = (byte) (num >>> (24 - i * 8));
        }
        return b;
    }

    /**
     * Converts each string with the platform default charset and hands off to the byte-array
     * overload, which lays out the token.
     */
    public static byte[] readKeyToken(String appId, String nodeId,
        String keyType, String classId) {
        return readKeyToken(appId.getBytes(), nodeId.getBytes(),
            keyType.getBytes(), classId.getBytes());
    }

    /**
     * Layout of the 54-byte token: flag at 0, node ID at 1, app ID at 22, class ID at 43, 4-byte
     * key type at 47, the length flag 0x31 at 51 and the character '1' at 52. Byte 53 stays zero.
     */
    public static byte[] readAsymKeyTokenEx(String ClassID, String keyType,
        String nodeApp, String nodeID) {
        // 取端公钥结构,TOKEN
        int asmyTokenSize = 54;
        byte[] token = new byte[asmyTokenSize];

        byte[] nodeid = nodeID.getBytes();
        byte[] appid = nodeApp.getBytes();
        byte[] classid = ClassID.getBytes();
        byte[] keytypevalue = keyType.getBytes();

        // 密钥TOKEN
        // 读写密钥标识
        int offset = 0;
        token[offset++] = ShareVar.KeyOptFlag.KEYREAD;
        // IDs longer than 20 bytes are truncated. Shorter IDs leave the rest of the field zero,
        // because a new array is zero-filled.
        int nodeidLen = nodeid.length < 20 ? nodeid.length : 20;
        // 节点ID
        System.arraycopy(nodeid, 0, token, offset, nodeidLen);
        // The field is one byte wider than the longest ID it can hold, so there is always at least
        // one zero byte after the ID.
        offset += 21;
        // 应用ID 20 BYTES
        int appidLen = appid.length < 20 ? appid.length : 20;
        System.arraycopy(appid, 0, token, offset, appidLen);
        offset += 21;
        // 密钥类别标识，区别导出的密钥类别
        System.arraycopy(classid, 0, token, offset, classid.length);
        offset += 4;
        // 密钥类型
        byte[] keytypebyte = new byte[4];
        // The key type is copied into a zeroed 4-byte buffer, so "SM2" is stored as three
        // characters and a zero. A key type longer than 4 bytes makes arraycopy throw
        // IndexOutOfBoundsException.
        System.arraycopy(keytypevalue, 0, keytypebyte, 0, keytypevalue.length);
        System.arraycopy(keytypebyte, 0, token, offset, keytypebyte.length);
        offset += 4;
        // 密钥长度标识
        token[offset++] = 0x31;
        // This writes one ASCII '1' right after the 0x31 flag.
        System.arraycopy("1".getBytes(), 0, token, offset, 1);
        return token;
    }

    /**
     * Layout of the token, where K is HSMCommandIC.getKeySize(): flag at 0, node ID at 1, app ID
     * at 22, the 10-byte key type name at 43 in an 11-byte field, class ID at 54, then two skips
     * of K+38 bytes each. The length flag 0x31 therefore lands at 134+2K, the same offset
     * writeKeyToken uses.
     */
    protected static byte[] readKeyToken(byte[] appId, byte[] nodeId,
        byte[] keyType, byte[] classId) {

        byte[] token = new byte[HSMCommandIC.getTokenSize()];

        // 密钥TOKEN
        // 读写密钥标识
        int offset = 0;
        token[offset++] = ShareVar.KeyOptFlag.KEYREAD;
        // 节点ID
        int nodeidLen = nodeId.length < 20 ? nodeId.length : 20;
        System.arraycopy(nodeId, 0, token, offset, nodeidLen);
        offset += 21;
        // 应用ID 20 BYTES
        int appidLen = appId.length < 20 ? appId.length : 20;
        System.arraycopy(appId, 0, token, offset, appidLen);
        offset += 21;
        // 密钥类型:10
        byte[] keytypebyte = getKeyTypeStr(new String(keyType));
        System.arraycopy(keytypebyte, 0, token, offset, keytypebyte.length);
        offset += 11;
        // 密钥类别标识，区别导出的密钥类别
        System.arraycopy(classId, 0, token, offset, classId.length);
        offset += 4;
        // 密钥值
        offset = offset + HSMCommandIC.getKeySize() + 32 + 3 + 3;
        // 密钥长度标识
        offset = offset + HSMCommandIC.getKeySize() + 32 + 3 + 3;
        // After this flag, offset is only advanced and nothing more is written, so every later
        // byte stays zero.
        token[offset++] = 0x31;

        // 生效时间
        offset++;
        // 终止时间
        offset = offset + 4;
        // 激活时间
        offset = offset + 4;
        // 使用日期
        offset = offset + 4;
        return token;
    }

    /*
     * 组装写入对称密钥的 TOKEN：节点ID、应用ID、密钥类型、类别标识、密钥值、KCV、密钥长度
     */
    protected static byte[] writeKeyToken(byte[] appId, byte[] nodeId,
        byte[] keyType, byte[] classId, byte[] keylen, byte[] key,
        byte[] checkValue, byte keystatus) {
        // Layout, where K is HSMCommandIC.getKeySize(): the first 58 bytes match readKeyToken with
        // the write flag, then the key at 58 in a K+1 field, the KCV (at most 32 bytes) at 59+K in
        // a 33-byte field, and keylen at 92+K in a 4-byte field. Skipping K+38 more bytes puts the
        // 0x31 length flag at 134+2K.
        byte[] token = new byte[HSMCommandIC.getTokenSize()];
        int offset = 0;
        token[offset++] = ShareVar.KeyOptFlag.KEYWRITE;
        // 节点ID
        int nodeidLen = nodeId.length < 20 ? nodeId.length : 20;
        System.arraycopy(nodeId, 0, token, offset, nodeidLen);
        offset += 21;
        // 应用ID 20 BYTES
        int appidLen = appId.length < 20 ? appId.length : 20;
        System.arraycopy(appId, 0, token, offset, appidLen);
        offset += 21;
        // 密钥类型:10 密钥的类型,
        byte[] keytypebyte = getKeyTypeStr(new String(keyType));
        System.arraycopy(keytypebyte, 0, token, offset, keytypebyte.length);
        offset += 11;
        // 增加写入 classID 字段的值
        System.arraycopy(classId, 0, token, offset, classId.length);
        offset += 4;

        // 密钥值,IK/KCV
        System.arraycopy(key, 0, token, offset, key.length);
        // The key is copied at its full length, but the field only advances by K+1 bytes, so a key
        // longer than that is overwritten by the KCV.
        offset = offset + HSMCommandIC.getKeySize() + 1;
        // KCV
        int checkValueLen = checkValue.length < 32 ? checkValue.length : 32;
        System.arraycopy(checkValue, 0, token, offset, checkValueLen);
        offset += 33;

        // 密钥长度值,01-单倍长,02-双倍长.
        System.arraycopy(keylen, 0, token, offset, keylen.length);
        offset = offset + 4;

        // This skip brings the length flag to the same offset that readKeyToken uses.
        offset = offset + HSMCommandIC.getKeySize() + 32 + 3 + 3;

        // 密钥长度标识,1,为单倍长密钥,2,为双倍长密钥
        token[offset++] = 0x31;
        // 生效时间
        offset++;
        // 终止时间
        offset = offset + 4;
        // 激活时间
        offset = offset + 4;
        // 使用日期
        offset = offset + 4;
        return token;
    }

    /**
     * Layout of the 3572-byte token: write flag at 0, node ID at 1, app ID at 22, key type at 43
     * in an 8-byte field, the ASCII "11" at 51 in a 13-byte field, then an 8-byte block at 64. The
     * public key goes at 72 in a 600-byte field and the private key goes at 672.
     */
    protected static byte[] writeAsymKeyToken(byte[] appId, byte[] nodeId,
        byte[] keyType, byte[] publicKey, byte[] privateKey) {

        byte[] token = new byte[3572];

        // 密钥TOKEN
        // 读写密钥标识
        int offset = 0;
        token[offset++] = ShareVar.KeyOptFlag.KEYWRITE;
        // 节点ID
        int nodeidLen = nodeId.length < 20 ? nodeId.length : 20;
        System.arraycopy(nodeId, 0, token, offset, nodeidLen);
        offset += 21;
        // 应用ID 20 BYTES
        int appidLen = appId.length < 20 ? appId.length : 20;
        System.arraycopy(appId, 0, token, offset, appidLen);
        offset += 21;
        // 密钥类型
        System.arraycopy(keyType, 0, token, offset, keyType.length);
        // The key type is copied at its full length, so it must fit in 8 bytes or it runs into the
        // class field.
        offset = offset + 8; // RFU

        byte[] classid = "11".getBytes(); // RFU
        System.arraycopy(classid, 0, token, offset, classid.length);
        offset = offset + 13;

        // The check decodes keyType with the default charset, so only the exact bytes of "SM2"
        // choose this branch.
        if ("SM2".equals(new String(keyType))) {
            // Only for SM2 is the block filled, with bytes 00 01 00 00 00 00 00 00. For any other
            // type the 8 bytes stay zero.
            byte[] keyLen = hexString2Bytes("0001000000000000");
            System.arraycopy(keyLen, 0, token, offset, keyLen.length);
            offset = offset + keyLen.length;
        } else {
            offset = offset + 8; // RFU
        }

        // 公钥
        System.arraycopy(publicKey, 0, token, offset, publicKey.length);
        // The private key starts at a fixed offset of 672 whatever the public key's length, so a
        // public key longer than 600 bytes is partly overwritten.
        offset += 512 + 88;

        // 私钥
        System.arraycopy(privateKey, 0, token, offset, privateKey.length);

        return token;
    }

    /**
     * Maps a one-character type code ("2" to "9", "A" to "E") to an ASCII name placed at the start
     * of a zero-filled 10-byte array. An unknown code gives "NULL", and a null code throws
     * NullPointerException.
     */
    public static byte[] getKeyTypeStr(String keytype) {
        byte[] keytypestr = new byte[10];
        String source = "NULL";
        // ZMK
        if (keytype.equals("2")) {
            source = "ZMK";
            // MAK
        } else if (keytype.equals("3")) {
            source = "MAK";
            // PIK
        } else if (keytype.equals("4")) {
            source = "PIK";
            // CVK
        } else if (keytype.equals("5")) {
            source = "CVK";
            // PVK/PVV
        } else if (keytype.equals("6")) {
            source = "PVK";
            // VISAPIN
        } else if (keytype.equals("7")) {
            source = "VIPK";
            // DPMAK
        } else if (keytype.equals("8")) {
            source = "DPMAK";
            // WWK
        } else if (keytype.equals("9")) {
            source = "WWK";
            // ZEK
        } else if (keytype.equals("A")) {
            source = "ZEK";
            // MDKAC
        } else if (keytype.equals("B")) {
            source = "MDKAC";
            // MKENC
        } else if (keytype.equals("C")) {
            source = "MKENC";
            // MKMAC
        } else if (keytype.equals("D")) {
            source = "MKMAC";
            // KMC
        } else if (keytype.equals("E")) {
            source = "KMC";
        }
        // source.length() counts characters, which match bytes here because every name is ASCII
        // and no longer than 5 characters.
        System.arraycopy(source.getBytes(), 0, keytypestr, 0, source.length());
        return keytypestr;
    }

    /**
     * Maps the same type codes as getKeyTypeStr to a 3-character ASCII code; unknown codes give
     * "FFF". Several types share a code: "3", "8" and "D" all give "008", and "A" to "C" and "E"
     * all give "00A".
     */
    public static byte[] getKeyTypeCode(String keytype) {
        byte[] keytypestr = new byte[3];
        String source = "FFF";
        // MAK
        if (keytype.equals("3")) {
            source = "008";
            // ZMK
        } else if (keytype.equals("2")) {
            source = "000";
            // PIK
        } else if (keytype.equals("4")) {
            source = "001";
            // CVK
        } else if (keytype.equals("5")) {
            source = "402";
            // PVK/PVV
        } else if (keytype.equals("6")) {
            source = "002";
            // VISAPIN
        } else if (keytype.equals("7")) {
            source = "006";
            // DPMAK
        } else if (keytype.equals("8")) {
            source = "008";
            // WWK
        } else if (keytype.equals("9")) {
            source = "006";
            // ZEK
        } else if (keytype.equals("A")) {
            source = "00A";
            // MDKAC
        } else if (keytype.equals("B")) {
            source = "00A";
            // MKENC
        } else if (keytype.equals("C")) {
            source = "00A";
            // MKMAC
        } else if (keytype.equals("D")) {
            source = "008";
            // KMC
        } else if (keytype.equals("E")) {
            source = "00A";
        }
        System.arraycopy(source.getBytes(), 0, keytypestr, 0, source.length());
        return keytypestr;
    }

    /**
     * Picks a one-letter key scheme. An algFlag of "2" gives "S" whatever the key. Otherwise a
     * 16-character key gives "Z", and any other key uses its first character if it is X, U, Y, T,
     * Z or S, or "X" if not. For example, a 33-character key starting with "Y" gives "Y".
     */
    public static byte[] getKeyScheme(String algFlag, String key) {
        if (algFlag.equals("2")) {
            return "S".getBytes();
        }
        // This test comes before substring, so a 16-character key is never checked for a leading
        // letter. An empty key reaches substring and throws StringIndexOutOfBoundsException.
        if (key.length() == 16) {
            return "Z".getBytes();
        } else {
            // X 是单倍长加密 / 单倍长MAC 时的标识 Y 是双倍长加密 / 双倍长MAC 时的标识 U 是三倍长加密 / 三倍长 MAC
            // 的标识
            String keyHead = key.substring(0, 1);
            // The letter "Z" can be returned either from this list or from the 16-character test
            // above.
            if (keyHead.equals("X") || keyHead.equals("U")
                || keyHead.equals("Y") || keyHead.equals("T")
                || keyHead.equals("Z") || keyHead.equals("S")) {
                return keyHead.getBytes();
            } else {
                return "X".getBytes();
            }
        }
    }

    /**
     * Checks that digit is made of ASCII '0'..'9' and is within the length range. Each failure
     * throws a checked Exception whose message starts with desc.
     */
    public static void CheckDigit(String desc, String digit, int minlen,
        int maxlen) throws Exception {
        int i = 0;
        int len = 0;

        if (digit == null)
            throw new Exception(desc + " \u05b5\ufffd\ufffd\ufffd\ufffd\u03aa\ufffd\ufffd");

        byte[] data = digit.getBytes();

        // When minlen equals maxlen, the fixed length stands in for the real byte count, so the
        // range test compares that length with itself and the loop scans exactly minlen bytes.
        if (minlen == maxlen)
            len = minlen;
        else
            len = data.length;

        if (minlen > len || maxlen < len)
            throw new Exception(desc + " \u05b5\ufffd\ufffd\ufffd\ufffd\u0221\u05b5\ufffd\ufffd\u03a7\u03aa " + minlen + "~" + maxlen);

        // 0x30..0x39 are the ASCII digits '0' to '9'.
        for (i = 0; i < len; i++) {
            if (data[i] > 0x39 || data[i] < 0x30)
                throw new Exception(desc + " \u03aa\ufffd\u01f7\ufffd\ufffd\ufffd\u05b5\ufffd\u05b7\ufffd" + digit);
        }
    }

    /**
     * Fixed-length variant: the length is checked on characters, then each of the first len bytes
     * must be an ASCII digit.
     */
    public static void CheckDigit(String desc, String digit, int len)
        throws Exception {
        int i = 0;

        if (digit == null)
            throw new Exception(desc + " \u05b5\ufffd\ufffd\ufffd\ufffd\u03aa\ufffd\ufffd");

        // The length is compared on characters, while the loop below reads bytes; the two agree
        // only for single-byte characters.
        if (len != digit.length())
            throw new Exception(desc + " \u05b5\ufffd\ufffd\ufffd\ufffd\u04e6\u03aa" + len);

        byte[] data = digit.getBytes();

        for (i = 0; i < len; i++) {
            if (data[i] > 0x39 || data[i] < 0x30)
                throw new Exception(desc + " \u03aa\ufffd\u01f7\ufffd\ufffd\ufffd\u05b5\ufffd\u05b7\ufffd \ufffd\ufffd" + digit);
        }
    }

    /**
     * Checks a hex string of exactly len characters. Upper-casing first lets 'a'..'f' pass the
     * same range test as 'A'..'F'.
     */
    public static void CheckHexStrLen(String desc, String digit, int len)
        throws Exception {
        int i = 0;

        if (digit == null)
            throw new Exception(desc + " \u05b5\ufffd\ufffd\ufffd\ufffd\u03aa\ufffd\ufffd");

        if (len != digit.length())
            throw new Exception(desc + " \u05b5\ufffd\ufffd\ufffd\ufffd\u04e6\u03aa" + len);

        // Every byte must fall in 0x30..0x46, the ASCII range from '0' to 'F'.
        byte[] data = digit.toUpperCase().getBytes();

        for (i = 0; i < len; i++) {
            if (data[i] > 0x46 || data[i] < 0x30)
                throw new Exception(desc + " \u03aa\ufffd\u01f7\ufffd16\ufffd\ufffd\ufffd\ufffd\ufffd\u05b7\ufffd \ufffd\ufffd" + digit);
        }
    }

    /**
     * Range-length variant of the hex check: the length must be between len and maxLen, and every
     * byte of the string is scanned.
     */
    public static void CheckHexStrLen(String desc, String digit, int len,
        int maxLen) throws Exception {
        int i = 0;

        if (digit == null)
            throw new Exception(desc + " \u05b5\ufffd\ufffd\ufffd\ufffd\u03aa\ufffd\ufffd");

        if (digit.length() < len || digit.length() > maxLen)
            throw new Exception(desc + " \u05b5\ufffd\ufffd\ufffd\ufffd\u0221\u05b5\ufffd\ufffd\u03a7\u03aa " + len + "~" + maxLen);

        int dataLen = digit.length();
        byte[] data = digit.toUpperCase().getBytes();

        for (i = 0; i < dataLen; i++) {
            if (data[i] > 0x46 || data[i] < 0x30)
                throw new Exception(desc + " \u03aa\ufffd\u01f7\ufffd16\ufffd\ufffd\ufffd\ufffd\ufffd\u05b7\ufffd \ufffd\ufffd" + digit);
        }
    }

    /**
     * Checks only for null and for a character length between len and maxLen, with no content
     * check.
     */
    public static void CheckStrLen(String desc, String digit, int len,
        int maxLen) throws Exception {
        if (digit == null)
            throw new Exception(desc + " \u05b5\ufffd\ufffd\ufffd\ufffd\u03aa\ufffd\ufffd");

        if (digit.length() < len || digit.length() > maxLen)
            throw new Exception(desc + " \u05b5\ufffd\ufffd\ufffd\ufffd\u0221\u05b5\ufffd\ufffd\u03a7\u03aa " + len + "~" + maxLen);
    }

    /**
     * Unlike the other checks this one throws the unchecked IllegalArgumentException, so callers
     * need no throws clause. An empty string is rejected as well as null.
     */
    public static void CheckHexStr(String desc, String digit) {
        int i = 0;

        if (digit == null || digit.length() == 0)
            throw new IllegalArgumentException(desc + " \u05b5\ufffd\ufffd\ufffd\ufffd\u03aa\ufffd\ufffd");

        byte[] data = digit.toUpperCase().getBytes();

        for (i = 0; i < data.length; i++) {
            if (data[i] > 0x46 || data[i] < 0x30)
                throw new IllegalArgumentException(desc + " \u03aa\ufffd\u01f7\ufffd16\ufffd\ufffd\ufffd\ufffd\ufffd\u05b7\ufffd \ufffd\ufffd" + digit);
        }
    }

    /**
     * Turns a length multiple into a four-digit decimal string: "2" gives "0128", "3" gives
     * "0192", and anything else, including "1", gives "0064". A null argument throws
     * NullPointerException.
     */
    public static String getKenLen(String keylen) {
        String keyLenStr = "0064";
        // 1,单长度密钥
        if (keylen.equals("2")) {
            // 2,双长度密钥
            keyLenStr = "0128";
        } else if (keylen.equals("3")) {
            // 3,三长度密钥
            keyLenStr = "0192";
        }
        return keyLenStr;
    }

    /**
     * Returns "0" only when the PIN has at least two different digits and is not an arithmetic
     * sequence; it returns "1" otherwise, and also when either argument is null. For example,
     * "111111" and "123456" give "1", while "135792" gives "0".
     */
    public static String CheckWeakPIN(byte[] bPINLen, byte[] bPIN) {
        int i = 0;

        // PIN 中有不相同的数据
        int hasDiffDigit = 0;

        // PIN 中数据是否为等差数列
        int isArithProgression = 1;

        if ((bPIN == null) || (bPINLen == null))
            return "1";

        // The length comes from two ASCII digits, so {'0','6'} gives 6. The PIN must hold at least
        // that many bytes, and at least two, because bPIN[1] is always read.
        int pinlen = ((bPINLen[0] - '0') * 10) + (bPINLen[1] - '0');

        // The digits are compared as raw bytes, so ASCII PINs work without being converted.
        int firstDigit = bPIN[0];

        // 检测全部相同
        for (i = 1; i < pinlen; i++) {
            if (firstDigit != bPIN[i]) {
                hasDiffDigit = 1;
                break;
            }
        }

        // 检查是否为 等差
        int firstDifference = bPIN[1] - bPIN[0];

        // Every step must equal the first step. "246810" fails at 8 to '1', but "8642" has a
        // constant step of -2 and so counts as a progression.
        for (i = 1; i < pinlen - 1; i++) {
            if (bPIN[i + 1] - bPIN[i] != firstDifference) {
                isArithProgression = 0;
                break;
            }
        }

        // A PIN with all digits the same also has a constant step of zero, but it was already
        // marked by hasDiffDigit staying 0.
        if ((hasDiffDigit == 1) && (isArithProgression == 0)) {
            return "0";
        } else {
            return "1";
        }
    }

    /**
     * Joins two hex characters into one value from 0 to 255, high nibble first. The masks keep
     * each char2Hex result in its own nibble before the OR.
     */
    public static int byte2Int(byte[] bytes) {
        int digit =
            (DataConvert.char2Hex(bytes[0]) << 4) & CONSTANT_FO
                | DataConvert.char2Hex(bytes[1]) & CONSTANT_0F;
        return digit;
    }

    /**
     * Produces two lowercase hex characters per byte, so the output is twice the input length; an
     * empty array gives "".
     */
    public static String binary2hex(byte[] data) {
        StringBuffer sb = new StringBuffer();
        for (int i = 0; i < data.length; i++) {
            sb.append(byte2hex(data[i]));
        }
        return sb.toString();
    }

    /**
     * >> binds tighter than &, so the sign-extended shift is masked to one nibble and negative
     * bytes work: (byte)0xA5 gives "a5".
     */
    public static String byte2hex(byte b) {
        final String HEX = "0123456789abcdef";
        return "" + HEX.charAt((0xf & b >> 4))
            + HEX.charAt((b & 0xf));
    }

    /**
     * Left-pads source with len minus its length copies of fillStr, so paddingLeft("7", "0", 3)
     * gives "007". A source already len characters or longer is returned unchanged. A null or
     * empty source gives len copies of fillStr, and a fillStr longer than one character makes the
     * result longer than len.
     */
    public static String paddingLeft(String source, String fillStr, int len) {
        StringBuffer sb = new StringBuffer();
        if (null != source && 0 != source.length()) {
            if (source.length() >= len) {
                sb.append(source);
            } else {
                for (int i = 0; i < len - source.length(); i++)
                    sb.append(fillStr);

                sb.append(source);
            }
        } else {
            for (int i = 0; i < len; i++) {
                sb.append(fillStr);
            }
        }

        return sb.toString();
    }

    /**
     * The 55-byte token puts the key type at 43 and the class ID at 47, the opposite order from
     * readAsymKeyToken. The 0x31 flag goes at 51, byte 52 stays zero, and the caller's keyHeadLen
     * and keyFormat go at 53 and 54.
     */
    public static byte[] readAsymKeyToken2(String ClassID, String keyType,
        String nodeApp, String nodeID, byte keyHeadLen, byte keyFormat) {
        // 取端公钥结构,TOKEN
        int asmyTokenSize = 55;
        byte[] token = new byte[asmyTokenSize];

        byte[] nodeId = nodeID.getBytes();
        byte[] appId = nodeApp.getBytes();
        byte[] classid = ClassID.getBytes();
        byte[] keyTypeValue = keyType.getBytes();

        // 密钥TOKEN
        // 读写密钥标识
        int offset = 0;
        // A read flag, unlike the write tokens built by writeKeyToken and writeAsymKeyToken.
        token[offset++] = ShareVar.KeyOptFlag.KEYREAD;
        int nodeidLen = nodeId.length < 20 ? nodeId.length : 20;
        // 节点ID
        System.arraycopy(nodeId, 0, token, offset, nodeidLen);
        offset += 21;
        // 应用ID 20 BYTES
        int appidLen = appId.length < 20 ? appId.length : 20;
        System.arraycopy(appId, 0, token, offset, appidLen);
        offset += 21;
        // 密钥类型
        byte[] keyTypeByte = new byte[4];
        // A key type longer than 4 bytes makes this copy throw IndexOutOfBoundsException.
        System.arraycopy(keyTypeValue, 0, keyTypeByte, 0, keyTypeValue.length);

        System.arraycopy(keyTypeByte, 0, token, offset, keyTypeByte.length);
        offset += 4;
        // 密钥类别标识，区别导出的密钥类别
        System.arraycopy(classid, 0, token, offset, classid.length);
        offset += 4;
        // 密钥长度标识 1,为256位密钥,2,为512位密钥
        token[offset++] = 0x31;

        // 跳过一个字节
        offset++;
        // These last two bytes come straight from the caller.
        token[offset++] = keyHeadLen;
        token[offset++] = keyFormat;
        return token;
    }

    /**
     * @param ClassID 密钥类标识
     * @param keyType 密钥类型
     * @param nodeApp 应用id
     * @param nodeID 节点id
     * @return 读取非对称密钥的 TOKEN
     */
    public static byte[] readAsymKeyToken(String ClassID, String keyType,
        String nodeApp, String nodeID) {
        // 取端公钥结构,TOKEN
        int asmyTokenSize = 53;
        // The 53-byte layout matches readAsymKeyTokenEx up to the 0x31 flag at 51, but without the
        // trailing '1'; byte 52 stays zero.
        byte[] token = new byte[asmyTokenSize];

        byte[] nodeId = nodeID.getBytes();
        byte[] appId = nodeApp.getBytes();
        byte[] classId = ClassID.getBytes();
        byte[] keytypevalue = keyType.getBytes();

        // 密钥TOKEN
        // 读写密钥标识 1
        int offset = 0;
        token[offset++] = ShareVar.KeyOptFlag.KEYREAD;

        // 节点ID 21
        int nodeidLen = nodeId.length < 20 ? nodeId.length : 20;
        
        System.arraycopy(nodeId, 0, token, offset, nodeidLen);
        offset += 21;

        // 应用ID 20 BYTES 21
        int appidLen = appId.length < 20 ? appId.length : 20;
        System.arraycopy(appId, 0, token, offset, appidLen);
        offset += 21;

        // 密钥类别标识，区别导出的密钥类别 (4)
        System.arraycopy(classId, 0, token, offset, classId.length);
        offset += 4;

        // 密钥类型 (4)
        byte[] keyTypeByte = new byte[4];
        System.arraycopy(keytypevalue, 0, keyTypeByte, 0, keytypevalue.length);
        System.arraycopy(keyTypeByte, 0, token, offset, keyTypeByte.length);

        offset += 4;
        // The token is printed to standard output before and after the length flag is set.
        System.out.println("token=[" + new String(token) + "]");
        // 密钥长度标识 1,为256位密钥,2,为512位密钥
        token[offset++] = 0x31;
        System.out.println("token=[" + new String(token) + "]");
        return token;
    }

    /**
     * Same layout as readAsymKeyToken up to the 0x31 flag at 51, in a 55-byte array whose bytes 52
     * to 54 stay zero.
     */
    public static byte[] readAsymKeyTokenEX(String ClassID, String keyType,
        String nodeApp, String nodeID) {
        // 取端公钥结构,TOKEN
        int asmyTokenSize = 55;
        byte[] token = new byte[asmyTokenSize];

        byte[] nodeId = nodeID.getBytes();
        byte[] appId = nodeApp.getBytes();
        byte[] classId = ClassID.getBytes();
        byte[] keytypevalue = keyType.getBytes();

        // 密钥TOKEN
        // 读写密钥标识
        int offset = 0;
        token[offset++] = ShareVar.KeyOptFlag.KEYREAD;
        int nodeidLen = nodeId.length < 20 ? nodeId.length : 20;
        // 节点ID
        System.arraycopy(nodeId, 0, token, offset, nodeidLen);
        offset += 21;
        // 应用ID 20 BYTES
        int appidLen = appId.length < 20 ? appId.length : 20;
        System.arraycopy(appId, 0, token, offset, appidLen);
        offset += 21;
        // 密钥类别标识，区别导出的密钥类别
        System.arraycopy(classId, 0, token, offset, classId.length);
        offset += 4;
        // 密钥类型
        byte[] keyTypeByte = new byte[4];
        System.arraycopy(keytypevalue, 0, keyTypeByte, 0, keytypevalue.length);
        System.arraycopy(keyTypeByte, 0, token, offset, keyTypeByte.length);
        offset += 4;
        // 密钥长度标识
        token[offset++] = 0x31;
        return token;
    }

    /**
     * Converts a hex string to bytes two characters at a time, so "0A1F" gives {0x0A, 0x1F}. An
     * odd final character is ignored because the length is halved with integer division.
     */
    public static byte[] hexString2Bytes(String src) {
        // The characters are turned into bytes with the default charset, which gives one byte per
        // hex digit only for ASCII input.
        byte[] ret = new byte[src.length() / 2];
        byte[] tmp = src.getBytes();
        for (int i = 0; i < ret.length; i++) {
            ret[i] = uniteBytes(tmp[i * 2], tmp[i * 2 + 1]);
        }
        return ret;
    }

    /**
     * Byte.decode reads each character as a "0x"-prefixed hex digit of either case. A non-hex
     * character throws NumberFormatException.
     */
    public static byte uniteBytes(byte src0, byte src1) {
        byte _b0 =
            Byte.decode("0x" + (new String(new byte[] {src0}))).byteValue();
        _b0 = (byte)(_b0 << 4);
        byte _b1 = Byte.decode("0x" + (new String(new byte[] {src1}))).byteValue();
        // The shifted high nibble has zero low bits, so XOR here gives the same result as OR: 'A'
        // and '5' give 0xA5.
        byte ret = (byte)(_b0 ^ _b1);
        return ret;
    }

    /**
     * Splits data into packets of packetLength bytes, where the last packet holds the rest. For
     * example, 10 bytes with a length of 4 give packets of 4, 4 and 2. Empty data gives an array
     * with no packets.
     */
    public static byte[][] dataPacketed(byte[] data, int packetLength){
        if (data == null || packetLength <= 0) {
            throw new IllegalArgumentException("\ufffd\ufffd\ufffd\ufffd\ufffd\ufffd\u0777\u05b0\ufffd\ufffd\ufffd\ud8ec\ufffd\ufffd\ufffd\ufffd\ufffd\ufffd\ufffd");
        }
        int curson = 0;

        int dataLength=data.length;
        int lengthRemain = dataLength % packetLength;
        // This is a ceiling division: the count goes up by one only when there is a remainder.
        int updateCount = lengthRemain == 0 ? dataLength / packetLength : dataLength / packetLength + 1;
        byte[][] result = new byte[updateCount][];

        for (int i = 0; i < updateCount; i++) {
            byte[] updateData=null;
            // The last packet's size is what is left after the full packets, so it is the full
            // length when the data divides evenly.
            if (i == (updateCount - 1) ) {
                int length = (dataLength - packetLength * (updateCount - 1));
                updateData = new byte[length];
                System.arraycopy(data, curson, updateData, 0, length);
            } else {
                updateData = new byte[packetLength];
                System.arraycopy(data, curson, updateData, 0, packetLength);
                curson = curson + packetLength;
            }
            result[i]= updateData;
        }
        return result;
    }

    /**
     * Returns an array twice as long with the input in the upper half and zeros in front, so a
     * 32-byte coordinate becomes 64 bytes, right-aligned.
     */
    public static byte[] SM2Key256to512(byte[] data) {
        int dataLen = data.length;
        byte[] toData = new byte[dataLen * 2];
        System.arraycopy(data, 0, toData, dataLen, dataLen);

        return toData;
    }

    /**
     * This undoes SM2Key256to512: it keeps the upper half and drops the leading half.
     */
    public static byte[] SM2Key512to256(byte[] data) {
        int dataLen = data.length;
        byte[] toData = new byte[dataLen / 2];
        System.arraycopy(data, dataLen / 2, toData, 0, dataLen / 2);

        return toData;
    }

    /**
     * Wraps the reference key without copying its coordinates.
     */
    public static PublicKey Ref2PublicKey(SM2RefPublicKey eccPubKey) {
        return new ECCPublicKeyImpl(eccPubKey);
    }

    /**
     * Exposes an SM2RefPublicKey through the JDK ECPublicKey interface. getEncoded builds its
     * bytes from the reference key's coordinates, while getParams and getW return the fixed curve
     * values built in the constructor.
     */
    public static class ECCPublicKeyImpl implements ECPublicKey {

        ECParameterSpec ecParameterSpec;
        ECPoint g;

        private SM2RefPublicKey refec;

        /**
         * The curve uses a binary field of degree 163 whose reduction polynomial has middle terms
         * 7, 6 and 3, with a and b both 1 and cofactor 2. The base point g is given in hex and the
         * order n in decimal.
         */
        public ECCPublicKeyImpl(SM2RefPublicKey ref) {
            int LEN = 16;
            BigInteger n = new BigInteger("5846006549323611672814741753598448348329118574063",10);
            BigInteger x1 = new BigInteger("2fe13c0537bbc11acaa07d793de4e6d5e5c94eee8",LEN);
            BigInteger x2 = new BigInteger("289070fb05d38ff58321f2e800536d538ccdaa3d9",LEN);
            int[] ks = {7,6,3};
            BigInteger a = new BigInteger("1",2);
            BigInteger b = new BigInteger("1",2);
            g = new ECPoint(x1,x2);
            // This two-argument ECFieldF2m constructor takes the middle exponents in descending
            // order, which ks follows.
            ECFieldF2m ecField = new ECFieldF2m(163,ks);
            EllipticCurve ellipticCurve = new EllipticCurve(ecField,a,b);
            // These parameters and g depend on nothing in ref, so every instance returns the same
            // values.
            ecParameterSpec = new ECParameterSpec(ellipticCurve,g,n,2);

            refec = ref;
        }

        @Override
        public String getAlgorithm() {
            return "ECC";
        }

        @Override
        public String getFormat() {
            return "REF";
        }

        /**
         * Builds a 65-byte uncompressed point, 0x04 then X then Y, and DER-encodes it as a
         * SubjectPublicKeyInfo.
         */
        @Override
        public byte[] getEncoded() {
            int len = 32;
            byte[] pointData = new byte[2 * len + 1];
            ByteBuffer buffer = ByteBuffer.allocate(pointData.length);
            buffer.put((byte) 0x04);
            // Each coordinate is read from offset 32 for 32 bytes, so X and Y must be at least 64
            // bytes long; this is the upper half where SM2Key256to512 puts the data.
            buffer.put(refec.getX(), 64 - len, len);
            buffer.put(refec.getY(), 64 - len, len);
            buffer.flip();
            buffer.get(pointData);

            ByteArrayOutputStream bOut = new ByteArrayOutputStream();
            DEROutputStream dOut = new DEROutputStream(bOut);

            // The point bytes go in as the public key bit string contents, with ecEncryption as
            // the algorithm and ecCurveID as its parameters.
            SubjectPublicKeyInfo info =
                new SubjectPublicKeyInfo(new AlgorithmIdentifier(
                    CommandUtil.ecEncryption, CommandUtil.ecCurveID), pointData);
            try {
                dOut.writeObject(info);
                dOut.close();
            } catch (IOException e) {
                throw new RuntimeException("Error encoding ECC public key");
            }

            return bOut.toByteArray();
        }

        @Override
        public ECParameterSpec getParams() {
            return ecParameterSpec;
        }

        @Override
        public ECPoint getW() {
            return g;
        }

        public SM2RefPublicKey getRef() {
            return refec;
        }
    }

    /**
     * Converts a public key according to keyFormat. Format 2 reads 64 raw bytes as X then Y and
     * returns DER; format 3 adds a 4-byte prefix; any other format is returned as it is.
     */
    public static byte[] convertSm2PublicKey(int keyFormat, byte[] publicKey) {
        switch (keyFormat) {
            case 2:
                byte[] x = new byte[32];
                byte[] y = new byte[32];
                // Format 2 needs at least 64 input bytes, and any bytes after 64 are ignored.
                System.arraycopy(publicKey, 0, x, 0, 32);
                System.arraycopy(publicKey, 32, y, 0, 32);
                SM2RefPublicKey sm2RefPublicKey = new SM2RefPublicKey();
                sm2RefPublicKey.SetValue(256,
                    SM2Key256to512(x), SM2Key256to512(y));
                return Ref2PublicKey(sm2RefPublicKey).getEncoded();
            // addKeyBitsToPk copies exactly 64 bytes, so shorter input throws
            // IndexOutOfBoundsException.
            case 3:
                return addKeyBitsToPk(publicKey);
            default:
                return publicKey;
        }
    }

    /**
     * Returns 68 bytes: the prefix 00 01 00 00 followed by the first 64 bytes of pk64.
     */
    private static byte[] addKeyBitsToPk(byte[] pk64) {
        byte[] pk = new byte[68];
        byte[] keyBits = CommandUtil.hexString2Bytes("00010000");
        System.arraycopy(keyBits, 0, pk, 0,4);
        System.arraycopy(pk64, 0, pk, 4, 64);
        return pk;
    }

}
