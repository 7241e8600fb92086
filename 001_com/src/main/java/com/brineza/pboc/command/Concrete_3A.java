/*
 * Validates an HSM check of an LMK-encrypted PIN against an offset under the PVK, which is read
 * with key type 6, and builds the command parts. The constructor checks every input and fixes
 * padpinLen. getCommand1 is the plain code 3A. getToken picks the DES or SM4 class by algFlag.
 * getCommand2 packs the PIN, the account part, the fixed fields and the offset in that order.
 */
package com.brineza.pboc.command;

/**
 * 3A 用 PVK 校验 LMK 加密的 PIN 与 IBM 偏移值(SM4 时同 3E 取 12 位 lmkPIN)
 * 令牌: PVK; 命令同 DE/3E, 末尾加偏移值; 响应: 仅错误码
 */
public class Concrete_3A extends HSMCommandIC {
    private String appID;
    private String nodeID;
    private String algFlag;
    private String accnum;
    private String lmkPIN;
    private String offset;
    private int padpinLen;
    private final String keyType = "6";

    public Concrete_3A(String appID, String nodeID, String algFlag, String accnum, int pinLen, String lmkPIN,
                       String pinfmt, String offset) throws Exception {
        checkNotNull("appID", appID);
        checkNotNull("nodeID", nodeID);
        if (null == algFlag || (!algFlag.equals("1") && !algFlag.equals("2"))) {
            throw new Exception("algFlag error: " + algFlag);
        }
        if (pinfmt == null) {
            throw new Exception("pinfmt is null");
        }
        if (pinfmt.equals("06")) {
            // Format 06 needs no account, so the padded placeholder replaces whatever accnum was
            // given, null included, and the digit check is skipped.
            accnum = new String(paddingToByteArray("0", 12));
        } else {
            CommandUtil.CheckDigit("accnum", accnum, 12, 19);
        }
        // padpinLen is how many characters of lmkPIN getCommand2 sends: always 12 for SM4, and the
        // caller's pinLen for DES.
        this.padpinLen = algFlag.equals("2") ? 12 : pinLen;
        CommandUtil.CheckHexStrLen("lmkPIN", lmkPIN, padpinLen, 13);
        CommandUtil.CheckHexStrLen("offset", offset, 12);
        this.appID = appID;
        this.nodeID = nodeID;
        this.algFlag = algFlag;
        this.accnum = accnum;
        this.lmkPIN = lmkPIN;
        this.offset = offset;
    }

    @Override
    public byte[] getCommand() {
        return null;
    }

    @Override
    public byte[] getCommand1() {
        return "3A".getBytes();
    }

    @Override
    public byte[] getToken() {
        return CommandUtil.readKeyToken(appID, nodeID, keyType, algFlag.equals("1") ? DES : SM4);
    }

    @Override
    public byte[] getCommand2() {
        StringBuilder sb = new StringBuilder();
        sb.append(lmkPIN, 0, padpinLen);
        sb.append("F04");
        // 主账号去掉最后一位后的最右 12 位, 12 位账号取全部
        sb.append(accnum, Math.max(accnum.length() - 13, 0), Math.max(accnum.length() - 13, 0) + 12);
        // Constant fields, sent unchanged with every command.
        sb.append("0123456789012345");
        sb.append("0123456N2222");
        sb.append(offset);
        return sb.toString().getBytes();
    }

    @Override
    public byte[] getAuth() {
        return getAuth(VerifyPIN);
    }
}
