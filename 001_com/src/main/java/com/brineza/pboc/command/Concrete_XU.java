/*
 * Validates the arguments of a PIN conversion request for a hardware security module and
 * serializes it as a "3Q" command, using a key token read by node, key type "4" and a DES or SM4
 * class. The constructor checks each argument and rejects bad pairings of algorithm, PIN format,
 * block length and hash type. It also converts the account number and random number into the byte
 * fields the serializers read. getCommand builds the whole message in one buffer. getCommand1,
 * getToken and getCommand2 return the same content in three pieces (command code, key token,
 * remaining fields), without the zero byte that follows the code. The no-argument constructor
 * leaves the string fields null, so only fully constructed instances can be serialized.
 */
package com.brineza.pboc.command;

import java.nio.ByteBuffer;
import java.nio.charset.StandardCharsets;

public class  Concrete_XU extends HSMCommandIC  {
    // DES/SM4算法标识，1 DES 2 SM4
    private String algFlag;
    // PBOC算法类型
    private String pinfmt;
    private String pinBlock;
    // 根据pinfmt的值确定该字段存储的是个人账号还是卡片账号
    private byte account[]=new byte[32];
    /**
     * Twelve ASCII digits cut from the account number; sent for every PIN format except E1 and E2.
     */
    private byte PAN[]=new byte[12];
    private String nodeApp;
    private String nodeID;
    private final String keyType="4";
    //根据大写数据索引出对应大写密码
    // 1 不需要大写密码
    // 2 需要大写密码
    private String appFlag;
    //01：SHA1；02：md5；03：SM3；04：SHA256
    private String hashFlag;
    // 随机数
    private byte[] randNum;
    // 最大密码输入长度
    private String maxPwdLen;
    private boolean isHasRandNum=false;

