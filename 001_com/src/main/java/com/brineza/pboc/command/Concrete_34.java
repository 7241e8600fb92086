/*
 * Validates the inputs for an HSM command that makes a random PIN and then serves the command in
 * parts. getCommand1 gives code 34 plus 1 for DES or 7 for SM4. getToken reads the key-type-4
 * token of appID/nodeID. getCommand2 sends the one-character format, the two-digit length and the
 * account. The getters only read fields set in the constructor, so their order does not matter.
 */
package com.brineza.pboc.command;

/**
 * 34 产生随机 PIN, 以 ZPK 加密输出
 * 响应: PIN块(十六进制), 可用 RU 解密
 */
public class Concrete_34 extends HSMCommandIC {
    private String appID;
    private String nodeID;
    private String algFlag;
    private String pan;
    private String pinFmt;
    private String pinLen;
    private final String keyType = "4";

    public Concrete_34(String appID, String nodeID, String algFlag, String pan, String pinFmt, String pinLen) throws Exception {
        checkNotNull("appID", appID);
        checkNotNull("nodeID", nodeID);
        // sentFmt is the format actually sent, which is 00 for SM4, while the raw pinFmt still
        // decides the account check below. So only 06 skips the account. pinLen must be two digits
        // from 04 to 12, for example 06.
        String sentFmt = Concrete_3I.checkPinFormat("", algFlag, pinFmt);
        CommandUtil.CheckDigit("pinLen", pinLen, 2);
        if (Integer.valueOf(pinLen) < 4 || Integer.valueOf(pinLen) > 12) {
            throw new Exception("pinLen error: " + pinLen);
        }
        pan = Concrete_3I.checkAccNum("pan", pinFmt, pan);
        this.appID = appID;
        this.nodeID = nodeID;
        this.algFlag = algFlag;
        this.pan = pan;
        this.pinFmt = sentFmt;
        this.pinLen = pinLen;
    }

    @Override
    public byte[] getCommand() {
        return null;
    }

    @Override
    public byte[] getCommand1() {
        return ("34" + (algFlag.equals("1") ? "1" : "7")).getBytes();
    }

    @Override
    public byte[] getToken() {
        return CommandUtil.readKeyToken(appID, nodeID, keyType, algFlag.equals("1") ? DES : SM4);
    }

    @Override
    public byte[] getCommand2() {
        return (pinFmt.substring(1) + pinLen + pan).getBytes();
    }

    @Override
    public byte[] getAuth() {
        return getAuth(appID, GenPIN);
    }
}
