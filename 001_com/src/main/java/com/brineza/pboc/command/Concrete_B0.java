/*
 * Validates a request to decrypt a ZPK-encrypted PIN and hash it, and builds its parts. The checks
 * reuse the format, PIN-block and account rules of Concrete_3I. getCommand1 is B0 with the
 * algorithm digit, and the token is read with key type 4. getCommand2 sends the format, the PIN
 * block, the length-prefixed account, the hash flag and the optional random number.
 */
package com.brineza.pboc.command;

/**
 * B0 解密 ZPK 加密的 PIN 后做哈希
 * hashFlag: 1 SHA1, 2 MD5, 3 SM3, 4 SHA256(同 XU); randNum 为可选的十六进制随机数, 拼在 PIN 之后参与哈希
 * 响应: 哈希值(二进制)
 */
public class Concrete_B0 extends HSMCommandIC {
    private String appID;
    private String nodeID;
    private String algFlag;
    private String pinfmt;
    private String accnum;
    private String pinBlock;
    private String hashFlag;
    private String randNum;
    private final String keyType = "4";

    public Concrete_B0(String appID, String nodeID, String algFlag, String pinfmt, String accnum, String pinBlockLen,
                       String pinBlock, String hashFlag, String randNum) throws Exception {
        checkNotNull("appID", appID);
        checkNotNull("nodeID", nodeID);
        String sentFmt = Concrete_3I.checkPinFormat("", algFlag, pinfmt);
        Concrete_3I.checkPinBlock(algFlag, pinBlockLen, pinBlock);
        // Exactly one character from 1 to 4. The length rule refuses an empty string or a run such
        // as 12, both of which indexOf would find.
        if (null == hashFlag || hashFlag.length() != 1 || "1234".indexOf(hashFlag) < 0) {
            throw new Exception("hashFlag error: " + hashFlag);
        }
        if (randNum != null && randNum.length() > 0) {
            CommandUtil.CheckHexStrLen("randNum", randNum, 2, 256);
        }
        accnum = Concrete_3I.checkAccNum("accnum", pinfmt, accnum);
        this.appID = appID;
        this.nodeID = nodeID;
        this.algFlag = algFlag;
        this.pinfmt = sentFmt;
        this.accnum = accnum;
        this.pinBlock = pinBlock;
        this.hashFlag = hashFlag;
        // Null becomes empty, so getCommand2 appends nothing. An empty randNum also skips the hex
        // check above.
        this.randNum = randNum == null ? "" : randNum;
    }

    @Override
    public byte[] getCommand() {
        return null;
    }

    @Override
    public byte[] getCommand1() {
        return ("B0" + (algFlag.equals("1") ? "1" : "7")).getBytes();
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
        sb.append(CommandUtil.paddingLeft(String.valueOf(accnum.length()), "0", 2));
        sb.append(accnum);
        sb.append(hashFlag);
        sb.append(randNum);
        return sb.toString().getBytes();
    }

    @Override
    public byte[] getAuth() {
        return getAuth(appID, ConvertPINHash);
    }
}