    public Concrete_XU(String nodeApp, String nodeID, String algFlag, String pinfmt, String accnum,
                       String pinBlocklen, String pinBlock, String appFlag, String hashFlag,
                       String randNum, String maxPwdLen, String serialNum) throws Exception {
        if (null == algFlag) {
            throw new Exception("algFlag \u05b5\ufffd\ufffd\ufffd\ufffd\u03aa\ufffd\ufffd");
        }
        if (!(algFlag.equals("1") || algFlag.equals("2"))) {
            throw new Exception("algFlag \u05b5\ufffd\ufffd\ufffd\ufffd\u0237\ufffd\ufffd" + algFlag);
        }
        this.algFlag = algFlag;
        CommandUtil.CheckDigit("pinBlockLen", pinBlocklen, 1, 2);
        if (null == pinBlock) {
            throw new Exception("pinBlock \u05b5\ufffd\ufffd\ufffd\ufffd\u03aa\ufffd\ufffd");
        }
        if (!(pinBlock.length() == 16 || pinBlock.length() == 32
                || pinBlock.length() == 48 || pinBlock.length() == 64)) {
            throw new Exception("pinBlock \u05b5\ufffd\ufffd\ufffd\ufffd\u0237\ufffd\ufffd" + pinBlock);
        }
        this.pinBlock = pinBlock;
        // pinBlocklen counts bytes while pinBlock is hex text, so for example "16" must come with
        // a 32-character block.
        if (Integer.valueOf(pinBlocklen) * 2 != pinBlock.length()) {
            throw new Exception("pinBlocklen \u05b5\ufffd\ufffdpinBlock \ufffd\ufffd\ufffd\u0232\ufffd\u04bb\ufffd\ufffd");
        }
        if (null == pinfmt) {
            throw new Exception("pinfmt \u05b5\ufffd\ufffd\ufffd\ufffd\u03aa\ufffd\ufffd");
        }
        // Format rules per algorithm: "1" and "6" need DES with a 16-character block, "E0" needs
        // DES with 48, "0" needs SM4 with 32, and "E1"/"E2" need 64 under SM4. Under DES,
        // "E1"/"E2" get only the general length check. Any other pinfmt is rejected.
        if (pinfmt.equals("1") || pinfmt.equals("6")) {
            if (algFlag.equals("1")) {
                if (pinBlock.length() != 16) {
                    throw new Exception("algFlag \u03aa1\ufffd\ufffdpinfmt \u03aa01 06\u02b1\ufffd\ufffdpinBlock \ufffd\u0133\ufffd\ufffd\u0231\ufffd\ufffd\ufffd\u03aa16");
                }
            }
            if (algFlag.equals("2")) {
                throw new Exception("algFlag \u03aa2\u02b1\ufffd\ufffdpinfmt \ufffd\ufffd\u05b5\u05bb\ufffd\ufffd\u03aa 07 E1");
            }
        } else if (pinfmt.equals("E0")) {
            if (algFlag.equals("1") && pinBlock.length() != 48) {
                    throw new Exception("pinfmt \u03aaE0\u02b1\ufffd\ufffdpinBlock \ufffd\u0133\ufffd\ufffd\u0231\ufffd\ufffd\ufffd\u03aa48");
                }

            if (algFlag.equals("2")) {
                throw new Exception("algFlag \u03aa2\u02b1\ufffd\ufffdpinfmt \ufffd\ufffd\u05b5\u05bb\ufffd\ufffd\u03aa 07 E1");
            }
        } else if (pinfmt.equals("0")) {
            if (algFlag.equals("1")) {
                throw new Exception("algFlag \u03aa1\u02b1\ufffd\ufffdpinfmt \ufffd\ufffd\u05b5\ufffd\ufffd\ufffd\ufffd\u03aa 07");
            }
            if (algFlag.equals("2")) {
                if (pinBlock.length() != 32) {
                    throw new Exception("algFlag \u03aa2\ufffd\ufffdpinfmt \u03aa07\u02b1\ufffd\ufffdpinBlock \ufffd\u0133\ufffd\ufffd\u0231\ufffd\ufffd\ufffd\u03aa32");
                }
            }
        } else if (pinfmt.equals("E1") || pinfmt.equals("E2")) {
            if (algFlag.equals("2") && pinBlock.length() != 64) {
                    throw new Exception("pinfmt \u03aaE1\u02b1\ufffd\ufffdpinBlock \ufffd\u0133\ufffd\ufffd\u0231\ufffd\ufffd\ufffd\u03aa64");
            }
        } else {
            throw new Exception("pinfmt \u05b5\ufffd\ufffd\ufffd\ufffd\u0237\ufffd\ufffd" + pinfmt);
        }
        this.pinfmt = pinfmt;
        if (null == appFlag) {
            throw new Exception("appFlag \u05b5\ufffd\ufffd\ufffd\ufffd\u03aa\ufffd\ufffd");
        }
        if (!(appFlag.equals("1") || appFlag.equals("2"))) {
            throw new Exception("appFlag \u05b5\ufffd\ufffd\ufffd\ufffd\u0237\ufffd\ufffd" + appFlag);
        }
        this.appFlag = appFlag;
        if (null == hashFlag) {
            throw new Exception("hashFlag \u05b5\ufffd\ufffd\ufffd\ufffd\u03aa\ufffd\ufffd");
        }
        if (!(hashFlag.equals("1") || hashFlag.equals("2") || hashFlag.equals("3") || hashFlag.equals("4"))) {
            throw new Exception("hashFlag \u05b5\ufffd\ufffd\ufffd\ufffd\u0237\ufffd\ufffd" + hashFlag);
        }
        this.hashFlag = hashFlag;
        // The random number is dropped only when appFlag is not "2" and the value is null or
        // blank; with appFlag "2" it always goes through the hex-length check.
        if (!appFlag.equals("2") && (randNum == null || randNum.trim().equals(""))) {
            this.randNum = null;
        } else {
            CommandUtil.CheckHexStrLen("randNum", randNum, 2, 256);
            // hex2Str expands each input character into the two hex digits of its byte value, so
            // "1A" (bytes 0x31, 0x41) becomes "3141" and the stored array is twice the string
            // length.
            byte[] random = new byte[randNum.length() * 2];
            DataConvert.hex2Str(randNum.getBytes(), randNum.length(), random);
            this.randNum = random;
        }
        // E1 and E2 carry a full 64-hex-character account, packed two characters per byte into the
        // 32-byte account array.
        if(pinfmt.equals("E1") || pinfmt.equals("E2") ){
            CommandUtil.CheckHexStrLen("accnum", accnum, 64);
            DataConvert.str2Hex(accnum.getBytes(), 64, account);
        }else {
            // pinfmt 为6、E0 时不使用传入的账号，以填充值代替
            if (pinfmt.equals("6") || pinfmt.equals("E0") ) {
                accnum=new String(paddingToByteArray("0", 13));
            }
            // The copy starts 13 characters from the end and takes 12, i.e. the digits just before
            // the final one; for "6222021234567890" it yields "202123456789".
            CommandUtil.CheckDigit("accnum",accnum,13,19 );
            System.arraycopy(accnum.getBytes(),accnum.length()-13,PAN,0,12);
        }
        // With appFlag "1" only hash types 1, 2 and 4 are allowed, so hash type 3 requires appFlag
        // "2".
        if (appFlag.equals("1")) {
            if (!((hashFlag.equals("1")) || hashFlag.equals("2") || hashFlag.equals("4"))) {
                throw new Exception("appFlag \u05b5\u03aa1\u02b1\ufffd\ufffdhashFlag \u05b5\u05bb\ufffd\ufffd\u03aa1 2 4");
            }

        }
        this.maxPwdLen = maxPwdLen;
        // maxPwdLen is restricted to "10" or "20" only for appFlag "2" with hash type 3; in every
        // other case it is kept as passed and sent only if non-empty.
        if (appFlag.equals("2")) {
            if (hashFlag.equals("3")) {
                if (null == maxPwdLen) {
                    throw new Exception("maxPwdLen \u05b5\ufffd\ufffd\ufffd\ufffd\u03aa\ufffd\ufffd");
                }
                if (!(maxPwdLen.equals("10") || maxPwdLen.equals("20"))) {
                    throw new Exception("maxPwdLen \u05b5\ufffd\ufffd\ufffd\ufffd\u0237\ufffd\ufffd" + maxPwdLen);
                }
                this.maxPwdLen = maxPwdLen;
            }

        }
        // serialNum must be non-null but is not stored or sent.
        checkNotNull("nodeApp",nodeApp);
        checkNotNull("nodeID",nodeID);
        checkNotNull("serialNum",serialNum);
        this.nodeApp = nodeApp;
        this.nodeID = nodeID;
    }

