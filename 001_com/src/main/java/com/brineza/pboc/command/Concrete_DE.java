/*
 * Prepares the PIN offset generation request only as split pieces. getCommand1 returns the head,
 * which is DE for algFlag "1" and 3E for "2". getToken reads a key-type "6" token of class DES or
 * SM4. getCommand2 lays out a fixed-width field block. getCommand returns null, so callers rely on
 * the split pieces. The constructor fixes padpinLen, which sizes that field block.
 */
package com.brineza.pboc.command;

/**
 * DE 或 3E
 */
public class Concrete_DE extends  HSMCommandIC{
    private String algFlag;
    private String pinfmt;
    private String appID;
    private String nodeID;
    private String lmkPIN;
    private final String keyType = "6";
    private int padpinLen;
    private String accnum;

    public Concrete_DE(String appID, String nodeID, String algFlag, int pinLen, String lmkPIN, String accnum, String pinfmt) throws Exception {
        checkNotNull("appID", appID);
        checkNotNull("nodeID", nodeID);
        this.appID = appID;
        this.nodeID = nodeID;

        if (null == algFlag) {
            throw new Exception("algFlag \u05b5\ufffd\ufffd\ufffd\ufffd\u03aa\ufffd\ufffd");
        }
        if(!algFlag.equals("1")&&!algFlag.equals("2")){
            throw new Exception("algFlag \ufffd\ufffd\ufffd\u0372\ufffd\ufffd\ufffd\u0237\ufffd\ufffd"+algFlag);
        }
        this.algFlag = algFlag;
        if (pinfmt == null) {
            throw new Exception("pinfmt \u05b5\ufffd\ufffd\ufffd\ufffd\u03aa\ufffd\ufffd");
        }
        this.pinfmt = pinfmt;
        // For format "06" the account argument is replaced by a padding of length 12 and not
        // validated; other formats pass it to CheckDigit with bounds 12 and 19.
        if(pinfmt.equals("06")){
            accnum = new String(paddingToByteArray("0",12));
        }
        else{
            CommandUtil.CheckDigit("accnum",accnum,12,19);
        }
        this.accnum = accnum;

        this.padpinLen = pinLen;
        // With algFlag "2" the caller's pinLen is ignored and 12 PIN characters are always taken.
        if(algFlag.equals("2")){
            this.padpinLen = 12;
        }

        CommandUtil.CheckHexStrLen("lmkPIN",lmkPIN,4,13);
        // getCommand2 copies padpinLen characters from lmkPIN, so a shorter value is rejected here
        // rather than failing inside arraycopy.
        if (this.padpinLen > lmkPIN.length()) {
            throw new Exception("lmkPIN length " + lmkPIN.length() + " is shorter than pin length " + this.padpinLen);
        }
        this.lmkPIN = lmkPIN;
    }

    @Override
    public byte[] getCommand() {

        return null;
    }

    @Override
    public byte[] getCommand1() {
        String commandHead = algFlag.equals("1")?"DE":"3E";
        return commandHead.getBytes();
    }

    @Override
    public byte[] getToken() {
        String classid = algFlag.equals("1")?"DES":"SM4";
        byte[] keyToken = CommandUtil.readKeyToken(appID, nodeID, keyType, classid);
        return keyToken;
    }

    @Override
    public byte[] getCommand2() {
        // The PIN is followed by 43 bytes of fixed-size fields: 'F', "04", 12 account digits, then
        // 16 and 12 constant characters. For example, padpinLen 12 gives a 55-byte block with the
        // account digits at offsets 15 to 26.
        byte[] command = new byte[43+padpinLen];
        System.arraycopy(lmkPIN.getBytes(), 0, command, 0, this.padpinLen);
        System.arraycopy("F".getBytes(), 0, command, this.padpinLen, 1);
        System.arraycopy("04".getBytes(), 0, command, this.padpinLen+1, 2);
        // 主账号去掉最后一位后的最右 12 位
        System.arraycopy(accnum.getBytes(), Math.max(accnum.length() - 13, 0), command,this.padpinLen+3, 12);
        System.arraycopy("0123456789012345".getBytes(), 0, command, this.padpinLen+15, 16);

        System.arraycopy("0123456N2222".getBytes(), 0, command, this.padpinLen+31, 12);

        return command;
    }

    @Override
    public byte[] getAuth() {
        return getAuth("GenerateOffset");
    }

}
