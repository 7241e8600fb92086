/*
 * Validates PIN inputs and produces an RU command only in pieces, because getCommand returns null.
 * getCommand1 gives the header, getToken reads a key token with key type "4", and getCommand2
 * gives the PIN format digit, the PIN block and the account data. For SM4 the caller must pass
 * pinfmt "07", which is stored as "00", and getCommand1 rewrites algFlag from "2" to "7".
 */
package com.brineza.pboc.command;

/**
 * PIN指令生成(RU)
 * DES与SM4差别主要为算法标识和数据长度不同
 */


public class Concrete_RU extends HSMCommandIC {


    /**
     * 算法标志(DES:1 SM4:2）
     */
    private String algFlag;
    /**
     * PIN码格式
     */
    private String pinfmt;
    private String appID;
    private String nodeID;
    private String pinBlock;
    private final String keyType = "4";
    /**
     * 账户信息，PIN格式为06时以0补足12位，否则为13~19位数字
     */
    private String accnum;

    public Concrete_RU(String appID,String nodeID,String algFlag,String pinBlock,String accnum, String pinfmt) throws Exception {
        checkNotNull("appID", appID);
        checkNotNull("nodeID", nodeID);
        this.appID = appID;
        this.nodeID = nodeID;

        if (null == algFlag) {
            throw new Exception("algFlag \u05b5\ufffd\ufffd\ufffd\ufffd\u03aa\ufffd\ufffd");
        }
        if ((!algFlag.equals("1")) && (!algFlag.equals("2"))) {
            throw new Exception("algFlag \ufffd\ufffd\ufffd\u0372\ufffd\ufffd\ufffd\u0237\ufffd\ufffd" + algFlag);
        }
        this.algFlag = algFlag;

        if (pinfmt == null) {
            throw new Exception("pinfmt \u05b5\ufffd\ufffd\ufffd\ufffd\u03aa\ufffd\ufffd");
        }
        if ((!pinfmt.equals("01")) && (!pinfmt.equals("06")) && (!pinfmt.equals("07"))) {
            throw new Exception("pinfmt \u05b5\ufffd\ufffd\ufffd\ufffd\u0237\ufffd\ufffd" + pinfmt);
        }
        // SM4 accepts only "07" and stores it as "00". getCommand2 later sends only the second
        // character, so SM4 sends "0" while DES sends "1", "6" or "7".
        if(algFlag.equals("2")){
            if(pinfmt.equals("07")){
                pinfmt = "00";
            }else{
                throw new Exception("algFlag \u03aa2,pinfmt \u05bb\ufffd\ufffd\u03aa07");
            }
        }
        this.pinfmt = pinfmt;

        CommandUtil.CheckHexStr("pinBlock", pinBlock);
        if (pinBlock == null) {
            throw new Exception("pinBlock \u05b5\ufffd\ufffd\ufffd\ufffd\u03aa\ufffd\ufffd");
        }
        // The PIN block must be 16 hex characters for DES and 32 for SM4.
        if (algFlag.equals("1") && pinBlock.length() != 16) {
            throw new Exception("algFlag \u03aa1,pinBlock \ufffd\u0133\ufffd\ufffd\u0231\ufffd\ufffd\ufffd\u03aa16");
        }
        if (algFlag.equals("2") && pinBlock.length() != 32) {
            throw new Exception("algFlag \u03aa1,pinBlock \ufffd\u0133\ufffd\ufffd\u0231\ufffd\ufffd\ufffd\u03aa32");
        }
        this.pinBlock = pinBlock;

        // Format "06" can only occur with DES, because SM4 has already become "00". It ignores the
        // caller's accnum and stores paddingToByteArray("0", 12) instead; every other format needs
        // 13 to 19 digits.
        if (pinfmt.equals("06")) {
            accnum = new String(paddingToByteArray("0", 12));
        } else {
            CommandUtil.CheckDigit("accnum", accnum, 13, 19);
        }
        this.accnum = accnum;
    }

    @Override
    public byte[] getCommand() {
        return null;
    }

    @Override
    public byte[] getCommand1() {
        // The first call changes the stored algFlag to "7". getToken still sees a value other than
        // "1" and reads an SM4 token, and later calls leave "7" unchanged. DES gives "RU1001" and
        // SM4 gives "RU7001".
        if(algFlag.equals("2")){
            algFlag = "7";
        }
        StringBuilder sb = new StringBuilder();
        sb.append("RU");
        sb.append(algFlag);
        sb.append("001");
        return sb.toString().getBytes();
    }

    @Override
    public byte[] getToken() {
        String classid = algFlag.equals("1") ? "DES" : "SM4";
        byte[] keyToken = CommandUtil.readKeyToken(this.appID, this.nodeID, keyType, classid);
        return keyToken;
    }

    @Override
    public byte[] getCommand2() {
        StringBuilder sb = new StringBuilder();
        sb.append(pinfmt.substring(1));
        sb.append(pinBlock);
        sb.append(accnum);
        return sb.toString().getBytes();
    }

    @Override
    public byte[] getAuth() {
        // Uses the one-argument getAuth overload, so appID is not passed, unlike the other
        // builders, which pass their node application.
        return getAuth("DecryptPIN");
    }
}
