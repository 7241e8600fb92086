/*
 * Validates a PIN translation between two ZPKs, builds its parts, and holds the static checks the
 * other PIN commands reuse. The constructor checks format, PIN block and account for each side.
 * getCommand1 carries one algorithm digit per side. getToken joins the source and destination
 * tokens with two zero bytes. getCommand2 sends both formats, the PIN block and each account
 * behind its two-digit length.
 */
package com.brineza.pboc.command;

import java.nio.ByteBuffer;

/**
 * 3I PIN 从一个 ZPK 转加密到另一个 ZPK, 可转换 PIN 格式
 * 令牌: 源 ZPK 令牌 + 2字节0 + 目的 ZPK 令牌; 响应: PIN块长度(2) + PIN块 + PIN格式(2)
 */
public class Concrete_3I extends HSMCommandIC {
    private String inAlgFlag;
    private String outAlgFlag;
    private String inPinFormat;
    private String outPinFormat;
    private String inPinBlock;
    private String inAccNum;
    private String outAccNum;
    private String inKeyNodeApp;
    private String inKeyNodeID;
    private String outKeyNodeApp;
    private String outKeyNodeID;
    private final String keyType = "4";

    public Concrete_3I(String inAlgFlag, String outAlgFlag, String inPinFormat, String outPinFormat,
                       String inPinBlockLen, String inPinBlock, String inAccNum, String outAccNum,
                       String inKeyNodeApp, String inKeyNodeID, String outKeyNodeApp, String outKeyNodeID) throws Exception {
        checkNotNull("inKeyNodeApp", inKeyNodeApp);
        checkNotNull("inKeyNodeID", inKeyNodeID);
        checkNotNull("outKeyNodeApp", outKeyNodeApp);
        checkNotNull("outKeyNodeID", outKeyNodeID);
        this.inPinFormat = checkPinFormat("in", inAlgFlag, inPinFormat);
        this.outPinFormat = checkPinFormat("out", outAlgFlag, outPinFormat);
        this.inAlgFlag = inAlgFlag;
        this.outAlgFlag = outAlgFlag;
        checkPinBlock(inAlgFlag, inPinBlockLen, inPinBlock);
        this.inPinBlock = inPinBlock;
        // Given the raw formats rather than the stored ones, because for SM4 the stored format is
        // 00, and only a raw 06 may skip the account.
        this.inAccNum = checkAccNum("inAccNum", inPinFormat, inAccNum);
        this.outAccNum = checkAccNum("outAccNum", outPinFormat, outAccNum);
        this.inKeyNodeApp = inKeyNodeApp;
        this.inKeyNodeID = inKeyNodeID;
        this.outKeyNodeApp = outKeyNodeApp;
        this.outKeyNodeID = outKeyNodeID;
    }

    // 同 RW/RU: DES 为 01/06, SM4 为 07(上送 0)
    static String checkPinFormat(String desc, String algFlag, String pinfmt) throws Exception {
        if (null == algFlag || (!algFlag.equals("1") && !algFlag.equals("2"))) {
            throw new Exception(desc + "AlgFlag error: " + algFlag);
        }
        if (algFlag.equals("1") && !"01".equals(pinfmt) && !"06".equals(pinfmt)) {
            throw new Exception(desc + "PinFormat error: " + pinfmt);
        }
        if (algFlag.equals("2") && !"07".equals(pinfmt)) {
            throw new Exception(desc + "PinFormat error: " + pinfmt);
        }
        return algFlag.equals("2") ? "00" : pinfmt;
    }

    // PIN块长度为字节数, PIN块为 algFlag*16 位十六进制
    static void checkPinBlock(String algFlag, String pinBlockLen, String pinBlock) throws Exception {
        CommandUtil.CheckDigit("pinBlockLen", pinBlockLen, 1, 2);
        CommandUtil.CheckHexStrLen("pinBlock", pinBlock, Integer.valueOf(algFlag) * 16);
        if (Integer.valueOf(pinBlockLen) * 2 != pinBlock.length()) {
            throw new Exception("pinBlockLen error: " + pinBlockLen);
        }
    }

    // 格式 06 不用账号, 以 12 位 0 代替
    static String checkAccNum(String desc, String pinfmt, String accnum) throws Exception {
        if (pinfmt.equals("06")) {
            return new String(paddingToByteArray("0", 12));
        }
        CommandUtil.CheckDigit(desc, accnum, 13, 19);
        return accnum;
    }
    @Override
    public byte[] getCommand() {
        return null;
    }

    @Override
    public byte[] getCommand1() {
        StringBuilder sb = new StringBuilder();
        sb.append("3I");
        sb.append(inAlgFlag.equals("1") ? "1" : "7");
        sb.append(outAlgFlag.equals("1") ? "1" : "7");
        return sb.toString().getBytes();
    }

    @Override
    public byte[] getToken() {
        byte[] inToken = CommandUtil.readKeyToken(inKeyNodeApp, inKeyNodeID, keyType, inAlgFlag.equals("1") ? DES : SM4);
        byte[] outToken = CommandUtil.readKeyToken(outKeyNodeApp, outKeyNodeID, keyType, outAlgFlag.equals("1") ? DES : SM4);
        // Layout: source token, 0x00 0x00, destination token. The buffer is exactly that size, so
        // array() returns no spare bytes.
        ByteBuffer buffer = ByteBuffer.allocate(inToken.length + 2 + outToken.length);
        buffer.put(inToken);
        buffer.put((byte) 0);
        buffer.put((byte) 0);
        buffer.put(outToken);
        return buffer.array();
    }

    @Override
    public byte[] getCommand2() {
        StringBuilder sb = new StringBuilder();
        // substring(1) drops the leading 0, so each format goes out as one character: 1 or 6 for
        // DES, 0 for SM4.
        sb.append(inPinFormat.substring(1));
        sb.append(outPinFormat.substring(1));
        sb.append(inPinBlock);
        // Two-digit decimal length, for example 16 for a 16-digit account.
        sb.append(CommandUtil.paddingLeft(String.valueOf(inAccNum.length()), "0", 2));
        sb.append(inAccNum);
        sb.append(CommandUtil.paddingLeft(String.valueOf(outAccNum.length()), "0", 2));
        sb.append(outAccNum);
        return sb.toString().getBytes();
    }

    @Override
    public byte[] getAuth() {
        return getAuth(inKeyNodeApp, outKeyNodeApp, ConvertPIN);
    }
}