    public Concrete_XU() {
    }
    @Override
    public byte[] getCommand() {
        // The algorithm flag selects which key class the token is read under; "1" maps to DES and
        // "2" to SM4.
        String classid = algFlag.equals("1") ? "DES" : "SM4";
        byte[] keyToken = CommandUtil.readKeyToken(nodeApp, nodeID, keyType, classid);
        // 3Q 指令
        return getCommand3Q(keyToken);
    }

    private byte[] getCommandXU(byte[] keyToken) {
        if (pinfmt.equals("E0") && ((algFlag.equals("1") && appFlag.equals("2"))
                || (algFlag.equals("1") && this.isHasRandNum))) {
            this.pinfmt = "09";
        }
        ByteBuffer outbuf = ByteBuffer.allocate(2048);
        int ranNumLen = randNum.length;
        byte[] randNumLen = paddingToByteArray(String.valueOf(ranNumLen), 4);
        outbuf.put("XU".getBytes());
        outbuf.put((byte) 0X00);
        outbuf.put(keyToken);
        outbuf.put(pinfmt.getBytes());
        outbuf.put(pinBlock.getBytes());
        // PAN
        if (!(pinfmt.equals("06") || pinfmt.equals("E0") || pinfmt.equals("09"))) {
            outbuf.put(PAN);
        }
        outbuf.put(hashFlag.getBytes());
        if (maxPwdLen == null || maxPwdLen.length() == 0) {
            this.maxPwdLen = "10";
        }
        if (appFlag.equals("2")) {
            outbuf.put(maxPwdLen.getBytes());
        }
        outbuf.put(randNumLen);
        outbuf.put(randNum);
        outbuf.flip();
        byte[] command = new byte[outbuf.limit()];
        outbuf.get(command);
        outbuf.clear();
        return command;
    }

