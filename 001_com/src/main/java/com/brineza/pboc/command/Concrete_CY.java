/*
 * Builds the CVN verification request in two shapes. getCommand packs the whole frame into one
 * byte array. getCommand1, getToken and getCommand2 return the head, the key token and the field
 * tail separately. algFlag picks both the command head (CY for "1", 3M for "2") and the key class
 * (DES or SM4) passed with key type "5" to CommandUtil.readKeyToken. Every builder reads fields
 * set by the full constructor, so objects made with the no-arg constructor have nothing to build
 * from.
 */
package com.brineza.pboc.command;

import java.nio.ByteBuffer;

/**
 * CY 或 3M
 */
public class Concrete_CY extends  HSMCommandIC{
    private String algFlag;
    private String accNo;
    private String srvCode;
    private String vldTime;
    private String nodeApp;
    private String nodeID;
    /**
     * Fixed key type sent to CommandUtil.readKeyToken together with nodeApp and nodeID.
     */
    private final String keyType = "5";
    private String CVN;

    public Concrete_CY(String nodeApp, String nodeID, String algFlag, String accNo, String srvCode, String vldTime,String CVN) throws Exception {
        if (null == algFlag) {
            throw new Exception("algFlag \u05b5\ufffd\ufffd\ufffd\ufffd\u03aa\ufffd\ufffd");
        }
        // Only "1" and "2" pass; any other value throws.
        if(!algFlag.equals("1")&&!algFlag.equals("2")){
            throw new Exception("algFlag \u05b5\ufffd\ufffd\ufffd\ufffd\u0237\ufffd\ufffd"+algFlag);
        }
        this.algFlag = algFlag;

        CommandUtil.CheckDigit("accNo", accNo, 13, 19);
        this.accNo = accNo;
        if (null == srvCode) {
            throw new Exception("srvCode \u05b5\ufffd\ufffd\ufffd\ufffd\u03aa\ufffd\ufffd");
        }
        // The service code must be exactly three characters long; its content is not checked here.
        if(srvCode.length()==3) {
            this.srvCode = srvCode;
        }else{
            throw new Exception("srvCode \u05b5\ufffd\ufffd\ufffd\ufffd\u0237\ufffd\ufffd"+srvCode);
        }
        CommandUtil.CheckDigit("vldTime",vldTime,4);
        CommandUtil.CheckDigit("CVN",CVN,3);
        this.CVN = CVN;
        this.vldTime = vldTime;
        checkNotNull("nodeApp", nodeApp);
        checkNotNull("nodeID", nodeID);
        this.nodeApp = nodeApp;
        this.nodeID = nodeID;
    }

    public Concrete_CY(){ }

    @Override
    public byte[] getCommand() {
        ByteBuffer buffer = ByteBuffer.allocate(2048);

        String classid = algFlag.equals("1")?"DES":"SM4";
        String commandHead = algFlag.equals("1")?"CY":"3M";

        buffer.put(commandHead.getBytes());
        // A single zero byte separates the head from the key token; the split builders do not emit
        // this byte.
        buffer.put((byte) 0);

        buffer.put(CommandUtil.readKeyToken(nodeApp,nodeID,keyType,classid));

        // Tail order is CVN, account number, a ';' separator, validity time, then service code,
        // all as platform-default bytes.
        buffer.put(CVN.getBytes());
        buffer.put(accNo.getBytes());
        buffer.put(";".getBytes());
        buffer.put(vldTime.getBytes());
        buffer.put(srvCode.getBytes());
        // flip sets the limit to the number of bytes written, so the copied array has exactly the
        // frame length; a frame over 2048 bytes would raise BufferOverflowException during put.
        buffer.flip();
        byte[] command = new byte[buffer.limit()];
        buffer.get(command);
        buffer.clear();
        return command;
    }

    @Override
    public byte[] getAuth() {
        return getAuth(nodeApp,"VerifyCVN");
    }


    @Override
    public byte[] getCommand1() {
        StringBuilder sb = new StringBuilder();
        String commandHead = algFlag.equals("1")?"CY":"3M";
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
        StringBuilder sb = new StringBuilder();
        sb.append(CVN);
        sb.append(accNo);
        sb.append(";");
        sb.append(vldTime);
        sb.append(srvCode);
        return sb.toString().getBytes();
    }

}
