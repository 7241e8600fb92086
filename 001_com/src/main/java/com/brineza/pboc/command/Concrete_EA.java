/*
 * Prepares a PIN verification request as split pieces, for algFlag "1" only. getCommand1 gives the
 * EA head. getToken joins two key tokens. getCommand2 builds a 74-byte field block that ends in
 * the offset. getCommand returns null. The constructor accepts PIN formats "01", "06" and "07" and
 * requires a 16-character PIN block. It also stores the two node pairs that getToken reads.
 */
package com.brineza.pboc.command;

import java.nio.ByteBuffer;

/**
 * EA 或 3A
 */
public class Concrete_EA extends  HSMCommandIC{
    private String algFlag;
    private String pinfmt;
    private String appID;
    private String nodeID;
    private String pkNodeApp;
    private String pkNodeID;
    private String pinBlock;
    private String offset;
    private final String keyType = "4";
    private String accnum;


    public Concrete_EA(String appID, String nodeID, String pkNodeApp, String pkNodeID, String algFlag, String accnum, String pinBlock, String pinfmt, String offset) throws Exception {
        checkNotNull("appID", appID);
        checkNotNull("nodeID", nodeID);
        checkNotNull("pkNodeApp", pkNodeApp);
        checkNotNull("pkNodeID", pkNodeID);
        this.appID = appID;
        this.nodeID = nodeID;
        this.pkNodeApp = pkNodeApp;
        this.pkNodeID = pkNodeID;
        if (null == algFlag) {
            throw new Exception("algFlag \u05b5\ufffd\ufffd\ufffd\ufffd\u03aa\ufffd\ufffd");
        }
        // Only "1" is accepted, so objects built by this constructor never select the 3A head or
        // the SM4 class in the builders.
        if(!algFlag.equals("1")){
            throw new Exception("algFlag \ufffd\ufffd\ufffd\u0372\ufffd\ufffd\ufffd\u0237\ufffd\ufffd"+algFlag);
        }

        this.algFlag = algFlag;
        if (pinfmt == null) {
            throw new Exception("pinfmt \u05b5\ufffd\ufffd\ufffd\ufffd\u03aa\ufffd\ufffd");
        }
        if(!pinfmt.equals("01")&&!pinfmt.equals("06")&&!pinfmt.equals("07")){
            throw new Exception("pinfmt \u05b5\ufffd\ufffd\ufffd\ufffd\u0237\ufffd\ufffd"+pinfmt);
        }
        this.pinfmt = pinfmt;
        if (pinBlock == null) {
            throw new Exception("pinBlock \u05b5\ufffd\ufffd\ufffd\ufffd\u03aa\ufffd\ufffd");
        }
        // algFlag is already known to be "1" here, so this is a plain length check: exactly 16
        // characters, matching the 16 bytes copied at offset 2 in getCommand2.
        if (algFlag.equals("1") && pinBlock.length() != 16) {
            throw new Exception("algFlag \u03aa1,pinBlock \ufffd\u0133\ufffd\ufffd\u0231\ufffd\ufffd\ufffd\u03aa16");
        }
        this.pinBlock = pinBlock;

        // Format "06" substitutes a padding of length 12 for the account; the other two formats
        // require it to pass CheckDigit with bounds 13 and 19.
        if(pinfmt.equals("06")){
            accnum = new String(paddingToByteArray("0",12));
        }
        else{
            CommandUtil.CheckDigit("accnum",accnum,13,19);
        }
        this.accnum = accnum;
        // The offset is later copied as exactly 12 bytes at position 62 of getCommand2's block, so
        // the length 12 given here matches that copy.
        CommandUtil.CheckHexStrLen("offset",offset,12);
        this.offset = offset;
    }

    @Override
    public byte[] getCommand() {
        return null;
    }

    @Override
    public byte[] getCommand1() {
        String commandHead = algFlag.equals("1")?"EA":"3A";
        return commandHead.getBytes();
    }

    @Override
    public byte[] getToken() {
        // The first token uses key type "4" from appID and nodeID. The second uses key type "6"
        // from pkNodeApp and pkNodeID. The two are joined by two zero bytes in a 1024-byte buffer.
        String classid = algFlag.equals("1")?"DES":"SM4";
        byte[] keyToken = CommandUtil.readKeyToken(appID, nodeID, keyType, classid);

        byte[] keyToken2 = CommandUtil.readKeyToken(pkNodeApp, pkNodeID,"6", classid);
        ByteBuffer buffer = ByteBuffer.allocate(1024);
        buffer.put(keyToken);
        buffer.put(((byte)0));
        buffer.put(((byte)0));
        buffer.put(keyToken2);
        buffer.flip();
        byte[] command = new byte[buffer.limit()];
        buffer.get(command);
        buffer.clear();
        return command;

    }

    @Override
    public byte[] getCommand2() {
        // Layout: "12" at 0, PIN block at 2, format at 18, "04" at 20, 12 account digits at 22, 16
        // and 12 constant characters at 34 and 50, and the offset at 62, for 74 bytes in total.
        byte[] command = new byte[62+12];
        System.arraycopy("12".getBytes(), 0, command, 0, 2);
        System.arraycopy(pinBlock.getBytes(), 0, command, 2, 16);
        System.arraycopy(pinfmt.getBytes(), 0, command, 18, 2);
        System.arraycopy("04".getBytes(), 0, command, 20, 2);
        // 主账号去掉最后一位后的最右 12 位
        System.arraycopy(accnum.getBytes(), Math.max(accnum.length() - 13, 0), command,22, 12);
        System.arraycopy("0123456789012345".getBytes(), 0, command, 34, 16);
        System.arraycopy("0123456N2222".getBytes(), 0, command, 50, 12);
        System.arraycopy(offset.getBytes(), 0, command, 62, 12);
        return command;
    }

    @Override
    public byte[] getAuth() {
        return getAuth("VerifyPIN");
    }

}
