/*
 * Builds the PIN encryption request under the JG head, either whole in getCommand or split across
 * getCommand1, getToken and getCommand2. Both paths read a key-type "4" token whose class is DES
 * for algFlag "1" and SM4 for "2". Both also derive the same 12-digit account field. The
 * constructor stores the PIN and format as given and validates the account, node application and
 * node ID.
 */
package com.brineza.pboc.command;

import java.nio.ByteBuffer;

/**
 * JG
 */
public class Concrete_JG extends HSMCommandIC{


    private String algFlag;
    private String pinfmt;
    private String PIN;
    private String accnum;
    private String nodeApp;
    private String nodeID;
    private final String keyType = "4";

public Concrete_JG(String nodeApp, String nodeID, String algFlag, String pinfmt, String pinlen, String PIN, String accnum,String weakPinCheckFlag) throws Exception {

    if (null == algFlag) {
        throw new Exception("algFlag \u05b5\ufffd\ufffd\ufffd\ufffd\u03aa\ufffd\ufffd");
    }

    if(!algFlag.equals("1")&&!algFlag.equals("2")){
        throw new Exception("algFlag \ufffd\ufffd\ufffd\u0372\ufffd\ufffd\ufffd\u0237\ufffd\ufffd"+algFlag);
    }
    this.algFlag = algFlag;
    this.pinfmt = pinfmt;
    // For format "6" the account argument is replaced by a padding of length 13 before the same
    // check runs.
    if(pinfmt.equals("6")){
        accnum = new String(paddingToByteArray("0",13));
    }
    // The PAN copies below start at accnum.length() - 13, so an account shorter than 13 characters
    // would make arraycopy throw.
    CommandUtil.CheckDigit("accnum",accnum,13,19);
    this.accnum = accnum;
    this.PIN = PIN;
    checkNotNull("nodeApp", nodeApp);
    checkNotNull("nodeID", nodeID);
    this.nodeApp=nodeApp;
    this.nodeID=nodeID;
}


public Concrete_JG(){}



    @Override
    public byte[] getCommand() {

        ByteBuffer buffer = ByteBuffer.allocate(2048);

        String classid = algFlag.equals("1")?"DES":"SM4";
        byte[] keyToken = CommandUtil.readKeyToken(nodeApp,nodeID,keyType, classid);

        // 主账号去掉最后一位后的最右 12 位
        byte[] PAN = new byte[12];
        // Example: for a 16-digit account the copy starts at index 3 and takes digits 3 to 14,
        // leaving out the final digit.
        System.arraycopy(accnum.getBytes(), accnum.length() - 13, PAN, 0, 12);

        String commandHead = "JG";

        buffer.put(commandHead.getBytes());
        // A zero byte separates head and key token here; getCommand1 returns the head without it.
        buffer.put(((byte)0));

        // Frame order after the zero byte is key token, format, 12 account digits, then PIN.
        buffer.put(keyToken);
        buffer.put(pinfmt.getBytes());
        buffer.put(PAN);
        buffer.put(PIN.getBytes());
        buffer.flip();
        byte[] command = new byte[buffer.limit()];
        buffer.get(command);
        buffer.clear();
        return command;
    }

    @Override
    public byte[] getAuth() {
        return getAuth(nodeApp,"EncryptPIN");
    }



    @Override
    public byte[] getCommand1() {

        StringBuilder sb = new StringBuilder();
        String commandHead =  "JG";
        sb.append(commandHead);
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
        byte[] PAN = new byte[12];
        // Uses the same PAN extraction as getCommand, so both paths send identical account digits.
        System.arraycopy(accnum.getBytes(), accnum.length() - 13, PAN, 0, 12);
        StringBuilder sb = new StringBuilder();
        sb.append(pinfmt);
        sb.append(new String(PAN));
        sb.append(PIN);
        return sb.toString().getBytes();
    }

}