    private byte[] getCommandJI(byte[] keyToken) {
        ByteBuffer outbuf = ByteBuffer.allocate(2048);
        outbuf.put("JI".getBytes());
        outbuf.put((byte) 0X00);
        outbuf.put(keyToken);
        outbuf.put(pinBlock.getBytes());
        outbuf.put(pinfmt.getBytes());
        outbuf.put(hashFlag.getBytes());
        outbuf.put(PAN);
        outbuf.flip();
        byte[] command = new byte[outbuf.limit()];
        outbuf.get(command);
        outbuf.clear();
        return command;
    }

    private byte[] getCommandBM(byte[] keyToken) {

        // hashFlag 为1时转为 02，其余转为 01
        this.hashFlag = hashFlag.equals("1") ? "02" : "01";
        ByteBuffer outbuf = ByteBuffer.allocate(2048);
        outbuf.put("BM".getBytes());
        outbuf.put((byte) 0X00);
        outbuf.put(keyToken);
        outbuf.put(pinBlock.getBytes());
        outbuf.put(hashFlag.getBytes());
        outbuf.flip();
        byte[] command = new byte[outbuf.limit()];
        outbuf.get(command);
        outbuf.clear();
        return command;
    }

    /**
     * Layout: "3Q", a zero byte, key token, PIN format, PIN block, account or PAN, appFlag,
     * hashFlag, then optional maxPwdLen and an optional length-prefixed random number.
     */
    private byte[] getCommand3Q(byte[] keyToken) {
        ByteBuffer outbuf = ByteBuffer.allocate(2048);
        outbuf.put("3Q".getBytes());
        outbuf.put((byte) 0X00);
        outbuf.put(keyToken);
        outbuf.put(pinfmt.getBytes());
        outbuf.put(pinBlock.getBytes());
        if (pinfmt.equals("E1") || pinfmt.equals("E2")) {
            outbuf.put(account);
        } else {
            outbuf.put(PAN);
        }
        outbuf.put(appFlag.getBytes());
        outbuf.put(hashFlag.getBytes());
        if (maxPwdLen != null && maxPwdLen.length() > 0) {
            outbuf.put(maxPwdLen.getBytes());
        }
        if (randNum != null) {
            // Halving the expanded array gives back the length of the original random string, e.g.
            // 8 stored bytes from "1A2B" are announced as 4.
            int ranNumLen = randNum.length / 2;
            byte[] randNumLen = paddingToByteArray(String.valueOf(ranNumLen), 4);
            outbuf.put(randNumLen);
            outbuf.put(randNum);
        }
        outbuf.flip();
        byte[] command = new byte[outbuf.limit()];
        outbuf.get(command);
        outbuf.clear();
        return command;
    }

    @Override
    public byte[] getAuth() {
        // Requests authorization for the "ConvertPINHash" operation under this node application.
        return getAuth(nodeApp,"ConvertPINHash");
    }

    @Override
    public byte[] getCommand1() {
        // Only the command code is returned here; the separator byte and key token are supplied
        // separately.
        StringBuilder sb=new StringBuilder();
        sb.append("3Q");
        return sb.toString().getBytes();
    }

    @Override
    public byte[] getToken() {
        String classid = algFlag.equals("1") ? "DES" : "SM4";
        byte[] keyToken = CommandUtil.readKeyToken(nodeApp, nodeID, keyType, classid);
        return keyToken;
    }

    @Override
    public byte[] getCommand2() {
        // Mirrors the 3Q fields after the key token, in the same order and with the same optional
        // parts.
        StringBuilder sb=new StringBuilder();
        sb.append(pinfmt);
        sb.append(pinBlock);
        if (pinfmt.equals("E1") || pinfmt.equals("E2")) {
            // ISO-8859-1 maps each byte 0–255 to one character and back, so the packed account
            // bytes survive the round trip through the StringBuilder unchanged.
            sb.append(new String(account, StandardCharsets.ISO_8859_1));
        } else {
            sb.append(new String(PAN));
        }
        sb.append(appFlag);
        sb.append(hashFlag);
        if (maxPwdLen != null && maxPwdLen.length() > 0) {
            sb.append(maxPwdLen);
        }
        if (randNum != null) {
            int ranNumLen = randNum.length / 2;
            byte[] randNumLen = paddingToByteArray(String.valueOf(ranNumLen), 4);
            sb.append(new String(randNumLen));
            sb.append(new String(randNum));
        }
        return sb.toString().getBytes(StandardCharsets.ISO_8859_1);
    }


}
