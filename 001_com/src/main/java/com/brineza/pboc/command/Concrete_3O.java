/*
 * Validates a request to check whether a ZPK-encrypted PIN is taken from the holder's ID, phone
 * number or birthday, and builds its parts. Each personal field arrives with a decimal length that
 * must match it. getCommand2 sends the one-character format, the PIN block, then the account, ID,
 * phone and birthday, each behind a fresh two-digit length. The token is read with key type 4, in
 * DES or SM4 by algFlag.
 */
package com.brineza.pboc.command;

/**
 * 3O 解密 ZPK 加密的 PIN, 检查是否取自证件号、电话号码或生日
 * 响应: 1字节标志, 1 为取自其中之一(弱PIN), 0 为否
 */
public class Concrete_3O extends HSMCommandIC {
    private String appID;
    private String nodeID;
    private String algFlag;
    private String pinfmt;
    private String accnum;
    private String perID;
    private String perPhoneNum;
    private String perBirthDay;
    private String pinBlock;
    private final String keyType = "4";

    public Concrete_3O(String appID, String nodeID, String algFlag, String pinfmt, String accnum,
                       String perIDLen, String perID, String perPhoneNumLen, String perPhoneNum,
                       String perBirthDayLen, String perBirthDay, String pinBlockLen, String pinBlock) throws Exception {
        checkNotNull("appID", appID);
        checkNotNull("nodeID", nodeID);
        // The returned format is kept for sending; the raw pinfmt still decides the account check
        // below.
        String sentFmt = Concrete_3I.checkPinFormat("", algFlag, pinfmt);
        this.perID = checkField("perID", perIDLen, perID);
        this.perPhoneNum = checkField("perPhoneNum", perPhoneNumLen, perPhoneNum);
        this.perBirthDay = checkField("perBirthDay", perBirthDayLen, perBirthDay);
        Concrete_3I.checkPinBlock(algFlag, pinBlockLen, pinBlock);
        accnum = Concrete_3I.checkAccNum("accnum", pinfmt, accnum);
        this.appID = appID;
        this.nodeID = nodeID;
        this.algFlag = algFlag;
        this.pinfmt = sentFmt;
        this.accnum = accnum;
        this.pinBlock = pinBlock;
    }

    /**
     * Example: len 11 with an 11-character phone number passes, while 12 with the same number
     * throws perPhoneNumLen error. The value is returned unchanged.
     */
    private String checkField(String desc, String len, String value) throws Exception {
        CommandUtil.CheckDigit(desc + "Len", len, 1, 2);
        CommandUtil.CheckStrLen(desc, value, 1, 99);
        if (Integer.valueOf(len) != value.length()) {
            throw new Exception(desc + "Len error: " + len);
        }
        return value;
    }

    /**
     * Builds the length from the stored value, for example 8 becomes 08, rather than reusing the
     * caller's length string.
     */
    private static String len2(String value) {
        return CommandUtil.paddingLeft(String.valueOf(value.length()), "0", 2);
    }

    @Override
    public byte[] getCommand() {
        return null;
    }

    @Override
    public byte[] getCommand1() {
        return ("3O" + (algFlag.equals("1") ? "1" : "7")).getBytes();
    }

    @Override
    public byte[] getToken() {
        return CommandUtil.readKeyToken(appID, nodeID, keyType, algFlag.equals("1") ? DES : SM4);
    }

    @Override
    public byte[] getCommand2() {
        StringBuilder sb = new StringBuilder();
        sb.append(pinfmt.substring(1));
        sb.append(pinBlock);
        sb.append(len2(accnum)).append(accnum);
        sb.append(len2(perID)).append(perID);
        sb.append(len2(perPhoneNum)).append(perPhoneNum);
        sb.append(len2(perBirthDay)).append(perBirthDay);
        return sb.toString().getBytes();
    }

    @Override
    public byte[] getAuth() {
        return getAuth(appID, CheckPIN);
    }
}
